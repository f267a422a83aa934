/*
 * Loads, enables, unloads and reloads Bukkit plugins at runtime for a command sender, reporting
 * each outcome as an OperationResult message. execute dispatches to load, unload or reload. Each
 * of these refreshes the PluginCache before resolving the target by name, and the cache is
 * refreshed again after server state changes. Unloading first detaches tasks, services, channels
 * and listeners through public Bukkit calls, then disables the plugin, then removes leftover
 * references from server internals by reflection, with each such step wrapped so that its failure
 * becomes a warning instead of aborting the unload. Reload runs unload and then loads again from
 * the jar it matched before unloading, and Paper-specific cleanup is reached by class and method
 * names and skipped when those are missing.
 */
package we.rt.plugload.manager;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.cache.PluginCache;
import we.rt.plugload.cache.PluginCandidate;
import we.rt.plugload.logging.ErrorLogger;
import we.rt.plugload.message.MessageService;
import we.rt.plugload.safety.PluginAction;

/**
 * Keeps no mutable state of its own; every operation acts on global Bukkit and Paper state and on
 * the shared PluginCache.
 */
public final class PluginActionService {
    /**
     * The hosting plugin: its name blocks self-unload and self-reload, and its logger receives the
     * audit lines and low-level diagnostics.
     */
    private final JavaPlugin owner;
    /**
     * Refreshed before every lookup and after every change, so name resolution reflects jars and
     * plugins as they are at that moment.
     */
    private final PluginCache pluginCache;
    private final MessageService messages;
    /**
     * Receives full throwables; the messages returned to the sender only point to it.
     */
    private final ErrorLogger errorLogger;

    public PluginActionService(JavaPlugin owner, PluginCache pluginCache, MessageService messages, ErrorLogger errorLogger) {
        this.owner = owner;
        this.pluginCache = pluginCache;
        this.messages = messages;
        this.errorLogger = errorLogger;
    }

    /**
     * The switch expression has no default branch, so it must cover every action type, and a new
     * type needs its own branch here.
     */
    public OperationResult execute(CommandSender sender, PluginAction action) {
        return switch (action.type()) {
            case LOAD -> load(sender, action.pluginName());
            case UNLOAD -> unload(sender, action.pluginName());
            case RELOAD -> reload(sender, action.pluginName());
        };
    }

    /**
     * Case-insensitive, so if the owner is named "PlugLoad", both "plugload" and "PLUGLOAD" count
     * as self-targets.
     */
    public boolean isSelfTarget(String pluginName) {
        return owner.getName().equalsIgnoreCase(pluginName);
    }

    /**
     * Covers two cases: a plugin that is loaded but disabled is enabled in place, and otherwise an
     * unloaded jar with a matching name is loaded from disk.
     */
    private OperationResult load(CommandSender sender, String pluginName) {
        // Refreshing first lets findLoaded and findUnloaded see jars added or plugins changed
        // since the last scan.
        pluginCache.refreshNow();

        Optional<Plugin> loaded = pluginCache.findLoaded(pluginName);
        if (loaded.isPresent()) {
            Plugin plugin = loaded.get();
            // An already enabled plugin is reported without touching server state.
            if (plugin.isEnabled()) {
                return OperationResult.failure(plugin.getName() + " is already loaded and enabled.");
            }

            try {
                // Bukkit usually logs a plugin's own startup error instead of propagating it, so
                // success is judged by isEnabled afterwards and not by the absence of an
                // exception.
                Bukkit.getPluginManager().enablePlugin(plugin);
                // Pushes the updated command set to connected clients so the plugin's commands
                // become visible.
                syncServerCommands();
                pluginCache.refreshNow();
                if (!plugin.isEnabled()) {
                    return OperationResult.failure(plugin.getName() + " could not be enabled. Check the console for its startup error.");
                }
                owner.getLogger().info(sender.getName() + " enabled disabled plugin " + plugin.getName() + ".");
                return OperationResult.success(plugin.getName() + " was enabled.");
            } catch (Throwable throwable) {
                return fail("Could not enable " + plugin.getName() + ".", throwable);
            }
        }

        // Reached only when no loaded plugin matched the name.
        Optional<PluginCandidate> candidate = pluginCache.findUnloaded(pluginName);
        if (candidate.isEmpty()) {
            return OperationResult.failure("No unloaded plugin jar named '" + pluginName + "' was found in the plugins folder.");
        }

        return loadFromFile(sender, candidate.get().file());
    }

