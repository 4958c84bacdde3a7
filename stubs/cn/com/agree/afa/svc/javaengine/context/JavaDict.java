package cn.com.agree.afa.svc.javaengine.context;

import java.util.LinkedHashMap;

/** Stand-in for the AFA platform's dictionary, such as a trade's __REQ__ and __RSP__. */
public class JavaDict extends LinkedHashMap<Object, Object> {
    public JavaDict(Object... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    public Object getItem(Object key) {
        return get(key);
    }

    public void setItem(Object key, Object value) {
        put(key, value);
    }

    public String getStringItem(Object key) {
        return getStringItem(key, null);
    }

    public String getStringItem(Object key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }
}
