/*
 * Binds key/value maps onto form bean objects by reflection. parser scans a bean class's public
 * one-argument setter methods into a FormBeanInfo tree. It recurses into parameter types classed
 * as TYPE_OBJECT, so nested beans and bean arrays get their own FormBeanInfo, and it caches each
 * result per parser instance under its canonical class name. createFormBean and setFormBean wrap
 * the caller's map into one keyed by lowercased key; _setFormBean then walks the recorded setters,
 * converts the matching values through FormBeanUtil and invokes each setter, building nested beans
 * through _createFormBean. Once every setter has run, a bean accepted by FormBeanUtil.isFormObject
 * gets its init() call.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil;

/**
 * <pre>
 * フォームBeanパーサー
 * </pre>
 *
 */
public class FormBeanParser
{
    /**
     * Class-name tag passed to every XCWebFwLog.log call in this class.
     */
    private static String CLASSNAME =  FormBeanParser.class.getName();

    /**
     * Cache of parsed beans for this parser instance, keyed by canonical class name; it lives only
     * as long as the parser, and setFormBean builds a new parser on each call.
     */
    private HashMap<String,FormBeanInfo> formBeanInfoMap = new HashMap<String,FormBeanInfo>();

    /**
     * <pre>
     * フォームBeanパースを行う。
     * </pre>
     *
     * @param beanName パース対象のフォームBean名
     * @return パース結果
     */
    public FormBeanInfo parser(String beanName)
    {
        Class<?> formBeanClass = null;
        String METHOD = "parser";
        FormBeanInfo result = new FormBeanInfo();
        XCWebFwLog.log(CLASSNAME,METHOD,"START("+beanName+")");
        try
        {
            // A class that cannot be loaded is only logged, and formBeanClass stays null when it
            // reaches isFormBean.
            formBeanClass = Class.forName(beanName);
        }
        catch(Exception e)
        {
            XCWebFwLog.error(e);
        }
        if(!FormBeanUtil.isFormBean(formBeanClass))
        {
            // Callers must handle null; the nested-bean branch below checks for it before linking
            // parents.
            return null;
        }
        result.beanClass = formBeanClass;
        result.beanName = formBeanClass.getCanonicalName();
        XCWebFwLog.log(CLASSNAME,METHOD,"FORM BEAN INFO:"+result.beanName);
        XCWebFwLog.log(CLASSNAME,METHOD,"  beanClass:"+result.beanClass);
        // The entry is registered before any setter is scanned, so a setter whose type is this
        // same class finds it at the cache lookup instead of recursing without end.
        formBeanInfoMap.put(result.beanName, result);
        // getMethods returns only public methods, inherited ones included, so protected or private
        // setters are never bound.
        Method[] methodList = formBeanClass.getMethods();
        for(int i = 0; i < methodList.length; i++)
        {
            Method method = methodList[i];
            // メソッド名を取得
            String methodName = method.getName();
            // Lowercasing makes property matching case-insensitive: setUserName is recorded as
            // "username", which matches the lowercased keys built in createFormBean and
            // setFormBean.
            methodName = methodName.toLowerCase();
            String name;
            // SET解析
            if(methodName.indexOf("set") == 0)
            {
                name = methodName.substring(3);
                Class[] params = method.getParameterTypes();
                // Only single-argument setters are recorded; a setter with zero or several
                // parameters is ignored.
                if(params.length == 1)
                {
                    Class<?> paramClass = params[0];
                    FormBeanInfo.EnumMethodType methodType = FormBeanUtil.getMethodType(paramClass);
                    FormBeanInfo.MethodInfo methodInfo = new FormBeanInfo.MethodInfo();
                    //親
                    methodInfo.parentInfo = result;
                    methodInfo.methodName = name;
                    methodInfo.methodType = methodType;
                    methodInfo.method = method;
                    // For an array parameter, isArray sends _setFormBean down its array branch,
                    // and methodType describes the element kind.
                    if(paramClass.isArray())
                    {
                        methodInfo.isArray = true;
                    }
                    if(methodType == FormBeanInfo.EnumMethodType.TYPE_OBJECT)
                    {
                        // OBJECTの場合
                        Class<?> objectClass = paramClass;
                        // For a bean array such as setItems(Item[]), the element class Item is
                        // what gets parsed.
                        if(paramClass.isArray())
                        {
                            objectClass = paramClass.getComponentType();
                        }
                        // A cached FormBeanInfo is reused as is, so its parent links stay those
                        // set when it was first parsed.
                        FormBeanInfo formBeanInfo = (FormBeanInfo)this.formBeanInfoMap.get(objectClass.getCanonicalName());
                        if(formBeanInfo != null)
                        {
                            // 既存のBeanInfoを取得
                            methodInfo.formBeanInfo = formBeanInfo;
                        }
                        else
                        {
                            // 新しくパース
                            methodInfo.formBeanInfo = this.parser(objectClass.getName());
                            if(methodInfo.formBeanInfo != null)
                            {
                                methodInfo.formBeanInfo.parentMethodInfo = methodInfo;
                                methodInfo.formBeanInfo.parentInfo = result;
                            }
                        }
                    }
                    // Every single-argument setter is recorded, whatever its type, under its
                    // lowercased property name.
                    result.setMethod(name, methodInfo);
                }
            }
        }
        XCWebFwLog.log(CLASSNAME,METHOD,"END("+beanName+")");
        return result;
    }

