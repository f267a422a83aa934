/*
 * Pairs an action type with the target plugin name for assessment and confirmation.
 */
package we.rt.plugload.safety;

public record PluginAction(ActionType type, String pluginName) {
}
