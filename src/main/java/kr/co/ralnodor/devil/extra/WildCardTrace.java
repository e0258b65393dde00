/*
 * Wraps android.util.Log so that each call is written only while isDebug is true and its message
 * or throwable is non-null. Reflection helpers dump an object's fields, including inherited ones,
 * and another helper logs the cookies stored for a URL.
 */
package kr.co.ralnodor.devil.extra;

import android.util.Log;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WildCardTrace {
	
	/**
	 * Checked by every log wrapper; turning it off silences them, though e(Throwable) still prints
	 * the stack trace.
	 */
	public static boolean isDebug = true;
    public static boolean isDebugPreload = false;
	
	public static void nothing(Exception e) {}

    private static final String TAG = "Trace";

    /**
     * A throwable with a null message is not sent to Log, but printStackTrace runs in every case.
     */
    public static void e(Throwable e) {
        if (isDebug && e != null && e.getMessage() != null) {
            Log.e(TAG, "", e);
        }
        e.printStackTrace();
    }

    public static void e(String tag, String msg, Throwable e) {
        if (isDebug && msg != null && e != null && e.getMessage() != null) {
            Log.e(tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, Exception e) {
        if (isDebug && e != null && e.getMessage() != null) {
            Log.e(tag, "", e);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.v(tag, msg);
        }
    }


    /**
     * Walks from the given class up through its superclasses and adds each class's declared
     * fields, static and private ones included, subclass first. Object itself is skipped, and the
     * walk ends when getSuperclass returns null.
     */
    public static List<Field> getInheritedFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            String className = c.getName();
            if (!className.equals(Object.class.getName())) {
                Field[] fArr = c.getDeclaredFields();
                List<Field> tempList = Arrays.asList(fArr);
                fields.addAll(tempList);
            }
        }
        return fields;
    }


    /**
     * Builds a block that starts with the class name in double brackets, then one line per
     * inherited field with its name and value, and ends with a lone bracket. Any reflection
     * failure is logged, and the object's own toString is returned instead.
     */
    public static String toString(Object obj) {
        try {
            StringBuilder result = new StringBuilder();
            Class<?> objClass = obj.getClass();
            String className = objClass.getName();
            String newLine = "\n";
            result.append(newLine + "[[" + className).append("]").append(newLine);

            List<Field> fieldList = getInheritedFields(objClass);
            for (int i = 0; i < fieldList.size(); i++) {
                Field field = fieldList.get(i);
                result.append("field [");
                result.append("name = ").append(field.getName()).append(", ");
                // Needed to read private fields; without it field.get throws
                // IllegalAccessException.
                field.setAccessible(true);
                result.append("value = ").append(field.get(obj)).append("]").append(newLine);
            }
            result.append("]").append(newLine);

            return result.toString();
        } catch (Exception e) {
            e(e);
            return obj.toString();
        }
    }
    
    /**
     * The cookie header for the URL is split on semicolons and each part is logged on its own line
     * at verbose level. When CookieManager has no cookie for the URL, an error line is logged
     * instead.
     */
    public static void printCookieInfo(String tag, String message,  String url) {
        StringBuilder logContent = new StringBuilder(message + "\n ");

        CookieManager cookieManager = CookieManager.getInstance();
        String getCookie = cookieManager.getCookie(url);
        if(getCookie != null) {
            String[] cookies = getCookie.split(";");
            for(String cookie : cookies) {
                logContent.append(cookie + "\n");
            }
            v(tag, logContent.toString());
        } else {
        	e(tag, message + " Doesn't exist cookie.");
        }
    }
}
