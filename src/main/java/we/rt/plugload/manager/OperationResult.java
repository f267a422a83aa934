package we.rt.plugload.manager;

/**
 * Outcome of a plugin action, with the message shown to the sender.
 */
public record OperationResult(boolean success, String message) {
    public static OperationResult success(String message) {
        return new OperationResult(true, message);
    }

    /**
     * Only the flag differs from success(); the message is kept as given.
     */
    public static OperationResult failure(String message) {
        return new OperationResult(false, message);
    }
}
