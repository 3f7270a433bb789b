package kd.bos.form;

import java.util.Map;

/** Stand-in for the platform's page cache: texts kept by key for the life of a page. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
