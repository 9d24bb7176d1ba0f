package app.util;

/**
 * The type under which SingletonHolder hands out its one instance.
 */
public interface Singleton {
}
