/*
 * Collects human-readable reasons why a plugin load, unload or reload may be risky. A load is
 * judged from the unloaded jar candidate that PluginCache finds. An unload or reload is judged
 * from the running plugin: its descriptor, name and jar size, the other plugins that depend on it,
 * its event listeners and its pending scheduler tasks. Each check adds to one fresh
 * RiskAssessment, and a target that cannot be found yields an assessment with no reasons.
 */
package we.rt.plugload.safety;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import we.rt.plugload.cache.PluginCache;
import we.rt.plugload.cache.PluginCandidate;
import we.rt.plugload.config.PlugLoadConfig;

public final class RiskDetector {
    /**
     * Matched as substrings of the normalized name, so short hints also hit longer names; for
     * example 'MyCoreTools' becomes 'mycoretools' and matches 'core'.
     */
    private static final Set<String> CORE_NAME_HINTS = Set.of(
        "api",
        "core",
        "library",
        "lib",
        "hook",
        "bridge",
        "loader",
        "vault",
        "protocollib",
        "placeholderapi",
        "luckperms",
        "worldedit",
        "worldguard",
        "essentials",
        "geyser",
        "floodgate",
        "viaversion",
        "viabackwards",
        "citizens",
        "fawe"
    );

    private final JavaPlugin owner;
    private final PluginCache pluginCache;
    private final PlugLoadConfig config;

    public RiskDetector(JavaPlugin owner, PluginCache pluginCache, PlugLoadConfig config) {
        this.owner = owner;
        this.pluginCache = pluginCache;
        this.config = config;
    }

    public RiskAssessment assess(PluginAction action) {
        return switch (action.type()) {
            // The switch expression has no default and covers every constant, so a new ActionType
            // constant needs a case here before it compiles.
            case LOAD -> assessLoad(action.pluginName());
            case UNLOAD, RELOAD -> assessLoaded(action.pluginName(), action.type());
        };
    }

    private RiskAssessment assessLoad(String pluginName) {
        RiskAssessment assessment = new RiskAssessment();
        Optional<PluginCandidate> candidate = pluginCache.findUnloaded(pluginName);
        // There is nothing to inspect, so no reasons are added.
        if (candidate.isEmpty()) {
            return assessment;
        }
        PluginCandidate pluginCandidate = candidate.get();
        assessDescription(pluginCandidate.description(), assessment);
        assessSize(pluginCandidate.sizeBytes(), assessment);
        assessCoreName(pluginCandidate.name(), assessment);
        return assessment;
    }

    private RiskAssessment assessLoaded(String pluginName, ActionType type) {
        RiskAssessment assessment = new RiskAssessment();
        Optional<Plugin> loaded = pluginCache.findLoaded(pluginName);
        if (loaded.isEmpty()) {
            return assessment;
        }

        Plugin plugin = loaded.get();
        assessDescription(plugin.getDescription(), assessment);
        assessCoreName(plugin.getName(), assessment);
        // A size that cannot be read becomes 0, which assessSize ignores.
        assessSize(sourceSize(plugin).orElse(0L), assessment);
        assessDependents(plugin, assessment);
        assessRuntimeRegistrations(plugin, assessment);
        // A reload has to load a jar again, so a loaded plugin with no matching candidate is
        // flagged.
        if (type == ActionType.RELOAD && pluginCache.findCandidateForLoadedPlugin(plugin).isEmpty()) {
            assessment.add("No matching plugin jar was found for the reload target.");
        }
        return assessment;
    }

    private void assessDescription(PluginDescriptionFile description, RiskAssessment assessment) {
        if (!description.getDepend().isEmpty()) {
            assessment.add("The plugin declares required dependencies: " + String.join(", ", description.getDepend()) + ".");
        }
        if (!description.getSoftDepend().isEmpty()) {
            assessment.add("The plugin declares soft dependencies: " + String.join(", ", description.getSoftDepend()) + ".");
        }
        if (!description.getLoadBefore().isEmpty()) {
            assessment.add("The plugin declares load-before relationships: " + String.join(", ", description.getLoadBefore()) + ".");
        }
        // Guarded against null; eight or more commands counts as many.
        if (description.getCommands() != null && description.getCommands().size() >= 8) {
            assessment.add("The plugin declares many commands (" + description.getCommands().size() + ").");
        }
    }

    private void assessDependents(Plugin target, RiskAssessment assessment) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Skips the target itself and this plugin, so neither is reported as a dependent.
            if (plugin.equals(target) || plugin.equals(owner)) {
                continue;
            }
            PluginDescriptionFile description = plugin.getDescription();
            if (containsIgnoreCase(description.getDepend(), target.getName())) {
                assessment.add(plugin.getName() + " depends on " + target.getName() + ".");
            } else if (containsIgnoreCase(description.getSoftDepend(), target.getName())) {
                assessment.add(plugin.getName() + " soft-depends on " + target.getName() + ".");
            }
        }
    }

    private void assessRuntimeRegistrations(Plugin plugin, RiskAssessment assessment) {
        int listenerCount = 0;
        // Counts registrations across every handler list, so one listener that handles several
        // events counts once per event; 30 or more is flagged.
        for (HandlerList handlerList : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : handlerList.getRegisteredListeners()) {
                if (listener.getPlugin().equals(plugin)) {
                    listenerCount++;
                }
            }
        }
        if (listenerCount >= 30) {
            assessment.add("The plugin has many registered listeners (" + listenerCount + ").");
        }

        int taskCount = 0;
        // Counts the plugin's pending scheduler tasks; five or more is flagged.
        for (BukkitTask task : Bukkit.getScheduler().getPendingTasks()) {
            if (task.getOwner().equals(plugin)) {
                taskCount++;
            }
        }
        if (taskCount >= 5) {
            assessment.add("The plugin has active scheduled tasks (" + taskCount + ").");
        }
    }

    private void assessSize(long sizeBytes, RiskAssessment assessment) {
        // Zero or a negative value means the size is unknown, so no reason is added.
        if (sizeBytes <= 0L) {
            return;
        }
        // The 1024L factors force long arithmetic. Example: a threshold of 10 gives 10,485,760
        // bytes, and a 15,728,640-byte jar is reported as 15 MB.
        long thresholdBytes = config.largePluginSizeThresholdMb() * 1024L * 1024L;
        if (sizeBytes >= thresholdBytes) {
            assessment.add("The plugin jar is large (" + Math.round(sizeBytes / 1024.0 / 1024.0) + " MB).");
        }
    }

    private void assessCoreName(String pluginName, RiskAssessment assessment) {
        // Hyphens and underscores are removed before matching; for example 'Protocol_Lib' becomes
        // 'protocollib'.
        String normalized = pluginName.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        for (String hint : CORE_NAME_HINTS) {
            if (normalized.contains(hint)) {
                assessment.add("The plugin name looks like a core, API, hook, or library plugin.");
                // Returns on the first hit, so at most one name reason is added.
                return;
            }
        }
    }

    // Resolves the jar the plugin's main class was loaded from.
    private Optional<Long> sourceSize(Plugin plugin) {
        try {
            // Uses the code source location of the plugin's main class; a directory or any other
            // non-file location yields empty.
            File file = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (file.isFile()) {
                return Optional.of(file.length());
            }
        } catch (URISyntaxException | SecurityException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private boolean containsIgnoreCase(List<String> values, String target) {
        // Dependency names are compared without regard to case.
        return values.stream().anyMatch(value -> value.equalsIgnoreCase(target));
    }
}
