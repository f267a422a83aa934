/*
 * Immutable record holding three strings for an update: version number, version name and URL.
 */
package we.rt.plugload.update;

public record UpdateInfo(String versionNumber, String versionName, String url) {
}