    /**
     * <pre>
     * フォームBeanを作成する。
     * </pre>
     *
     * @param formBeanInfo フォームBean情報
     * @param dataMap 設定データマップ
     * @return フォームBeanオブジェクト
     */
    public static FormBean createFormBean(FormBeanInfo formBeanInfo, HashMap<String,Object> dataMap)
    {
        HashMap<String,FormBeanUtil.Value> valueMap = new HashMap<String,FormBeanUtil.Value>();
        // dataMap must not be null. Keys that differ only by case collapse into one lowercased
        // entry, and HashMap iteration order decides which value is kept.
        Set<String> dataKeySet = dataMap.keySet();
        Iterator<String> dataKeyIterator = dataKeySet.iterator();
        while(dataKeyIterator.hasNext())
        {
            String keyName = (String)dataKeyIterator.next();
            FormBeanUtil.Value value = new FormBeanUtil.Value();
            // The original spelling of the key is kept in the Value, while the lowercased form is
            // used for lookup.
            value.keyName = keyName;
            value.value = dataMap.get(keyName);
            valueMap.put(keyName.toLowerCase(), value);
        }
        FormBean formBean = null;
        Class<?> beanClass = null;
        if(formBeanInfo == null)
        {
            return null;
        }
        try
        {
            beanClass = formBeanInfo.beanClass;
            formBean = (FormBean)beanClass.newInstance();
        }
        catch(Exception e)
        {
            // newInstanceの例外は無視
        }
        // _createFormBean makes and fills the instance that is returned; it gives null when
        // formBeanInfo is null or the class cannot be instantiated.
        return _createFormBean(formBeanInfo, valueMap);
    }

    /**
     * <pre>
     * フォームBeanを設定する。
     * </pre>
     *
     * @param formBean 設定対象のフォームBean
     * @param dataMap 設定データマップ
     */
    public static void setFormBean(FormBean formBean, HashMap<String,Object> dataMap)
    {
        HashMap<String,FormBeanUtil.Value> valueMap = new HashMap<String,FormBeanUtil.Value>();
        Set<String> dataKeySet = dataMap.keySet();
        Iterator<String> dataKeyIterator = dataKeySet.iterator();
        while(dataKeyIterator.hasNext())
        {
            String keyName = (String)dataKeyIterator.next();
            FormBeanUtil.Value value = new FormBeanUtil.Value();
            value.keyName = keyName;
            value.value = dataMap.get(keyName);
            valueMap.put(keyName.toLowerCase(), value);
        }
        // A fresh parser means the class is scanned by reflection again on every call.
        FormBeanParser parser = new FormBeanParser();
        // formBean must not be null. If its class is not a form bean, parser returns null and
        // _setFormBean returns without changing the bean.
        FormBeanInfo formBeanInfo = parser.parser(formBean.getClass().getName());
        _setFormBean(formBeanInfo, formBean, valueMap);
    }

