/*
 * Keeps a snapshot of the server's plugins, split into loaded, enabled and disabled, plus the jars
 * in the plugins folder whose plugin.yml names a plugin that is not loaded. refreshNow builds new
 * maps from the plugin manager and a folder scan, then replaces the stored maps in one step. Every
 * map is keyed by lower-cased name. Jar metadata reads are remembered per absolute path, both
 * successes and failures, and are reused until the jar's size or modification time changes. State
 * is guarded by the instance lock, and start schedules refreshNow as a repeating task on the
 * server thread.
 */
package we.rt.plugload.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.logging.ErrorLogger;

public final class PluginCache {
    private final JavaPlugin owner;
    private final ErrorLogger errorLogger;
    private final File pluginsFolder;
    /**
     * Keys are lower-cased names from key(); the public getters sort their results, so insertion
     * order does not affect what callers see.
     */
    private final Map<String, Plugin> loadedPlugins = new LinkedHashMap<>();
    private final Map<String, Plugin> enabledPlugins = new LinkedHashMap<>();
    private final Map<String, Plugin> disabledPlugins = new LinkedHashMap<>();
    /**
     * Each candidate is stored under both its plugin name and its file base name, so the same
     * instance can appear twice among the values.
     */
    private final Map<String, PluginCandidate> unloadedCandidates = new LinkedHashMap<>();
    /**
     * Keyed by the jar's absolute path; an entry is valid only while the jar's size and
     * modification time still match.
     */
    private final Map<String, CachedDescription> jarDescriptionCache = new LinkedHashMap<>();
    private final Map<String, CachedInvalidJar> invalidJarCache = new LinkedHashMap<>();
    /**
     * -1 means no repeating task is scheduled.
     */
    private int taskId = -1;

    public PluginCache(JavaPlugin owner, ErrorLogger errorLogger) {
        this.owner = owner;
        this.errorLogger = errorLogger;
        // The directory that holds this plugin's data folder; every jar scan looks here.
        this.pluginsFolder = owner.getDataFolder().getParentFile();
    }

    public void start(long intervalTicks) {
        // Cancelling first means that calling start again replaces the task instead of leaving two
        // refresh tasks running.
        cancel();
        // The first run waits one interval, and then the task repeats at that interval.
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(owner, this::refreshNow, intervalTicks, intervalTicks);
    }

    public void cancel() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Results go into local maps and are copied into the fields only at the end, so an exception
     * before that point leaves the previous snapshot untouched.
     */
    public synchronized void refreshNow() {
        Map<String, Plugin> loaded = new LinkedHashMap<>();
        Map<String, Plugin> enabled = new LinkedHashMap<>();
        Map<String, Plugin> disabled = new LinkedHashMap<>();
        Map<String, PluginCandidate> unloaded = new LinkedHashMap<>();

        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String key = key(plugin.getName());
            loaded.put(key, plugin);
            if (plugin.isEnabled()) {
                enabled.put(key, plugin);
            } else {
                disabled.put(key, plugin);
            }
        }

