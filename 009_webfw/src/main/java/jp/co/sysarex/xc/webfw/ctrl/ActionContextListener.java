/*
 * Servlet lifecycle listener that forwards context startup and shutdown to the single
 * ActionController created with the listener. Its static helpers reach Tomcat's StandardContext in
 * three ways. The first takes a servlet Wrapper's parent. The second reads the session cookie
 * config's context field by reflection. The third searches Tomcat's MBean server for the matching
 * WebModule. The last two return null when nothing matches.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.lang.reflect.Field;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionCookieConfig;

import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.modeler.Registry;

/**
 * <pre>
 * アプリケーションの開始・終了を受け取るリスナー
 * </pre>
 * 開始時に{@link ActionController#doInit(ServletContext)}、終了時に{@link ActionController#doDestroyed(ServletContextEvent)}を呼び出す。<br>
 * StandardContextを取得するメソッドも提供する。<br>
 */
public class ActionContextListener implements ServletContextListener
{
	private ActionController controller = new ActionController();

	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		controller.doInit(sce.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		controller.doDestroyed(sce);
	}

	/**
	 * サーブレットのラッパーからStandardContextを取得する
	 * @param wrapper
	 * @return StandardContext
	 */
	public static StandardContext getStandardContextFormWrapper(Wrapper wrapper)
	{
		// Casts without checking: a parent that is not a StandardContext throws
		// ClassCastException.
		return (StandardContext) wrapper.getParent();
	}

	/**
	 * SessionCookieConfig(ApplicationSessionCookieConfig)が保持するStandardContextを取得する
	 * @param context
	 * @return StandardContext (取得できない場合null)
	 * @throws Exception
	 */
	public static StandardContext getStandardContextFormSessionCookieConfig(ServletContext context) throws Exception
	{
		SessionCookieConfig config = context.getSessionCookieConfig();
		Class<?> clazz = config.getClass();
		// Walks up the class hierarchy until a class declares a field named context; that first
		// field decides the result, and a value that is not a StandardContext returns null instead
		// of searching further.
		while ( clazz != null ) {
			try {
				Field field = clazz.getDeclaredField("context");
				// setAccessible is needed because the field is not public; any exception it or the
				// read throws reaches the caller through the throws clause.
				field.setAccessible(true);
				Object value = field.get(config);
				if ( value instanceof StandardContext ) {
					return (StandardContext) value;
				}
				return null;
			} catch ( NoSuchFieldException e ) {
				clazz = clazz.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * MBeanServerに登録されたWebModuleからStandardContextを取得する
	 * @param context
	 * @return StandardContext (取得できない場合null)
	 * @throws Exception
	 */
	public static StandardContext getStandardContextFormMBeanServerFactory(ServletContext context) throws Exception
	{
		MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();

		// getVirtualServerName: "エンジン名/ホスト名"
		String hostName = context.getVirtualServerName();
		if ( hostName != null && hostName.indexOf('/') != -1 ) {
			// Keeps the part after the last slash, so "Catalina/localhost" becomes "localhost".
			hostName = hostName.substring(hostName.lastIndexOf('/') + 1);
		}
		String contextPath = context.getContextPath();
		if ( contextPath == null || "".equals(contextPath) ) {
			contextPath = "/";
		}
		// The root context "" is written as "/", giving names such as "//localhost/" or
		// "//localhost/app" to compare with each WebModule's name key.
		String name = "//" + hostName + contextPath;

		Set<ObjectName> names = server.queryNames(new ObjectName("*:j2eeType=WebModule,*"), null);
		for ( ObjectName objectName : names ) {
			if ( name.equals(objectName.getKeyProperty("name")) ) {
				// The first WebModule whose name matches and whose managedResource is a
				// StandardContext is returned.
				Object resource = server.getAttribute(objectName, "managedResource");
				if ( resource instanceof StandardContext ) {
					return (StandardContext) resource;
				}
			}
		}
		return null;
	}
}
