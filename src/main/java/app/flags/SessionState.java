package app.flags;

/**
 * Holds the global boolean flags of the running session.
 */
public abstract class  SessionState {
    /**
     * Process-wide mutable state, all false at class load; nothing here synchronizes access.
     */
    public static boolean authenticated = false;
    public static boolean favoritesChanged = false;
    public static boolean loginCompleted = false;
    public static boolean logoutRequested = false;
    public static boolean materialsDirty = false;
    public static boolean messagesChanged = false;
    public static boolean passwordChangeRequested = false;
}
