// Stand-in for Bukkit's YamlConfiguration: a configuration read from and saved to a YAML file
// with snakeyaml. Item stacks are saved as their type, amount, display name and lore.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Saves item stacks as plain maps without Bukkit's == type key, and loaded maps stay maps rather
 * than becoming items.
 */
public class YamlConfiguration extends ConfigurationSection {
    private boolean copyDefaults;

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            return loadConfiguration(input);
        } catch (IOException | YAMLException exception) {
            Logger.getGlobal().warning("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(InputStream input) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (new Yaml().load(input) instanceof Map<?, ?> data) {
            configuration.map = plain(data, false);
        }
        return configuration;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    /**
     * Returns the configuration itself, unlike Bukkit, which returns a separate options object.
     */
    public YamlConfiguration options() {
        return this;
    }

    public YamlConfiguration copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public void save(File file) throws IOException {
        Map<String, Object> data = plain(map, true);
        if (copyDefaults && defaults instanceof YamlConfiguration yaml) {
            addMissing(data, plain(yaml.map, true));
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(data));
    }

    /**
     * Copies a tree with string keys, turning item stacks into plain maps when saving.
     */
    private static Map<String, Object> plain(Map<?, ?> tree, boolean saving) {
        Map<String, Object> copy = new LinkedHashMap<>();
        tree.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> child
            ? plain(child, saving)
            : saving && value instanceof ItemStack item ? item.serialize() : value));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> data, Map<String, Object> defaults) {
        defaults.forEach((key, value) -> {
            Object present = data.putIfAbsent(key, value);
            if (present instanceof Map && value instanceof Map) {
                addMissing((Map<String, Object>) present, (Map<String, Object>) value);
            }
        });
    }
}
