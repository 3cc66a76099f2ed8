package kd.bos.openapi.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DataUtil {
    /**
     * Text of any value: "" for null, the stack trace for a Throwable, else String.valueOf.
     */
    public static String toString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Throwable) {
            StringWriter text = new StringWriter();
            ((Throwable) value).printStackTrace(new PrintWriter(text));
            return text.toString();
        }
        return String.valueOf(value);
    }

    public static String s(String value) {
        return value == null ? "" : value;
    }
}
