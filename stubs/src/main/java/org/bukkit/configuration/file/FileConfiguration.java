/* Stand-in for the Paper server API: a plug-in's YAML configuration (top-level keys) with defaults. */
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    /** Either reader may be null (nothing there); keys missing from values are looked up in defaults. */
    public FileConfiguration(Reader values, Reader defaults) {
        this.values = read(values);
        this.defaults = read(defaults);
    }

    private static Map<String, Object> read(Reader reader) {
        Map<String, Object> map = new HashMap<>();
        if (reader != null && new Yaml().load(reader) instanceof Map<?, ?> loaded) {
            loaded.forEach((key, value) -> map.put(String.valueOf(key), value));
        }
        return map;
    }

    private Object get(String key) {
        return values.containsKey(key) ? values.get(key) : defaults.get(key);
    }

    /** Null when missing; numbers and booleans as text. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return get(key) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String key) {
        return get(key) instanceof Boolean bool && bool;
    }

    /** Null when missing or not a list. */
    public List<?> getList(String key) {
        return get(key) instanceof List<?> list ? list : null;
    }
}
