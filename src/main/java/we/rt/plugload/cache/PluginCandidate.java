/*
 * Describes a plugin jar on disk by its declared name, file, parsed description, size and
 * modification time.
 */
package we.rt.plugload.cache;

import java.io.File;

import org.bukkit.plugin.PluginDescriptionFile;

public record PluginCandidate(
        String name,
        File file,
        PluginDescriptionFile description,
        long sizeBytes,
        long lastModified
) {
    public String fileName() {
        return file.getName();
    }

    public String fileBaseName() {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps names such as ".jar" whole, and "a.b.jar" becomes "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public double sizeMb() {
        return sizeBytes / 1024.0 / 1024.0;
    }
}
