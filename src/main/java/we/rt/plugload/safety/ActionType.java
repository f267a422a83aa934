/*
 * Lists the three live plugin operations, each with the lowercase word shown in confirmation
 * prompts.
 */
package we.rt.plugload.safety;

public enum ActionType {
    LOAD("load"),
    UNLOAD("unload"),
    RELOAD("reload");

    private final String commandName;

    ActionType(String commandName) {
        this.commandName = commandName;
    }

    public String commandName() {
        return commandName;
    }
}
