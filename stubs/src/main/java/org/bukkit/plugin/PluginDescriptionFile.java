/*
 * Stand-in for the Spigot 1.21 API class org.bukkit.plugin.PluginDescriptionFile: the parsed
 * plugin.yml (name, main, version, commands, permissions with their defaults, soft dependencies).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(loaded instanceof Map<?, ?> top)) {
                throw new InvalidDescriptionException("plugin.yml is not a map");
            }
            map = top;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        // Spigot also rejects names with characters other than letters, digits, space, underscore,
        // dot and hyphen; this stub takes any.
        this.name = required(map, "name");
        // Spigot rejects a main class starting with org.bukkit.; this stub does not.
        this.main = required(map, "main");
        this.version = required(map, "version");
        // A single value becomes a one-name list here; Spigot rejects anything but a list.
        this.softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> command : declared.entrySet()) {
                Map<String, Object> body = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> value : values.entrySet()) {
                        body.put(String.valueOf(value.getKey()), value.getValue());
                    }
                }
                commands.put(String.valueOf(command.getKey()), body);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> node : declared.entrySet()) {
                permissions.add(permission(String.valueOf(node.getKey()), node.getValue()));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                result.add(String.valueOf(item));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** A node of the permissions section with its default (op when absent). */
    private static Permission permission(String node, Object body) throws InvalidDescriptionException {
        // Spigot falls back to the top-level default-permission key; this stub ignores it and
        // always falls back to op.
        PermissionDefault value = Permission.DEFAULT_PERMISSION;
        if (body instanceof Map<?, ?> values && values.get("default") != null) {
            value = PermissionDefault.getByName(String.valueOf(values.get("default")));
            if (value == null) {
                throw new InvalidDescriptionException("'default' of permission " + node + " is not valid");
            }
        }
        return new Permission(node, value);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its plugin.yml entries (aliases, description, usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
