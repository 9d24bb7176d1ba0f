package app.flags;

/**
 * Holds four global boolean flags.
 */
public abstract class  SessionState {
    /**
     * Process-wide mutable state, all false at class load; nothing here synchronizes access.
     */
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static boolean flagThree = false;
    public static boolean flagFour = false;
}
