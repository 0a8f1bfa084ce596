// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section read from YAML: keys as strings in file order, nested maps as sections. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Only the root's is read. */
    protected MemorySection defaults;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection root, String path, Map<?, ?> map) {
        this.root = root;
        this.path = path;
        fill(map);
    }

    protected final void fill(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> {
            String name = String.valueOf(key);
            values.put(name, value instanceof Map<?, ?> child
                    ? new MemorySection(root, fullPath(name), child) : value);
        });
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    /** The value set at a dotted path below this section, or null. */
    private Object find(String dotted) {
        MemorySection section = this;
        // An empty path finds nothing here, while Bukkit returns the section itself for it.
        String[] keys = dotted.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    /** The value set, else the default at the same full path. */
    private Object findOrDefault(String dotted) {
        Object value = find(dotted);
        return value != null || root.defaults == null ? value : root.defaults.find(fullPath(dotted));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // Unset here but a section in the defaults: an empty section, as Bukkit gives.
        return findOrDefault(path) instanceof MemorySection
                ? new MemorySection(root, fullPath(path), Map.of()) : null;
    }

    @Override
    public String getString(String path) {
        Object value = findOrDefault(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = find(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return find(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (findOrDefault(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    strings.add(item.toString());
                }
            }
        }
        return strings;
    }

    @Override
    public List<?> getList(String path) {
        return findOrDefault(path) instanceof List<?> list ? list : null;
    }
}
