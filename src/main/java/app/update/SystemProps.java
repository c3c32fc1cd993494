/*
 * Reads an Android system property by reflection, because android.os.SystemProperties is a hidden
 * class outside the public API.
 */
package app.update;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProps
{
	public static boolean initialized = false;
	public static boolean available = false;
	
	public static String getSystemProperty(String propName)
	{
		String propValue="";
		Class<?> c;
		try {
			c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			// The get method is static, so the receiver argument is ignored. On any reflection
			// failure the stack trace is printed and the empty default is returned.
			Object obj =  (get.invoke(c, new Object[]{propName}));
			propValue = (String) obj;
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		Log.v("ROSA_DEBUG", "getSystemProperties: propName="+propName+", value="+propValue);
		return propValue;
	}
}
