/*
 * Formats and sends chat messages written in MiniMessage-style tags. sendRaw first tries to
 * deliver them through Adventure's MiniMessage, which it looks up by reflection on every call.
 * When that fails, it converts the tags to legacy '&' colour codes through toLegacy and sends
 * plain text. The send helpers add the prefix cached from the config, so reload must run after the
 * config changes before a new prefix shows. Gradients are drawn one character at a time as hex
 * colour codes, and any tag the converter does not know is removed.
 */
package we.rt.plugload.message;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.config.PlugLoadConfig;

public final class MessageService {
    /**
     * Matches any angle-bracket tag and is used to drop tags left over after the known ones are
     * converted; literal text in angle brackets is removed as well.
     */
    private static final Pattern MINI_TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Case-insensitive and DOTALL, so gradient text may span lines. The lazy body lets two
     * gradients in one message match separately. Only six-digit hex endpoints match.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile(
        "(?i)<gradient:#([0-9a-f]{6}):#([0-9a-f]{6})>(.*?)</gradient>",
        Pattern.DOTALL
    );

    private final JavaPlugin plugin;
    private final PlugLoadConfig config;
    private String prefix;

    public MessageService(JavaPlugin plugin, PlugLoadConfig config) {
        this.plugin = plugin;
        this.config = config;
        // Sets the prefix before any send can run.
        reload();
    }

    public void reload() {
        this.prefix = config.prefix();
    }

    public void send(CommandSender sender, String message) {
        // A single space separates prefix and message, so an empty prefix leaves a leading space.
        sendRaw(sender, prefix + " " + message);
    }

    public void sendRaw(CommandSender sender, String message) {
        // Legacy conversion is reached only when MiniMessage delivery returns false.
        if (trySendMiniMessage(sender, message)) {
            return;
        }
        sender.sendMessage(toLegacy(message));
    }

    public void sendSuccess(CommandSender sender, String message) {
        // The message sits inside the colour tags, so any tags it contains are parsed as well.
        send(sender, "<green>" + message + "</green>");
    }

    public void sendWarning(CommandSender sender, String message) {
        send(sender, "<yellow>" + message + "</yellow>");
    }

    public void sendError(CommandSender sender, String message) {
        send(sender, "<red>" + message + "</red>");
    }

    public void sendClickableLink(CommandSender sender, String label, String url) {
        // The url goes inside a single-quoted click argument. In the legacy fallback the click
        // tags are stripped, which leaves the label and the url as coloured text.
        String raw = prefix + " <click:open_url:'" + url + "'><underlined><aqua>" + label
            + "</aqua></underlined></click> <dark_gray>-</dark_gray> <gray>" + url + "</gray>";
        sendRaw(sender, raw);
    }

    public String plain(String message) {
        // Conversion first turns tags into colour codes, and stripColor then removes those codes,
        // leaving bare text.
        return ChatColor.stripColor(toLegacy(message));
    }

    // Uses Adventure's MiniMessage via reflection when the server provides it; otherwise falls back to legacy codes.
    private boolean trySendMiniMessage(CommandSender sender, String message) {
        try {
            Class<?> miniMessageClass = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            // The static miniMessage() accessor returns the shared instance, so invoke takes null
            // as its receiver.
            Object miniMessage = miniMessageClass.getMethod("miniMessage").invoke(null);
            Object component = miniMessageClass.getMethod("deserialize", String.class).invoke(miniMessage, message);
            // Looked up on the sender's runtime class. A sender without a Component overload
            // throws NoSuchMethodException, which ends in the silent catch branch.
            Method sendMessage = sender.getClass().getMethod("sendMessage", componentClass);
            sendMessage.invoke(sender, component);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        } catch (Throwable throwable) {
            // Any other failure is logged only at fine level and still falls back to legacy codes.
            plugin.getLogger().fine("MiniMessage delivery failed: " + throwable.getMessage());
            return false;
        }
    }

    private String toLegacy(String input) {
        // Gradients are handled first because they need the inner bold tag and text before the
        // generic tag passes remove them.
        String output = renderLegacyGradients(input);
        // A closer of '&r' resets all formatting, so text after a closing green tag returns to the
        // default colour rather than to an enclosing colour. The gray, dark_gray and white closers
        // add nothing, so their colour carries on.
        output = replaceTag(output, "bold", "&l", "&r");
        output = replaceTag(output, "underlined", "&n", "&r");
        output = replaceTag(output, "dark_gray", "&8", "");
        output = replaceTag(output, "gray", "&7", "");
        output = replaceTag(output, "white", "&f", "");
        output = replaceTag(output, "green", "&a", "&r");
        output = replaceTag(output, "yellow", "&e", "&r");
        output = replaceTag(output, "red", "&c", "&r");
        output = replaceTag(output, "aqua", "&b", "&r");
        output = replaceTag(output, "gold", "&6", "&r");
        output = replaceTag(output, "blue", "&9", "&r");
        output = replaceTag(output, "dark_aqua", "&3", "&r");
        // Click tags have no legacy form; removing them keeps their action text from showing.
        output = output.replaceAll("(?i)<click:[^>]+>", "");
        output = output.replaceAll("(?i)</click>", "");
        output = MINI_TAG_PATTERN.matcher(output).replaceAll("");
        // Turns every '&' code, including the '&x' hex runs, into section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', output);
    }

