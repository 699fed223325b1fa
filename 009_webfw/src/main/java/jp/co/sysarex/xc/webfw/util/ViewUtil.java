/*
 * Builds messages from a properties file that sits next to the command class asking for them. The
 * one-argument form finds that class on the call stack and derives the file name from its simple
 * name. The loaded file is then read under a "jp." key prefix, and "[%n]" placeholders are filled
 * from the arguments. Every call loads the file again; nothing is cached.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

public class ViewUtil {

	private static String CLASSNAME = ViewUtil.class.getName();

	public static String getMessage(String key, Object ... args) {

		String className = getSrcCommandClassName();

		Class<?> classObject = null;
		try {
			classObject = Class.forName(className);
		} catch (ClassNotFoundException e) {

			XCWebFwLog.error(e);
		}

		// This is the simple name, without the package.
		String simpleName = classObject.getSimpleName();

		// Drops the last four characters of the name. For example, "AbcdWxyz" becomes
		// "AbcdMessage.properties".
		String propName = simpleName.substring(0, simpleName.length() - 4) + "Message.properties";

		return getMessage(classObject, propName, key, args);

	}

	public static String getMessage(Class<?> classObject, String propName, String key, Object ... args) {

		Properties prop = loadMessageProperties(classObject, propName);

		// Key "title" is read as the entry "jp.title". A failed load leaves the properties empty,
		// so value is null.
		String value = prop.getProperty(getLocale() + key);

		String message = replaceMessage(value, args);

		return message;

	}

	private static Properties loadMessageProperties(Class<?> classObject, String propName) {

		final String METHODNAME = "loadMessageProperties";

		// A name without a leading slash resolves against the class's own package.
		InputStream stream = classObject.getResourceAsStream(propName);
		Properties prop = new Properties();
		try {
			prop.load(stream);
		}
		catch (Exception e) {

			XCWebFwLog.log(CLASSNAME, METHODNAME, "メッセージプロパティファイルの読み込みに失敗しました");
			XCWebFwLog.log(CLASSNAME, METHODNAME, "classObject:" + classObject);
			XCWebFwLog.log(CLASSNAME, METHODNAME, "propName   :" + propName);
			XCWebFwLog.error(e);
		}

		return prop;

	}

	private static String replaceMessage(String value, Object[] args) {

		for (int i=0; i< args.length; i++) {
			Object object = args[i];

			String param = "";
			if (object != null) param = object.toString();

			// Placeholder i is "[%i]". With args {"A", null}, "[%0]-[%1]" becomes "A-".
			// quoteReplacement keeps any $ or backslash in an argument literal.
			value = value.replaceAll("\\[%" + i + "\\]", Matcher.quoteReplacement(param));
		}

		return value;
	}

	private static String getSrcCommandClassName() {

		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

		int actionCommandIdx = -1;
		for (int i = 0; i < stackTraceElements.length; i++) {

			StackTraceElement element = stackTraceElements[i];
			// The last match wins, which is the outermost ActionCommand frame; the next entry is
			// the method that called into it.
			if (ActionCommand.class.getCanonicalName().equals(element.getClassName())) {
				actionCommandIdx = i;
			}
		}


		StackTraceElement element = null;
		if (actionCommandIdx != -1) {
			element = stackTraceElements[actionCommandIdx + 1];
		} else {
			// Without ActionCommand on the stack, index 3 passes getStackTrace, this helper and
			// getMessage, and reaches getMessage's caller.
			element = stackTraceElements[3];
		}
		String className = element.getClassName();

		return className;

	}

	private static String getLocale() {

		return "jp.";
	}

	public static void main(String[] args) {

	}

}
