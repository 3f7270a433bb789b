package kd.bos.dataentity.entity;

import java.util.Map;

/** Stand-in for the platform's multi-language text: one value a locale. */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();
}
