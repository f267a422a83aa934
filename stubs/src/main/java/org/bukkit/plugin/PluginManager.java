package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the server's plugin manager. PlugLoad's unload reads and edits the fields plugins, lookupNames
 * and commandMap by reflection, so those names are fixed.
 */
public final class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final CommandMap commandMap;
    private final Map<String, Permission> permissions = new HashMap<>();

    public PluginManager(CommandMap commandMap) {
        this.commandMap = commandMap;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
     * Reads plugin.yml at the jar's root and creates its main class through a class loader of the jar's own.
     * The plugin comes back disabled.
     */
    public Plugin loadPlugin(File file) throws InvalidDescriptionException, IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException(file.getName() + " does not contain plugin.yml");
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                description = new PluginDescriptionFile(stream);
            }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        try {
            // Declared depend entries are not checked here, whereas Bukkit's loadPlugin throws an
            // unknown-dependency error when one of them is not loaded.
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(description, file, loader, Bukkit.getServer().newLogger(description.getName()));
            plugins.add(plugin);
            lookupNames.put(description.getName().toLowerCase(Locale.ROOT), plugin);
            return plugin;
        } catch (Throwable throwable) {
            loader.close();
            throw throwable;
        }
    }

    /**
     * Registers the plugin's commands and permissions, then runs onEnable; a throw from it is logged and leaves
     * the plugin disabled.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        PluginDescriptionFile description = plugin.getDescription();
        description.getCommands().forEach((name, properties) -> commandMap.register(description.getName(),
                new PluginCommand(name, PluginDescriptionFile.list(properties.get("aliases")), plugin)));
        description.getPermissions().forEach(permission -> permissions.putIfAbsent(permission.getName(), permission));
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /**
     * Runs onDisable, then cancels the plugin's tasks and drops its listeners.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        // Services and plugin-channel registrations stay in place here, whereas Bukkit's
        // disablePlugin also removes the plugin's services and messaging channels.
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, whereas Bukkit also registers non-public handlers
        // declared on the listener class and refuses listeners from a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                HandlerList.forEvent(method.getParameterTypes()[0]).register(new RegisteredListener(listener, method, plugin));
            }
        }
    }

    public void callEvent(Event event) {
        for (RegisteredListener listener : HandlerList.forEvent(event.getClass()).getRegisteredListeners()) {
            listener.callEvent(event);
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public void removePermission(Permission permission) {
        permissions.remove(permission.getName());
    }
}
