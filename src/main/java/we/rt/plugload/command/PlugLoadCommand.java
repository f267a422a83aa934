/*
 * Handles the /pg command and its tab completion for server operators. Each call first checks
 * access and refreshes the plugin cache. It then either prints help or the plugin list, or turns
 * load, unload and reload into a PluginAction. Each action goes through the risk detector: a risky
 * one is handed to the confirmation manager with the sender and runs only if a later /pg yes from
 * that sender gets it back. A safe one goes straight to the action service. The success flag and
 * message that come back are relayed through the message service.
 */
package we.rt.plugload.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.PlugLoadPlugin;
import we.rt.plugload.cache.PluginCache;
import we.rt.plugload.cache.PluginCandidate;
import we.rt.plugload.config.PlugLoadConfig;
import we.rt.plugload.manager.PluginActionService;
import we.rt.plugload.message.MessageService;
import we.rt.plugload.safety.ActionType;
import we.rt.plugload.safety.ConfirmationManager;
import we.rt.plugload.safety.PluginAction;
import we.rt.plugload.safety.RiskAssessment;
import we.rt.plugload.safety.RiskDetector;

public final class PlugLoadCommand implements CommandExecutor, TabCompleter {
    /**
     * First-argument completions, matched in this order; "help" also comes from a bare /pg.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "list", "load", "unload", "reload", "yes");

    private final JavaPlugin plugin;
    private final PlugLoadConfig config;
    private final MessageService messages;
    private final PluginCache pluginCache;
    private final ConfirmationManager confirmationManager;
    private final RiskDetector riskDetector;
    private final PluginActionService actionService;

    public PlugLoadCommand(JavaPlugin plugin, PlugLoadConfig config, MessageService messages, PluginCache pluginCache,
            ConfirmationManager confirmationManager, RiskDetector riskDetector, PluginActionService actionService) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.pluginCache = pluginCache;
        this.confirmationManager = confirmationManager;
        this.riskDetector = riskDetector;
        this.actionService = actionService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Access is checked before the cache refresh or any argument parsing, so refused senders
        // cause no other work.
        if (!canUse(sender)) {
            this.messages.sendError(sender, "You need operator status or <white>plugload.admin</white> to use PlugLoad.");
            return true;
        }

        // The cache is refreshed on every invocation, so list output and action lookups reflect
        // the moment of the command.
        this.pluginCache.refreshNow();

        // Tested before the switch so that an empty args array never reaches args[0].
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender);
            return true;
        }

        // Locale.ROOT keeps case folding independent of the server's default locale, so "LOAD"
        // still matches "load" under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> showList(sender);
            case "load" -> runPluginAction(sender, args, ActionType.LOAD);
            case "unload" -> runPluginAction(sender, args, ActionType.UNLOAD);
            case "reload" -> runPluginAction(sender, args, ActionType.RELOAD);
            case "yes" -> confirm(sender);
            default -> {
                // Returns true so Bukkit does not also print the command's usage text after this
                // error.
                this.messages.sendError(sender, "Unknown command. Use <white>/pg help</white>.");
                return true;
            }
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!canUse(sender)) {
            return List.of();
        }

        this.pluginCache.refreshNow();

        // The first argument completes to subcommands, and the second to plugin names for the
        // chosen subcommand; anything else gets no suggestions.
        if (args.length == 1) {
            return partial(SUBCOMMANDS, args[0]);
        }

        if (args.length == 2) {
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            if (subcommand.equals("load")) {
                // distinct() makes two unloaded jars that report the same name show up as one
                // suggestion.
                return partial(this.pluginCache.unloadedCandidates().stream()
                        .map(PluginCandidate::name)
                        .distinct()
                        .toList(), args[1]);
            }
            if (subcommand.equals("unload") || subcommand.equals("reload")) {
                return partial(this.pluginCache.loadedPlugins().stream()
                        .map(Plugin::getName)
                        .toList(), args[1]);
            }
        }

        return List.of();
    }

    private void runPluginAction(CommandSender sender, String[] args, ActionType actionType) {
        // A missing plugin name yields a usage line built from the action, e.g. "/pg unload"
        // replies "Usage: /pg unload <plugin>".
        if (args.length < 2) {
            this.messages.sendError(sender, "Usage: <white>/pg " + actionType.commandName() + " <plugin></white>");
            return;
        }

        String pluginName = args[1];
        // The self-target guard applies only to unload and reload and runs before risk assessment,
        // so no confirmation is ever requested for it.
        if ((actionType == ActionType.UNLOAD || actionType == ActionType.RELOAD)
                && this.actionService.isSelfTarget(pluginName)) {
            this.messages.sendError(sender, "PlugLoad cannot " + actionType.commandName() + " itself. Restart the server to remove or update PlugLoad.");
            return;
        }

        PluginAction action = new PluginAction(actionType, pluginName);
        // Risky actions stop here after the confirmation request; only non-risky ones reach
        // execute directly.
        RiskAssessment assessment = this.riskDetector.assess(action);
        if (assessment.risky()) {
            this.confirmationManager.request(sender, action, assessment);
            return;
        }

        execute(sender, action);
    }

    /**
     * An empty Optional from the manager runs nothing, and this method sends no message of its own
     * in that case.
     */
    private void confirm(CommandSender sender) {
        Optional<PluginAction> action = this.confirmationManager.confirm(sender);
        action.ifPresent(pluginAction -> execute(sender, pluginAction));
    }

