/*
 * When a player joins, operators and holders of the PlugLoad admin permission are told about a
 * newer PlugLoad version found by the update checker. The news comes as a warning line followed by
 * a clickable link, and everyone else gets nothing.
 */
package we.rt.plugload.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.PlugLoadPlugin;
import we.rt.plugload.message.MessageService;
import we.rt.plugload.update.UpdateChecker;

/**
 * Tells an admin who joins about an available PlugLoad update, with a link to it.
 */
public final class AdminJoinListener implements Listener {
    private final JavaPlugin plugin;
    private final UpdateChecker updateChecker;
    private final MessageService messages;

    public AdminJoinListener(JavaPlugin plugin, UpdateChecker updateChecker, MessageService messages) {
        this.plugin = plugin;
        this.updateChecker = updateChecker;
        this.messages = messages;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Either operator status or the admin permission is enough; any other player returns
        // before the checker is asked.
        if (!player.isOp() && !player.hasPermission(PlugLoadPlugin.ADMIN_PERMISSION)) {
            return;
        }
        // This stays empty until the async startup check has stored a version, so an admin who
        // joins before the check finishes is told nothing.
        updateChecker.availableUpdate().ifPresent(update -> {
            messages.sendWarning(player, "PlugLoad " + update.versionNumber() + " is available. This server runs "
                    + plugin.getDescription().getVersion() + ".");
            messages.sendClickableLink(player, "Open " + update.versionName(), update.url());
        });
    }
}