    /**
     * <pre>
     * フォームBeanを作成する。
     * </pre>
     *
     * @param formBeanInfo フォームBean情報
     * @param dataMap 設定データマップ
     * @return フォームBeanオブジェクト
     */
    private static FormBean _createFormBean(FormBeanInfo formBeanInfo, HashMap<String,FormBeanUtil.Value> dataMap)
    {
        FormBean formBean = null;
        Class<?> beanClass = null;
        if(formBeanInfo == null)
        {
            return null;
        }
        try
        {
            beanClass = formBeanInfo.beanClass;
            // newInstance needs an accessible no-argument constructor. On failure formBean stays
            // null, _setFormBean returns at once, and null is returned.
            formBean = (FormBean)beanClass.newInstance();
        }
        catch(Exception e)
        {
            // newInstanceの例外は無視
        }
        _setFormBean(formBeanInfo, formBean, dataMap);
        return formBean;
    }

    /**
     * <pre>
     * フォームBeanを設定する。
     * </pre>
     *
     * @param formBeanInfo フォームBean情報
     * @param formBean 設定対象のフォームBean
     * @param dataMap 設定データマップ
     */
    private static void _setFormBean(FormBeanInfo formBeanInfo, FormBean formBean, HashMap<String,FormBeanUtil.Value> dataMap)
    {
        String METHOD = "_setFormBean";
        XCWebFwLog.log(CLASSNAME,METHOD,"START("+formBeanInfo+")");
        if(formBeanInfo == null)
        {
            return;
        }
        if(formBean == null)
        {
            return;
        }
        Class<?> beanClass = null;
        try
        {
            // beanClass is read here for the later isFormObject check that decides whether init()
            // runs.
            beanClass = formBeanInfo.beanClass;
        }
        catch(Exception e)
        {
        }
        // Each recorded setter is handled on its own. A setter whose value comes out null is
        // skipped, so properties with no input keep their current value.
        for(int i = 0; i < formBeanInfo.getNumMethod(); i++)
        {
            FormBeanInfo.MethodInfo methodInfo = formBeanInfo.getMethodInfo(i);
            String methodName = methodInfo.methodName;
            Object paramValue = null;
            /**
             * 配列の場合
             */
            if(methodInfo.isArray)
            {
                // The number of entries found for this property fixes the length of the array that
                // is built.
                FormBeanUtil.ValueInfo[] valueList = FormBeanUtil.getValueList(methodInfo, dataMap);
                Object arrayObject = FormBeanUtil.getArrayObject(methodInfo, valueList.length);
                if(methodInfo.methodType == FormBeanInfo.EnumMethodType.TYPE_OBJECT)
                {
                    for(int j = 0; j < valueList.length; j++)
                    {
                        // Each element gets its own key prefix, e.g. "items[0]" and "items[1]",
                        // and only the sub-map under that prefix is used to build that element.
                        String arrayMethodName = methodName +"["+j+"]";
                        HashMap<String,FormBeanUtil.Value> newDataMap = FormBeanUtil.getDataMap(arrayMethodName, dataMap);
                        // An element with no data under its prefix is left unset in the array.
                        if(newDataMap.size() > 0)
                        {
                            FormBeanInfo childFormBeanInfo = methodInfo.formBeanInfo;
                            if(childFormBeanInfo != null)
                            {
                                FormBean result = _createFormBean(childFormBeanInfo, newDataMap);
                                // The element may be null if the child bean could not be
                                // instantiated.
                                java.lang.reflect.Array.set(arrayObject, j, result);
                            }
                        }
                    }
                    paramValue = arrayObject;
                }
                else
                {
                    for(int j = 0; j < valueList.length; j++)
                    {
                        // A missing entry leaves that slot at the array's default value.
                        if(valueList[j] == null)
                        {
                            continue;
                        }
                        FormBeanUtil.Value value = (FormBeanUtil.Value)valueList[j].value;
                        Object result = FormBeanUtil.getValue(value, methodInfo.methodType);
                        // When the conversion gives an ArrayList and the target is a plain array,
                        // element j of that list is stored at position j.
                        if(result instanceof ArrayList && !(arrayObject instanceof ArrayList) )
                        {
                            Object val = ((ArrayList)result).get(j);
                            java.lang.reflect.Array.set(arrayObject, j, val);
                        }
                        else
                        {
                            java.lang.reflect.Array.set(arrayObject, j, result);
                        }
                    }
                    paramValue = arrayObject;
                }
            }
            /**
             * 通常の場合
             */
            else
            {
                FormBeanUtil.ValueInfo[] valueList = FormBeanUtil.getValueList(methodInfo, dataMap);
                if(methodInfo.methodType == FormBeanInfo.EnumMethodType.TYPE_OBJECT)
                {
                    // OBJECTの場合
                    HashMap<String,FormBeanUtil.Value> newDataMap = FormBeanUtil.getDataMap(methodName, dataMap);
                    // A nested bean is created only when at least one key falls under its prefix;
                    // otherwise paramValue stays null and the setter is not called.
                    if(newDataMap.size() > 0)
                    {
                        FormBeanInfo childFormBeanInfo = methodInfo.formBeanInfo;
                        if(childFormBeanInfo != null)
                        {
                            paramValue = _createFormBean(childFormBeanInfo, newDataMap);
                        }
                    }
                }
                else
                {
                    // プリミティブ・フォーム部品の場合
                    Object result = null;
                    // A value is converted only when exactly one entry matches; zero or several
                    // entries leave result null.
                    if(valueList.length == 1)
                    {
                        FormBeanUtil.Value value = (FormBeanUtil.Value)valueList[0].value;
                        result = FormBeanUtil.getValue(value, methodInfo.methodType);
                        XCWebFwLog.log(CLASSNAME,METHOD,"set -> "+methodName+":"+result);
                    }
                    paramValue = result;
                    if(methodInfo.methodType == FormBeanInfo.EnumMethodType.TYPE_FORMPARTS)
                    {
                        // The setter's declared parameter class is the concrete FormParts subclass
                        // to instantiate.
                        Class[] paramClassList = methodInfo.method.getParameterTypes();
                        if(paramClassList != null && paramClassList.length > 0)
                        {
                            Class<?> paramClass = paramClassList[0];
                            try
                            {
                                // This runs even when result is null, so the setter receives a
                                // FormParts whose init got null. If instantiation or the String
                                // cast fails, the error is logged and paramValue stays the
                                // converted value.
                                FormParts formParts = (FormParts)paramClass.newInstance();
                                formParts.init((String)result);
                                paramValue = formParts;
                            }
                            catch (Exception e)
                            {
                                XCWebFwLog.error(e);
                            }
                        }

                    }
                }
            }
            if(paramValue != null)
            {
                try
                {
                    Method method = methodInfo.method;
                    // setRequestValue runs only if this invoke does not throw, so a failed setter
                    // records nothing.
                    method.invoke(formBean, new Object[]{paramValue});
                    formBean.setRequestValue(methodName, paramValue);
                }
                catch(Exception ex)
                {
                    XCWebFwLog.error(ex);
                }
            }
        }
        /**
         * init()
         */
        if(FormBeanUtil.isFormObject(beanClass))
        {
            try
            {
                FormObject formObject = (FormObject)formBean;
                formObject.init();
            }
            catch(Exception e)
            {
                XCWebFwLog.error(e);
            }
        }
        XCWebFwLog.log(CLASSNAME,METHOD,"END("+formBeanInfo.beanName+")");
    }
}
