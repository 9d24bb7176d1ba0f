/*
 * Holds one eagerly created instance returned by getInstance; the private constructor stops any
 * other instance being made.
 */
package app.util;

public class SingletonHolder implements Singleton
{

    private static final SingletonHolder INSTANCE = new SingletonHolder();

    public static Singleton getInstance() {
        return INSTANCE;
    }

  private SingletonHolder() {};
}
