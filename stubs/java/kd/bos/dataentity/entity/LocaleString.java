/*
 * Text per locale name; every getter and setter here uses zh_CN only.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Stand-in for the platform's multi-language text; zh_CN is the default locale. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get(DEFAULT_LOCALE);
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LOCALE, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LOCALE);
    }
}
