package we.rt.plugload.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import we.rt.plugload.config.PlugLoadConfig;

/**
 * Appends failures with their stack traces to the error log file named by logs.error-log-file, relative to the
 * plugin's data folder, and warns on the console.
 */
public final class ErrorLogger {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JavaPlugin plugin;
    private final PlugLoadConfig config;
    private File logFile;

    public ErrorLogger(JavaPlugin plugin, PlugLoadConfig config) {
        this.plugin = plugin;
        this.config = config;
        reload();
    }

    /**
     * Must run after PlugLoadConfig.reload(), so a changed file name is taken up.
     */
    public void reload() {
        // The name is relative to the data folder and is read only here, so a changed config takes
        // effect on the next reload().
        this.logFile = new File(plugin.getDataFolder(), config.errorLogFile());
    }

    /**
     * Synchronized because the update check logs from an async thread.
     */
    public synchronized void log(String message, Throwable throwable) {
        plugin.getLogger().warning(message + " Details were written to " + logFile.getPath() + ".");
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String entry = "[" + LocalDateTime.now().format(TIMESTAMP) + "] " + message + System.lineSeparator() + trace;
        try {
            // Missing parent folders are made on every write, so a name like other/failures.log
            // needs no setup. getAbsoluteFile keeps getParentFile from giving null.
            Files.createDirectories(logFile.getAbsoluteFile().getParentFile().toPath());
            // CREATE with APPEND adds to an existing file and never truncates it.
            Files.writeString(logFile.toPath(), entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // A failed write is only reported on the console; the caller is never told.
            plugin.getLogger().log(Level.SEVERE, "Could not write to the error log " + logFile.getPath() + ".", exception);
        }
    }
}
