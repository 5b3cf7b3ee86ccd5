/*
 * Only top-level keys are kept, unlike Bukkit's dotted nested paths, and save() writes back to the
 * loaded file, whereas Bukkit's save needs a file argument.
 */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in of Bukkit's FileConfiguration: the top-level keys of a YAML file, read and written by snakeyaml. */
public class FileConfiguration {

    private final Path file;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FileConfiguration(Path file) {
        this.file = file;
        try {
            values.putAll(new Yaml().<Map<String, Object>>load(Files.readString(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getInt(String path) {
        return values.get(path) instanceof Number number ? number.intValue() : 0;
    }

    public String getString(String path) {
        return Objects.toString(values.get(path), null);
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(file, new Yaml(options).dump(values));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