    private String renderLegacyGradients(String input) {
        Matcher matcher = GRADIENT_PATTERN.matcher(input);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String rendered = renderLegacyGradient(
                matcher.group(1),
                matcher.group(2),
                matcher.group(3)
            );
            // quoteReplacement stops a '$' or '\' in message text from being read as a group
            // reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(rendered));
        }
        matcher.appendTail(buffer);
        String output = buffer.toString();
        // Gradient tags that stayed unmatched, such as those with three-digit hex, fall back to
        // plain light purple followed by a reset.
        output = output.replaceAll("(?i)<gradient:[^>]+>", "&d");
        output = output.replaceAll("(?i)</gradient>", "&r");
        return output;
    }

    private String renderLegacyGradient(String startHex, String endHex, String rawContent) {
        // Bold is only detected, not positioned: one bold tag anywhere inside makes every
        // character bold.
        boolean bold = Pattern.compile("(?i)<bold>").matcher(rawContent).find();
        String content = MINI_TAG_PATTERN.matcher(rawContent).replaceAll("");
        // A gradient that contains only tags renders to nothing.
        if (content.isEmpty()) {
            return "";
        }

        int startRed = Integer.parseInt(startHex.substring(0, 2), 16);
        int startGreen = Integer.parseInt(startHex.substring(2, 4), 16);
        int startBlue = Integer.parseInt(startHex.substring(4, 6), 16);
        int endRed = Integer.parseInt(endHex.substring(0, 2), 16);
        int endGreen = Integer.parseInt(endHex.substring(2, 4), 16);
        int endBlue = Integer.parseInt(endHex.substring(4, 6), 16);

        StringBuilder builder = new StringBuilder();
        // Dividing by the last index puts the final character exactly on the end colour. Math.max
        // stops a one-character body from dividing by zero, so that character gets the start
        // colour. Example: 'abc' from #000000 to #FF0000 gives ratios 0, 0.5 and 1, and red values
        // 0, 128 and 255.
        int lastIndex = Math.max(1, content.length() - 1);
        for (int index = 0; index < content.length(); index++) {
            double ratio = (double) index / lastIndex;
            int red = interpolate(startRed, endRed, ratio);
            int green = interpolate(startGreen, endGreen, ratio);
            int blue = interpolate(startBlue, endBlue, ratio);
            builder.append(legacyHex(red, green, blue));
            // '&l' follows each colour code because a legacy colour code clears any earlier
            // formatting.
            if (bold) {
                builder.append("&l");
            }
            builder.append(content.charAt(index));
        }
        // The trailing reset stops the last colour from leaking into the text after the gradient.
        builder.append("&r");
        return builder.toString();
    }

    private int interpolate(int start, int end, double ratio) {
        // Math.round keeps midpoints from being truncated; 0 to 255 at ratio 0.5 gives 127.5,
        // which rounds to 128.
        return (int) Math.round(start + (end - start) * ratio);
    }

    // Builds the "&x&R&R&G&G&B&B" hex colour form understood by translateAlternateColorCodes.
    private String legacyHex(int red, int green, int blue) {
        // Example: (255, 128, 0) gives 'FF8000' and then '&x&F&F&8&0&0&0'.
        String hex = String.format("%02X%02X%02X", red, green, blue);
        StringBuilder builder = new StringBuilder("&x");
        for (char character : hex.toCharArray()) {
            builder.append('&').append(character);
        }
        return builder.toString();
    }

    private String replaceTag(String input, String tag, String open, String close) {
        // Opening and closing tags are replaced independently, so an unmatched tag is still
        // converted; Pattern.quote keeps the tag name literal.
        String output = input.replaceAll("(?i)<" + Pattern.quote(tag) + ">", open);
        output = output.replaceAll("(?i)</" + Pattern.quote(tag) + ">", close);
        return output;
    }

    public String normalizeInput(String input) {
        // Null becomes empty. Locale.ROOT keeps lowercasing independent of the server's default
        // locale, for example the Turkish dotless i.
        return input == null ? "" : input.toLowerCase(Locale.ROOT);
    }
}
