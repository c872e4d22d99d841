package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API: a section of a YAML file, read by dotted paths such as "a.b.c".
 */
public class ConfigurationSection {
    protected Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit returns the section itself.
     */
    public Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Only the keys directly in this section; deep is not followed. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object value : getList(path)) {
            // Only numbers are kept; Bukkit also parses numeric strings and characters into this
            // list.
            if (value instanceof Number) {
                result.add(((Number) value).intValue());
            }
        }
        return result;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object value : getList(path)) {
            if (value != null && !(value instanceof Map)) {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    private List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }
}