    /**
     * Shared by direct and confirmed actions, so both report results the same way: green on
     * success, error styling otherwise.
     */
    private void execute(CommandSender sender, PluginAction action) {
        var result = this.actionService.execute(sender, action);
        if (result.success()) {
            this.messages.sendSuccess(sender, result.message());
            return;
        }
        this.messages.sendError(sender, result.message());
    }

    private void showHelp(CommandSender sender) {
        this.messages.sendRaw(sender, "");
        // The version comes from the plugin descriptor, and the timeout shown below is read from
        // config on each call.
        this.messages.sendRaw(sender, "<gradient:#7C4DFF:#00D4FF><bold>PlugLoad</bold></gradient> <gray>v" + this.plugin.getDescription().getVersion() + "</gray>");
        this.messages.sendRaw(sender, "<dark_gray>Live plugin management is useful, but not guaranteed safe for every plugin.</dark_gray>");
        this.messages.sendRaw(sender, "<gray>/pg help</gray> <dark_gray>-</dark_gray> <white>Show this help message.</white>");
        this.messages.sendRaw(sender, "<gray>/pg list</gray> <dark_gray>-</dark_gray> <white>Show loaded, disabled, and unloaded plugins.</white>");
        this.messages.sendRaw(sender, "<gray>/pg load <plugin></gray> <dark_gray>-</dark_gray> <white>Load a plugin jar from the plugins folder.</white>");
        this.messages.sendRaw(sender, "<gray>/pg unload <plugin></gray> <dark_gray>-</dark_gray> <white>Unload a currently loaded plugin.</white>");
        this.messages.sendRaw(sender, "<gray>/pg reload <plugin></gray> <dark_gray>-</dark_gray> <white>Unload and load a plugin where possible.</white>");
        this.messages.sendRaw(sender, "<gray>/pg yes</gray> <dark_gray>-</dark_gray> <white>Confirm a risky action within " + this.config.confirmTimeoutSeconds() + " seconds.</white>");
        this.messages.sendRaw(sender, "");
    }

    /**
     * Prints three sections (enabled, disabled, unloaded jars), each with its count and either a
     * placeholder line when empty or one line per entry.
     */
    private void showList(CommandSender sender) {
        List<Plugin> enabled = this.pluginCache.enabledPlugins();
        List<Plugin> disabled = this.pluginCache.disabledPlugins();
        List<PluginCandidate> unloaded = this.pluginCache.unloadedCandidates();

        this.messages.sendRaw(sender, "");
        this.messages.sendRaw(sender, "<gradient:#7C4DFF:#00D4FF><bold>PlugLoad Plugin List</bold></gradient>");
        this.messages.sendRaw(sender, "<green>Enabled</green> <dark_gray>(" + enabled.size() + ")</dark_gray>");
        if (enabled.isEmpty()) {
            this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <gray>No enabled plugins detected.</gray>");
        } else {
            for (Plugin plugin : enabled) {
                this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <green>ENABLED</green> <white>" + plugin.getName() + "</white> <dark_gray>v" + plugin.getDescription().getVersion() + "</dark_gray>");
            }
        }

        this.messages.sendRaw(sender, "<yellow>Disabled</yellow> <dark_gray>(" + disabled.size() + ")</dark_gray>");
        if (disabled.isEmpty()) {
            this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <gray>No disabled loaded plugins detected.</gray>");
        } else {
            for (Plugin plugin : disabled) {
                this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <yellow>DISABLED</yellow> <white>" + plugin.getName() + "</white> <dark_gray>v" + plugin.getDescription().getVersion() + "</dark_gray>");
            }
        }

        this.messages.sendRaw(sender, "<aqua>Unloaded jars</aqua> <dark_gray>(" + unloaded.size() + ")</dark_gray>");
        if (unloaded.isEmpty()) {
            this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <gray>No unloaded plugin jars detected.</gray>");
        } else {
            for (PluginCandidate candidate : unloaded) {
                this.messages.sendRaw(sender, "<dark_gray>-</dark_gray> <aqua>UNLOADED</aqua> <white>" + candidate.name() + "</white> <dark_gray>(" + candidate.fileName() + ")</dark_gray>");
            }
        }
        this.messages.sendRaw(sender, "");
    }

    /**
     * Console is always allowed; players need op or the admin permission.
     */
    private boolean canUse(CommandSender sender) {
        return sender instanceof ConsoleCommandSender || sender.isOp() || sender.hasPermission(PlugLoadPlugin.ADMIN_PERMISSION);
    }

    /**
     * Case-insensitive prefix filter that keeps the original casing and order, e.g. input "l" over
     * SUBCOMMANDS gives [list, load]; empty input returns every option.
     */
    private List<String> partial(List<String> options, String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                result.add(option);
            }
        }
        return result;
    }
}
