// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

/** A whole YAML file, read with SnakeYAML. */
public class FileConfiguration extends MemorySection {

    public void load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            load(reader);
        }
    }

    public void load(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    private void load(Reader reader) {
        Object data = new Yaml().load(reader);
        // A non-map top level loads as empty here; Bukkit's YamlConfiguration throws
        // InvalidConfigurationException.
        fill(data instanceof Map<?, ?> map ? map : Map.of());
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }
}
