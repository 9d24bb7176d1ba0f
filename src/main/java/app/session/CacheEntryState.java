package app.session;

/**
 * Keeps three numerical values of a cache entry and tracks whether the entry is (1) loaded or not, (2)
 * updating or not, and (3) enabled or not.
 */
public class CacheEntryState
{
    /**
     * The cache entry's first numerical value.
     */
    public final int firstValue;
    /**
     * The cache entry's second numerical value.
     */
    public final int secondValue;
    /**
     * The cache entry's third numerical value.
     */
    public final int thirdValue;

    /**
     * Whether this cache entry is currently being updated.
     */
    private boolean updating;
    /**
     * Whether this cache entry has been loaded from the local storage (if any) yet.
     */
    private boolean loaded;
    /**
     * Whether this cache entry is selected for updates.
     */
    private boolean enabled;

    /**
     * The constructor, which marks a newly constructed cache entries as not loaded and not updating. See private
     * fields above for more information.
     *
     * @param enable Whether the cached object should be selected for updates at the beginning.
     */
    public CacheEntryState(boolean enable, int first_Id, int second_Id, int third_Id)
    {
        // The three ids are final; only the flags change after construction.
        this.firstValue = first_Id;
        this.secondValue = second_Id;
        this.thirdValue = third_Id;
        this.loaded = false;
        this.updating = false;
        // No setter exists for enabled, so it stays as passed to the constructor.
        this.enabled = enable;
    }

    /**
     * A getter for this cache entry's updating state.
     *
     * @return Whether this cache entry is updating at the moment or not.
     */
    public boolean isUpdating()
    {
        return updating;
    }

    /**
     * A getter for this cache entry's loaded state.
     *
     * @return Whether this cache entry was loaded from the local storage or not.
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * A getter for this cache entry's enabled state.
     *
     * @return Whether this cache entry is selected for updates.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * A setter for this cache entry's updating state.
     *
     * @param becomingSo Whether this cache entry should now be in updating state.
     */
    public void setUpdating(boolean becomingSo)
    {
        // Plain fields with no synchronization, so updates are not guaranteed to be seen by other
        // threads.
        updating = becomingSo;
    }

    /**
     * A setter for this cache entry's loaded state.
     *
     * @param becomingSo Whether this cache entry should now be in loaded state.
     */
    public void setLoaded(boolean becomingSo)
    {
        loaded = becomingSo;
    }
}
