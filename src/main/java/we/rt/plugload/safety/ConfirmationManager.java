/*
 * Holds at most one pending risky plugin action per sender until that sender confirms it or its
 * time runs out. request stores the action with an expiry taken from the configured timeout, then
 * prints the assessment's reasons along with a confirmation prompt. confirm removes the stored
 * action and returns it if it is still valid. Expiry is lazy: sweepExpired runs at the start of
 * both calls instead of on a timer, and a new request from the same sender replaces the earlier
 * one.
 */
package we.rt.plugload.safety;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import we.rt.plugload.config.PlugLoadConfig;
import we.rt.plugload.message.MessageService;

public final class ConfirmationManager {
    private final PlugLoadConfig config;
    private final MessageService messages;
    /**
     * Keyed by the string from key(sender); LinkedHashMap keeps insertion order.
     */
    private final Map<String, PendingConfirmation> pendingConfirmations = new LinkedHashMap<>();

    public ConfirmationManager(PlugLoadConfig config, MessageService messages) {
        this.config = config;
        this.messages = messages;
    }

    public void request(CommandSender sender, PluginAction action, RiskAssessment riskAssessment) {
        sweepExpired();
        // Example: a timeout of 30 keeps the action valid for 30 seconds from now.
        Instant expiresAt = Instant.now().plusSeconds(config.confirmTimeoutSeconds());
        // put replaces any action this sender already had pending.
        pendingConfirmations.put(key(sender), new PendingConfirmation(action, expiresAt));

        messages.sendRaw(sender, "");
        messages.sendRaw(sender, "<red><bold>Risky live action pending</bold></red>");
        // Only the plugin name and the reasons pass through safe; the fixed tags around them still
        // render.
        messages.sendRaw(sender, "<gray>Action:</gray> <white>" + action.type().commandName() + "</white> <aqua>" + safe(action.pluginName()) + "</aqua>");
        messages.sendRaw(sender, "<gray>PlugLoad paused this action because:</gray>");
        for (String reason : riskAssessment.reasons()) {
            messages.sendRaw(sender, "<red>!</red> <gray>" + safe(reason) + "</gray>");
        }
        messages.sendRaw(sender, "<yellow>Live plugin management can still be risky depending on the target plugin.</yellow>");
        // The click only works when MiniMessage delivers the line. Under the legacy fallback the
        // tag is stripped and '/pg yes' stays as readable text.
        messages.sendRaw(
            sender,
            "<green><bold>Confirm:</bold></green> "
                + "<click:run_command:'/pg yes'><white><bold>/pg yes</bold></white></click> "
                + "<gray>within <white>" + config.confirmTimeoutSeconds() + " seconds</white></gray>"
        );
        messages.sendRaw(sender, "<dark_gray>Do nothing to cancel automatically.</dark_gray>");
        messages.sendRaw(sender, "");
    }

    public Optional<PluginAction> confirm(CommandSender sender) {
        sweepExpired();
        String key = key(sender);
        // The action is removed before the checks, so an expired action is used up too and a
        // repeated confirm reports that nothing is pending.
        PendingConfirmation pending = pendingConfirmations.remove(key);
        if (pending == null) {
            messages.sendError(sender, "There is no pending PlugLoad action to confirm.");
            return Optional.empty();
        }
        // sweepExpired used an earlier instant, so an entry that expired between the two clock
        // readings is caught here.
        if (pending.expiresAt().isBefore(Instant.now())) {
            messages.sendError(sender, "The pending PlugLoad action expired. Run the command again if you still want to continue.");
            return Optional.empty();
        }
        return Optional.of(pending.action());
    }

    public void clear() {
        // Drops every pending action without telling the senders.
        pendingConfirmations.clear();
    }

    private String key(CommandSender sender) {
        // Players are keyed by UUID, so a name change keeps their pending action. Other senders,
        // such as the console, use a prefixed lowercase name that cannot collide with a UUID
        // string.
        if (sender instanceof Player player) {
            return player.getUniqueId().toString();
        }
        return "sender:" + sender.getName().toLowerCase();
    }

    private void sweepExpired() {
        Instant now = Instant.now();
        // Removing through the entry set deletes the entries from the map itself.
        pendingConfirmations.entrySet().removeIf(entry -> entry.getValue().expiresAt().isBefore(now));
    }

    // Strips angle brackets so user-supplied text cannot inject MiniMessage tags.
    private String safe(String input) {
        if (input == null) {
            return "";
        }
        return input.replace("<", "").replace(">", "");
    }

    private record PendingConfirmation(PluginAction action, Instant expiresAt) {
    }
}
