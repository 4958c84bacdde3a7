package cn.com.agree.afa.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the AFA platform's exception helper. */
public class ExceptionUtils {
    public static String toDetailString(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
