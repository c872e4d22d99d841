package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API: a configuration read from a YAML file through SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** A missing or unreadable file gives an empty configuration, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            return new YamlConfiguration(loaded instanceof Map ? (Map<?, ?>) loaded : null);
        } catch (IOException | RuntimeException e) {
            if (file.exists()) {
                System.err.println("Cannot load " + file + ": " + e);
            }
            return new YamlConfiguration(null);
        }
    }
}