        // listFiles returns null if the folder is missing or cannot be read; the suffix check
        // ignores case, so "Tool.JAR" is included.
        File[] jars = pluginsFolder.listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                Optional<PluginCandidate> candidate = readCandidate(jar);
                if (candidate.isEmpty()) {
                    continue;
                }
                PluginCandidate pluginCandidate = candidate.get();
                // A jar whose plugin is already loaded, for example the running plugin's own jar,
                // is not offered as a candidate.
                if (!loaded.containsKey(key(pluginCandidate.name()))) {
                    unloaded.put(key(pluginCandidate.name()), pluginCandidate);
                    // Example: MyTool-2.0.jar declaring MyTool is stored under "mytool" and
                    // "mytool-2.0". putIfAbsent keeps the base-name key from replacing an entry
                    // already stored under that key.
                    unloaded.putIfAbsent(key(pluginCandidate.fileBaseName()), pluginCandidate);
                }
            }
        }

        loadedPlugins.clear();
        loadedPlugins.putAll(loaded);
        enabledPlugins.clear();
        enabledPlugins.putAll(enabled);
        disabledPlugins.clear();
        disabledPlugins.putAll(disabled);
        unloadedCandidates.clear();
        unloadedCandidates.putAll(unloaded);
    }

    public synchronized List<Plugin> enabledPlugins() {
        return sortedPlugins(enabledPlugins.values());
    }

    public synchronized List<Plugin> disabledPlugins() {
        return sortedPlugins(disabledPlugins.values());
    }

    public synchronized List<Plugin> loadedPlugins() {
        return sortedPlugins(loadedPlugins.values());
    }

    public synchronized List<PluginCandidate> unloadedCandidates() {
        // distinct merges the double entries made under the name key and the base-name key,
        // because both keys hold the same instance.
        return unloadedCandidates.values().stream()
                .distinct()
                .sorted(Comparator.comparing(PluginCandidate::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The lower-cased key is tried first; the scan that follows compares the original names with
     * equalsIgnoreCase.
     */
    public synchronized Optional<Plugin> findLoaded(String input) {
        Plugin exact = loadedPlugins.get(key(input));
        if (exact != null) {
            return Optional.of(exact);
        }
        return loadedPlugins.values().stream()
                .filter(plugin -> plugin.getName().equalsIgnoreCase(input))
                .findFirst();
    }

    public synchronized Optional<PluginCandidate> findUnloaded(String input) {
        PluginCandidate exact = unloadedCandidates.get(key(input));
        if (exact != null) {
            return Optional.of(exact);
        }
        // Besides the plugin name, the scan also matches the file name with or without its
        // extension, such as "MyTool-2.0" or "MyTool-2.0.jar".
        return unloadedCandidates.values().stream()
                .distinct()
                .filter(candidate -> candidate.name().equalsIgnoreCase(input)
                        || candidate.fileBaseName().equalsIgnoreCase(input)
                        || candidate.fileName().equalsIgnoreCase(input))
                .findFirst();
    }

    /**
     * The folder is scanned again here because the snapshot leaves out the jars of loaded plugins.
     * The first jar in listFiles order whose plugin name matches is returned, and unchanged jars
     * come from the metadata memo.
     */
    public synchronized Optional<PluginCandidate> findCandidateForLoadedPlugin(Plugin plugin) {
        String pluginName = key(plugin.getName());
        File[] jars = pluginsFolder.listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return Optional.empty();
        }
        for (File jar : jars) {
            Optional<PluginCandidate> candidate = readCandidate(jar);
            if (candidate.isPresent() && key(candidate.get().name()).equals(pluginName)) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    /**
     * Not synchronized, because the field is final and set only in the constructor.
     */
    public File pluginsFolder() {
        return pluginsFolder;
    }

    /**
     * Called only from synchronized methods, so the two memo maps are read and written under the
     * instance lock.
     */
    private Optional<PluginCandidate> readCandidate(File jar) {
        String cacheKey = jar.getAbsolutePath();
        CachedDescription cached = jarDescriptionCache.get(cacheKey);
        // A cached description is reused only when both the modification time and the length still
        // match the file on disk.
        if (cached != null && cached.lastModified == jar.lastModified() && cached.sizeBytes == jar.length()) {
            return Optional.of(cached.toCandidate(jar));
        }

        // Jars already known to be unreadable are skipped until they change on disk.
        CachedInvalidJar cachedInvalidJar = invalidJarCache.get(cacheKey);
        if (cachedInvalidJar != null
                && cachedInvalidJar.lastModified == jar.lastModified()
                && cachedInvalidJar.sizeBytes == jar.length()) {
            return Optional.empty();
        }

        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                // A jar without plugin.yml is recorded as invalid without logging, so jars that
                // are not plugins do not cause errors on each refresh.
                invalidJarCache.put(cacheKey, new CachedInvalidJar(jar.length(), jar.lastModified()));
                return Optional.empty();
            }
            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                PluginDescriptionFile description = new PluginDescriptionFile(inputStream);
                CachedDescription fresh = new CachedDescription(description, jar.length(), jar.lastModified());
                jarDescriptionCache.put(cacheKey, fresh);
                // A successful read clears any earlier failure entry, so the jar no longer counts
                // as invalid.
                invalidJarCache.remove(cacheKey);
                return Optional.of(fresh.toCandidate(jar));
            }
        } catch (IOException | InvalidDescriptionException exception) {
            // Recording the failure means the error is logged once for each change of the jar, not
            // on every refresh.
            invalidJarCache.put(cacheKey, new CachedInvalidJar(jar.length(), jar.lastModified()));
            errorLogger.log("Could not read plugin metadata from " + jar.getName(), exception);
            return Optional.empty();
        }
    }

    private List<Plugin> sortedPlugins(Collection<Plugin> plugins) {
        List<Plugin> result = new ArrayList<>(plugins);
        result.sort(Comparator.comparing(Plugin::getName, String.CASE_INSENSITIVE_ORDER));
        return Collections.unmodifiableList(result);
    }

    private String key(String value) {
        // A null name maps to the empty key. Locale.ROOT keeps the lower-casing the same whatever
        // the server's default locale is.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private record CachedDescription(PluginDescriptionFile description, long sizeBytes, long lastModified) {
        PluginCandidate toCandidate(File file) {
            // The candidate's name is the one declared in plugin.yml, not taken from the file
            // name.
            return new PluginCandidate(description.getName(), file, description, sizeBytes, lastModified);
        }
    }

    private record CachedInvalidJar(long sizeBytes, long lastModified) {
    }
}
