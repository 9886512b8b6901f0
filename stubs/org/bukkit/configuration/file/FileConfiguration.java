// Stand-in for Paper 1.21.1's org.bukkit.configuration.file.FileConfiguration (YamlConfiguration): top-level
// keys of a YAML file, read and written through SnakeYAML. Comments are not kept on save.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    /**
     * Keys are taken literally, so a dotted path such as a.b is one top-level key here, where
     * Bukkit reads and writes nested sections.
     */
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = values; }

    /** The file's keys; a missing or empty file gives none. */
    public static FileConfiguration load(File file) {
        if (!file.isFile()) return new FileConfiguration(new LinkedHashMap<>());
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> read = new Yaml().load(in);
            return new FileConfiguration(read == null ? new LinkedHashMap<>() : read);
        } catch (IOException e) {
            // A read failure throws here, where Bukkit's loader logs it and returns an empty
            // configuration.
            throw new UncheckedIOException(e);
        }
    }

    public void save(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void set(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public String getString(String key, String def) {
        Object v = values.get(key);
        return v == null ? def : v.toString();
    }

    public double getDouble(String key, double def) {
        return values.get(key) instanceof Number n ? n.doubleValue() : def;
    }

    public long getLong(String key, long def) {
        return values.get(key) instanceof Number n ? n.longValue() : def;
    }

    public int getInt(String key, int def) {
        return values.get(key) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        return values.get(key) instanceof Boolean b ? b : def;
    }

    /** The list's entries as strings; empty when the key is missing or not a list. */
    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        // Any non-null entry is kept through toString, where Bukkit keeps only strings and
        // primitive wrappers.
        if (values.get(key) instanceof List<?> list) for (Object o : list) if (o != null) out.add(o.toString());
        return out;
    }
}