    /**
     * Shared by load and reload. A jar that loads but fails to enable leaves the plugin loaded and
     * disabled, so a later load call takes the enable-in-place branch instead.
     */
    private OperationResult loadFromFile(CommandSender sender, File file) {
        try {
            Plugin plugin = Bukkit.getPluginManager().loadPlugin(file);
            // A null instance is reported as a failure before enablePlugin is reached.
            if (plugin == null) {
                return OperationResult.failure("Bukkit did not return a plugin instance for " + file.getName() + ".");
            }

            Bukkit.getPluginManager().enablePlugin(plugin);
            syncServerCommands();
            pluginCache.refreshNow();
            if (!plugin.isEnabled()) {
                return OperationResult.failure(plugin.getName() + " was loaded but could not be enabled. Check the console for its startup error.");
            }
            owner.getLogger().info(sender.getName() + " loaded plugin " + plugin.getName() + " from " + file.getName() + ".");
            return OperationResult.success(plugin.getName() + " was loaded.");
        } catch (Throwable throwable) {
            // Catching Throwable also covers linkage errors from the new jar's classes, not only
            // Bukkit's checked load exceptions.
            return fail("Could not load plugin from " + file.getName() + ".", throwable);
        }
    }

    /**
     * Resolves the name through the cache and then delegates the actual teardown to unloadPlugin.
     */
    private OperationResult unload(CommandSender sender, String pluginName) {
        pluginCache.refreshNow();
        Optional<Plugin> plugin = pluginCache.findLoaded(pluginName);
        if (plugin.isEmpty()) {
            return OperationResult.failure("No loaded plugin named '" + pluginName + "' was found.");
        }

        // The resolved name is checked rather than the user's input, so case variants of the
        // owner's name are still refused.
        if (isSelfTarget(plugin.get().getName())) {
            return OperationResult.failure("PlugLoad cannot unload itself. Restart the server to remove or replace PlugLoad.");
        }

        return unloadPlugin(sender, plugin.get());
    }

    private OperationResult reload(CommandSender sender, String pluginName) {
        pluginCache.refreshNow();
        Optional<Plugin> plugin = pluginCache.findLoaded(pluginName);
        if (plugin.isEmpty()) {
            return OperationResult.failure("No loaded plugin named '" + pluginName + "' was found.");
        }

        Plugin target = plugin.get();
        if (isSelfTarget(target.getName())) {
            return OperationResult.failure("PlugLoad cannot reload itself. Restart the server to update PlugLoad safely.");
        }

        // The jar is located before anything is unloaded, so a missing jar fails the reload while
        // the plugin is still running.
        Optional<PluginCandidate> matchingJar = pluginCache.findCandidateForLoadedPlugin(target);
        if (matchingJar.isEmpty()) {
            return OperationResult.failure("Could not find a matching jar file for " + target.getName() + ".");
        }

        // Reload is unload then load, with no rollback. If loading or enabling fails, the plugin
        // stays unloaded or disabled and both messages are returned together.
        OperationResult unloadResult = unloadPlugin(sender, target);
        // An unload failure is returned unchanged and no load is attempted.
        if (!unloadResult.success()) {
            return unloadResult;
        }

        OperationResult loadResult = loadFromFile(sender, matchingJar.get().file());
        if (!loadResult.success()) {
            // Both messages are joined, for example "Reload partially completed: Foo was unloaded.
            // Could not load plugin from Foo.jar. Details were written to the error log."
            return OperationResult.failure("Reload partially completed: " + unloadResult.message() + " " + loadResult.message());
        }

        // Uses the name reported by the matched candidate, not the name of the unloaded instance.
        owner.getLogger().info(sender.getName() + " reloaded plugin " + matchingJar.get().name() + ".");
        return OperationResult.success(matchingJar.get().name() + " was reloaded.");
    }

