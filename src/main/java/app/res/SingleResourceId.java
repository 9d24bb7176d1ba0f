package app.res;

/**
 * A single resource id.
 */

public abstract class SingleResourceId {
    // all the resource ids
    static final public int resIdOnly=2131820833;
}
