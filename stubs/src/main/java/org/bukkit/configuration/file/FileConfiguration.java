package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Paper's API: a configuration read from a YAML file (SnakeYAML), over defaults. */
public class FileConfiguration extends ConfigurationSection {
    private FileConfiguration(Map<?, ?> values, FileConfiguration defaults) {
        super(values, defaults);
    }

    public static FileConfiguration load(Reader reader, FileConfiguration defaults) throws IOException {
        try (reader) {
            return new FileConfiguration(new Yaml().load(reader), defaults);
        }
    }
}