    /**
     * Teardown order matters: detach callbacks, disable, remove registrations, and close the
     * classloader last, once nothing else should load classes from it.
     */
    private OperationResult unloadPlugin(CommandSender sender, Plugin plugin) {
        try {
            String pluginName = plugin.getName();
            PluginManager pluginManager = Bukkit.getPluginManager();

            // Tasks, services, plugin channels, listeners and lifecycle handlers are detached
            // before disabling, so none of them is invoked for this plugin while it shuts down or
            // afterwards. These calls are not wrapped in cleanupStep, so an exception here aborts
            // the whole unload through fail.
            Bukkit.getScheduler().cancelTasks(plugin);
            cancelOptionalPaperSchedulers(plugin);
            Bukkit.getServicesManager().unregisterAll(plugin);
            Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin);
            Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin);
            HandlerList.unregisterAll(plugin);
            unregisterPaperLifecycleHandlers(plugin);

            // A plugin that is already disabled, for example after a failed enable, can still be
            // unloaded; only the disable call is skipped.
            if (plugin.isEnabled()) {
                pluginManager.disablePlugin(plugin);
            }

            // Each later step runs even if an earlier one fails; failures are collected here and
            // only change the wording of the result.
            List<String> cleanupWarnings = new ArrayList<>();
            cleanupStep("Could not unregister commands for " + pluginName + ".", () -> unregisterCommands(plugin), cleanupWarnings);
            // Runs after command removal so clients stop being offered the plugin's commands.
            syncServerCommands();
            cleanupStep("Could not remove permissions for " + pluginName + ".", () -> removePermissions(plugin), cleanupWarnings);
            // Removes the instance from the manager's list and name lookup so the manager no
            // longer returns it by name.
            cleanupStep("Could not remove Bukkit plugin manager references for " + pluginName + ".", () -> removeFromPluginManager(pluginManager, plugin), cleanupWarnings);
            cleanupStep("Could not remove Paper runtime references for " + pluginName + ".", () -> cleanupPaperRuntime(plugin), cleanupWarnings);
            cleanupStep("Could not close classloader for " + pluginName + ".", () -> closeClassLoader(plugin), cleanupWarnings);

            // Only a request to the JVM; unreferenced plugin classes are not guaranteed to be
            // collected at this point.
            System.gc();
            pluginCache.refreshNow();

            owner.getLogger().info(sender.getName() + " unloaded plugin " + pluginName + ".");
            if (cleanupWarnings.isEmpty()) {
                return OperationResult.success(pluginName + " was unloaded.");
            }

