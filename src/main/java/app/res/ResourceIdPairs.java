package app.res;

/**
 * Two resource ids.
 */

public abstract class ResourceIdPairs {
    // all the resource ids
    static final public int resIdFirst=2131099695;
    /**
     * Static final literals are inlined into callers, so changing them requires recompiling those
     * callers.
     */
    static final public int resIdSecond=2131099696;
}
