package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for the Bukkit API: a plugin's plugin.yml, read through snakeyaml. Lists are empty, never null.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final List<String> provides;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = (Map<?, ?>) new Yaml().load(stream);
        } catch (YAMLException | ClassCastException exception) {
            throw new InvalidDescriptionException(exception, "plugin.yml is not valid YAML of a plugin description");
        }
        if (map == null) {
            throw new InvalidDescriptionException("plugin.yml is empty");
        }
        // Any non-null value is accepted as the name here, whereas Bukkit also rejects names with
        // characters other than letters, digits, space, underscore, dot and hyphen.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        // depend and the other lists also accept a single scalar here, whereas Bukkit requires a
        // YAML list and rejects other types as an invalid description.
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        loadBefore = list(map.get("loadbefore"));
        provides = list(map.get("provides"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, values) -> commands.put(String.valueOf(command),
                    values instanceof Map<?, ?> properties ? (Map<String, Object>) properties : Map.of()));
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, values) -> permissions.add(new Permission(String.valueOf(permission),
                    values instanceof Map<?, ?> properties && properties.get("default") != null ? String.valueOf(properties.get("default")) : "op")));
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    /**
     * A YAML list, or a single value as a list of one.
     */
    static List<String> list(Object value) {
        if (value instanceof List<?> values) {
            return values.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(value.toString());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public List<String> getProvides() {
        return provides;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