            // Cleanup warnings still count as success, because the plugin is already disabled and
            // detached at this point.
            return OperationResult.success(pluginName + " was unloaded with cleanup warnings. Check the console and error log before reloading it.");
        } catch (Throwable throwable) {
            // Reached only from the unwrapped steps above, since wrapped steps report through
            // cleanupWarnings.
            return fail("Could not unload " + plugin.getName() + ".", throwable);
        }
    }

    /**
     * Reads the command map's private knownCommands map, which holds every registered label and
     * alias.
     */
    private void unregisterCommands(Plugin plugin) throws ReflectiveOperationException {
        PluginManager pluginManager = Bukkit.getPluginManager();
        CommandMap commandMap = getCommandMap(pluginManager);
        // A command map field holding something that is not a CommandMap is treated as having
        // nothing to unregister.
        if (commandMap == null) {
            return;
        }

        // Resolved through findField because the field may be declared on a superclass of the
        // runtime command map class.
        Field knownCommandsField = findField(commandMap.getClass(), "knownCommands");
        knownCommandsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

        // For plugin "MyPlugin" the prefix is "myplugin:", which catches namespaced labels such as
        // "myplugin:home" even when the command object itself does not identify the plugin.
        String pluginPrefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        List<String> commandKeysToRemove = new ArrayList<>();
        for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
            Command command = entry.getValue();
            // A key is removed if its command belongs to the plugin or if the key carries the
            // plugin's namespace prefix.
            if (!belongsToPlugin(command, plugin) && !entry.getKey().toLowerCase(Locale.ROOT).startsWith(pluginPrefix)) {
                continue;
            }

            command.unregister(commandMap);
            commandKeysToRemove.add(entry.getKey());
        }

        // Keys are removed after the iteration finishes, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        for (String key : commandKeysToRemove) {
            knownCommands.remove(key);
        }
    }

    /**
     * Reflects into the manager's "plugins" list and "lookupNames" map; if either field holds an
     * unexpected type, that part is skipped without error.
     */
    private void removeFromPluginManager(PluginManager pluginManager, Plugin plugin) throws ReflectiveOperationException {
        Field pluginsField = findField(pluginManager.getClass(), "plugins");
        pluginsField.setAccessible(true);
        Object pluginsObject = pluginsField.get(pluginManager);
        if (pluginsObject instanceof List<?> plugins) {
            plugins.remove(plugin);
        }

        Field lookupNamesField = findField(pluginManager.getClass(), "lookupNames");
        lookupNamesField.setAccessible(true);
        Object lookupObject = lookupNamesField.get(pluginManager);
        if (lookupObject instanceof Map<?, ?> lookupNames) {
            Set<String> keys = pluginLookupKeys(plugin);
            // An entry is dropped if its normalized key is any of the plugin's lookup keys or if
            // its value is the same plugin, which also clears aliases registered through provided
            // names.
            lookupNames.entrySet().removeIf(entry -> keys.contains(normalizeKey(entry.getKey())) || samePlugin(entry.getValue(), plugin));
        }
    }

    /**
     * Because every failure is caught inside this method, the matching cleanupStep in unloadPlugin
     * never records a warning for it; problems reach only the error log.
     */
    private void cleanupPaperRuntime(Plugin plugin) {
        try {
            // A ClassNotFoundException from this lookup is what marks a server without the Paper
            // plugin manager.
            Object paperPluginManager = invokeStaticNoArgs("io.papermc.paper.plugin.manager.PaperPluginManagerImpl", "getInstance");
            if (paperPluginManager == null) {
                return;
            }

            // The dependency graph is reached through the instance manager, so both steps run only
            // when it exists.
            Object instanceManager = getFieldValue(paperPluginManager, "instanceManager");
            if (instanceManager != null) {
                cleanupPaperInstanceManager(plugin, instanceManager);
                cleanupPaperDependencyGraph(plugin, instanceManager);
            }

            // These caches are reached independently of the instance manager, so they are cleaned
            // even when it is missing.
            cleanupPaperProviderStorage(plugin);
            cleanupPaperEventExecutors(plugin);
            cleanupPaperSafeClassDefiner(plugin);
        } catch (ClassNotFoundException ignored) {
            // Not a Paper API server, or the Paper internals are not available.
        } catch (Throwable throwable) {
            errorLogger.log("Paper runtime cleanup failed for " + plugin.getName() + ".", throwable);
        }
    }

    /**
     * Mirrors the Bukkit manager cleanup on Paper's own instance manager, matching by lookup key
     * or by plugin value.
     */
    private void cleanupPaperInstanceManager(Plugin plugin, Object instanceManager) throws ReflectiveOperationException {
        Set<String> keys = pluginLookupKeys(plugin);

        Object lookupObject = getFieldValue(instanceManager, "lookupNames");
        if (lookupObject instanceof Map<?, ?> lookupNames) {
            lookupNames.entrySet().removeIf(entry -> keys.contains(normalizeKey(entry.getKey())) || samePlugin(entry.getValue(), plugin));
        }

        Object pluginsObject = getFieldValue(instanceManager, "plugins");
        if (pluginsObject instanceof List<?> plugins) {
            plugins.removeIf(value -> samePlugin(value, plugin));
        }
    }

    /**
     * Looks up getDependencyGraph only on the instance manager's own class, not on its
     * superclasses.
     */
    private void cleanupPaperDependencyGraph(Plugin plugin, Object instanceManager) {
        try {
            Method getDependencyGraph = instanceManager.getClass().getDeclaredMethod("getDependencyGraph");
            getDependencyGraph.setAccessible(true);
            Object graph = getDependencyGraph.invoke(instanceManager);
            if (graph == null) {
                return;
            }

            Method removeNode = graph.getClass().getMethod("removeNode", Object.class);
            // Each normalized key and the plugin's original name are passed to removeNode, so a
            // node stored under either spelling is removed.
            for (String key : pluginLookupKeys(plugin)) {
                removeNode.invoke(graph, key);
                removeNode.invoke(graph, plugin.getName());
            }
        } catch (NoSuchMethodException ignored) {
            // Paper internals changed; other cleanup paths can still be useful.
        } catch (Throwable throwable) {
            // Logged at fine level only, because this cleanup is optional.
            owner.getLogger().fine("Could not clean Paper dependency graph for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Clears the provider list and the two provider caches so a later load of the same jar is not
     * blocked by stale entries.
     */
    private void cleanupPaperProviderStorage(Plugin plugin) {
        try {
            Object storage = paperPluginProviderStorage();
            if (storage == null) {
                return;
            }

            Object providersObject = getFieldValue(storage, "providers");
            if (providersObject instanceof List<?> providers) {
                providers.removeIf(provider -> providerMatchesPlugin(provider, plugin));
            }

            removeProviderCacheEntries(storage, "providerContext", plugin);
            removeProviderCacheEntries(storage, "identifiers", plugin);
        } catch (ClassNotFoundException ignored) {
            // Not a Paper API server, or the Paper bootstrap internals are not available.
        } catch (Throwable throwable) {
            errorLogger.log("Paper provider storage cleanup failed for " + plugin.getName() + ".", throwable);
        }
    }

    /**
     * Resolves the storage as LaunchEntryPointHandler.INSTANCE.get(Entrypoint.PLUGIN); a missing
     * handler or entrypoint yields null, which the caller treats as nothing to clean.
     */
    private Object paperPluginProviderStorage() throws ReflectiveOperationException, ClassNotFoundException {
        Class<?> handlerClass = Class.forName("io.papermc.paper.plugin.entrypoint.LaunchEntryPointHandler");
        Object handler = getStaticFieldValue(handlerClass, "INSTANCE");
        if (handler == null) {
            return null;
        }

        Class<?> entrypointClass = Class.forName("io.papermc.paper.plugin.entrypoint.Entrypoint");
        Object pluginEntrypoint = getStaticFieldValue(entrypointClass, "PLUGIN");
        if (pluginEntrypoint == null) {
            return null;
        }

        // Found by name and parameter count rather than by exact signature, so the parameter type
        // does not need to be known.
        Method get = findSingleArgumentMethod(handler.getClass(), "get");
        get.setAccessible(true);
        return get.invoke(handler, pluginEntrypoint);
    }

    /**
     * A field that is missing or not a Map is skipped; entries are matched by key or value through
     * providerCacheEntryMatches.
     */
    private void removeProviderCacheEntries(Object storage, String fieldName, Plugin plugin) {
        try {
            Object value = getFieldValue(storage, fieldName);
            if (!(value instanceof Map<?, ?> map)) {
                return;
            }

            map.entrySet().removeIf(entry -> providerCacheEntryMatches(entry.getKey(), entry.getValue(), plugin));
        } catch (NoSuchFieldException ignored) {
            // Paper internals changed; other cleanup paths can still be useful.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not clean Paper provider cache '" + fieldName + "' for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * The static executor cache is keyed by listener Method; entries whose declaring class came
     * from the plugin's classloader are removed so the cache stops holding the plugin's classes.
     */
    private void cleanupPaperEventExecutors(Plugin plugin) {
        try {
            Class<?> eventExecutorClass = Class.forName("org.bukkit.plugin.EventExecutor");
            Object eventExecutorMapObject = getStaticFieldValue(eventExecutorClass, "eventExecutorMap");
            if (!(eventExecutorMapObject instanceof Map<?, ?> eventExecutorMap)) {
                return;
            }

            // The loader of the plugin's main class stands for the whole plugin here.
            ClassLoader pluginLoader = plugin.getClass().getClassLoader();
            eventExecutorMap.entrySet().removeIf(entry -> {
                Object key = entry.getKey();
                return key instanceof Method method && method.getDeclaringClass().getClassLoader() == pluginLoader;
            });
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // Paper internals changed; other cleanup paths can still be useful.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not clean Paper event executor cache for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Removes the plugin's classloader as a key from the loaders map of the executor class
     * definer.
     */
    private void cleanupPaperSafeClassDefiner(Plugin plugin) {
        try {
            Class<?> safeClassDefiner = Class.forName("com.destroystokyo.paper.event.executor.asm.SafeClassDefiner");
            Object instance = getStaticFieldValue(safeClassDefiner, "INSTANCE");
            if (instance == null) {
                return;
            }

            Object loadersObject = getFieldValue(instance, "loaders");
            if (loadersObject instanceof Map<?, ?> loaders) {
                loaders.remove(plugin.getClass().getClassLoader());
            }
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // Paper internals changed; other cleanup paths can still be useful.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not clean SafeClassDefiner for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Cancels tasks on the region-based schedulers some servers provide, in addition to the
     * standard scheduler.
     */
    private void cancelOptionalPaperSchedulers(Plugin plugin) {
        cancelScheduler(plugin, "getGlobalRegionScheduler");
        cancelScheduler(plugin, "getAsyncScheduler");
    }

    /**
     * The getter is looked up on the server's runtime class, so servers without it are skipped
     * through NoSuchMethodException. A null scheduler ends in an exception that is logged at fine
     * level.
     */
    private void cancelScheduler(Plugin plugin, String serverMethod) {
        try {
            Method getter = Bukkit.getServer().getClass().getMethod(serverMethod);
            Object scheduler = getter.invoke(Bukkit.getServer());
            Method cancelTasks = scheduler.getClass().getMethod("cancelTasks", Plugin.class);
            cancelTasks.invoke(scheduler, plugin);
        } catch (NoSuchMethodException ignored) {
            // The server does not provide this scheduler API.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not cancel optional scheduler '" + serverMethod + "' for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Removes handlers registered through Paper's lifecycle event API; servers without that runner
     * class or method skip this step.
     */
    private void unregisterPaperLifecycleHandlers(Plugin plugin) {
        try {
            Class<?> runnerClass = Class.forName("io.papermc.paper.plugin.lifecycle.event.LifecycleEventRunner");
            Object runner = getStaticFieldValue(runnerClass, "INSTANCE");
            if (runner == null) {
                return;
            }

            Method unregister = runner.getClass().getMethod("unregisterAllEventHandlersFor", Plugin.class);
            unregister.invoke(runner, plugin);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Non-Paper servers or unsupported Paper versions can skip this cleanup step.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not unregister Paper lifecycle handlers for " + plugin.getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Called reflectively because syncCommands is not part of the Bukkit interface, so a server
     * without it is skipped quietly.
     */
    private void syncServerCommands() {
        try {
            Method syncCommands = Bukkit.getServer().getClass().getMethod("syncCommands");
            syncCommands.invoke(Bukkit.getServer());
        } catch (NoSuchMethodException ignored) {
            // The server does not provide syncCommands.
        } catch (Throwable throwable) {
            owner.getLogger().fine("Could not sync server commands: " + throwable.getMessage());
        }
    }

    /**
     * Removes only the permissions declared in the plugin's description; permissions it registered
     * in code are not touched here.
     */
    private void removePermissions(Plugin plugin) {
        for (Permission permission : plugin.getDescription().getPermissions()) {
            try {
                // An IllegalArgumentException for one permission skips it and the loop continues
                // with the rest.
                Bukkit.getPluginManager().removePermission(permission);
            } catch (IllegalArgumentException ignored) {
                // Skip permissions that cannot be removed.
            }
        }
    }

    /**
     * JavaPlugin.getClassLoader is not public, so it is opened with setAccessible. Every failure
     * is swallowed here, so this step never adds a cleanup warning.
     */
    private void closeClassLoader(Plugin plugin) {
        try {
            Method getClassLoader = JavaPlugin.class.getDeclaredMethod("getClassLoader");
            getClassLoader.setAccessible(true);
            Object classLoader = getClassLoader.invoke(plugin);
            if (classLoader instanceof Closeable closeable) {
                closeable.close();
            }
        } catch (Throwable ignored) {
            // Closing the classloader is best effort.
        }
    }

    /**
     * The first test covers commands that name their plugin; the classloader test catches commands
     * registered directly in the map by classes from the plugin's jar.
     */
    private boolean belongsToPlugin(Command command, Plugin plugin) {
        if (command instanceof PluginIdentifiableCommand identifiableCommand && identifiableCommand.getPlugin().equals(plugin)) {
            return true;
        }

        return command.getClass().getClassLoader() == plugin.getClass().getClassLoader();
    }

    /**
     * Reads the manager's "commandMap" field and returns null if it does not hold a CommandMap.
     */
    private CommandMap getCommandMap(PluginManager pluginManager) throws ReflectiveOperationException {
        Field commandMapField = findField(pluginManager.getClass(), "commandMap");
        commandMapField.setAccessible(true);
        Object value = commandMapField.get(pluginManager);
        return value instanceof CommandMap commandMap ? commandMap : null;
    }

    /**
     * getDeclaredField sees only one class, so the search walks up the superclass chain until the
     * field is found or Object's superclass, null, is reached.
     */
    private Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Object getFieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    private Object getStaticFieldValue(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findField(type, fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * ClassNotFoundException is left to propagate, because callers use it to detect servers
     * without that class.
     */
    private Object invokeStaticNoArgs(String className, String methodName) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        Method method = type.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /**
     * Returns the first declared method with that name and one parameter, checking the subclass
     * before its superclasses.
     */
    private Method findSingleArgumentMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * An entry matches if its key or value is a provider for the plugin, is the plugin itself, or
     * if the key normalizes to one of the plugin's lookup keys.
     */
    private boolean providerCacheEntryMatches(Object key, Object value, Plugin plugin) {
        return providerMatchesPlugin(key, plugin)
                || providerMatchesPlugin(value, plugin)
                || samePlugin(key, plugin)
                || samePlugin(value, plugin)
                || pluginLookupKeys(plugin).contains(normalizeKey(key));
    }

    /**
     * Any provider without getMeta, or any failure reading it, counts as no match.
     */
    private boolean providerMatchesPlugin(Object provider, Plugin plugin) {
        if (provider == null) {
            return false;
        }

        try {
            Method getMeta = provider.getClass().getMethod("getMeta");
            Object meta = getMeta.invoke(provider);
            return metaMatchesPlugin(meta, plugin);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean metaMatchesPlugin(Object meta, Plugin plugin) {
        if (meta == null) {
            return false;
        }

        Set<String> keys = pluginLookupKeys(plugin);

        // If reading the name fails, the method returns false without checking provided names.
        try {
            Method getName = meta.getClass().getMethod("getName");
            Object name = getName.invoke(meta);
            if (keys.contains(normalizeKey(name))) {
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }

        for (String provided : providedPluginNames(meta)) {
            if (keys.contains(normalizeKey(provided))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches the same instance or any plugin whose name matches case-insensitively, so an entry
     * left by an earlier instance of the same plugin is also removed.
     */
    private boolean samePlugin(Object value, Plugin plugin) {
        return value instanceof Plugin other && (other == plugin || other.getName().equalsIgnoreCase(plugin.getName()));
    }

    /**
     * For a plugin named "My Plugin" that provides "OldName", the set holds "my_plugin" and
     * "oldname"; the set keeps duplicate spellings from piling up.
     */
    private Set<String> pluginLookupKeys(Plugin plugin) {
        Set<String> keys = new HashSet<>();
        keys.add(normalizeKey(plugin.getName()));
        keys.add(normalizeKey(plugin.getName().replace(' ', '_')));

        Object meta = pluginMeta(plugin);
        keys.addAll(providedPluginNames(meta).stream().map(this::normalizeKey).toList());
        keys.addAll(providedPluginNames(plugin.getDescription()).stream().map(this::normalizeKey).toList());

        return keys;
    }

    /**
     * Prefers getPluginMeta where the plugin class has it and falls back to the description
     * otherwise, so names may come from both sources.
     */
    private Object pluginMeta(Plugin plugin) {
        try {
            Method getPluginMeta = plugin.getClass().getMethod("getPluginMeta");
            return getPluginMeta.invoke(plugin);
        } catch (Throwable ignored) {
            return plugin.getDescription();
        }
    }

    /**
     * Tries each method name in turn; the first one that returns an Iterable decides the result,
     * null items are skipped, and a non-Iterable return moves on to the next name.
     */
    private List<String> providedPluginNames(Object meta) {
        if (meta == null) {
            return List.of();
        }

        for (String methodName : List.of("getProvidedPlugins", "getProvides")) {
            try {
                Method method = meta.getClass().getMethod(methodName);
                Object value = method.invoke(meta);
                if (value instanceof Iterable<?> iterable) {
                    List<String> names = new ArrayList<>();
                    for (Object item : iterable) {
                        if (item != null) {
                            names.add(item.toString());
                        }
                    }
                    return names;
                }
            } catch (Throwable ignored) {
                // Try the next supported API name.
            }
        }

        return List.of();
    }

    /**
     * Spaces become underscores and letters are lowercased, so "My Plugin" and "my_plugin"
     * normalize to the same key.
     */
    private String normalizeKey(Object value) {
        return value == null ? "" : value.toString().replace(' ', '_').toLowerCase(Locale.ENGLISH);
    }

    /**
     * The full throwable goes to the error log, and the sender gets the short message with a
     * pointer to that log.
     */
    private OperationResult fail(String message, Throwable throwable) {
        errorLogger.log(message, throwable);
        return OperationResult.failure(message + " Details were written to the error log.");
    }

    /**
     * Catching Throwable keeps one failing step from stopping the remaining teardown; the context
     * text becomes both the warning and the log message.
     */
    private void cleanupStep(String context, ThrowingRunnable cleanup, List<String> warnings) {
        try {
            cleanup.run();
        } catch (Throwable throwable) {
            warnings.add(context);
            errorLogger.log(context, throwable);
        }
    }

    /**
     * Allows cleanup lambdas to call methods that throw checked reflection exceptions.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Throwable;
    }
}
