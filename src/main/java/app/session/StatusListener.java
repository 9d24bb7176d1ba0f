package app.session;

/**
 * Receives the updating state and progress counts of resource updates.
 */
public interface StatusListener
{
    /**
     * Method called when resource update status has changed.
     *
     * @param updating Whether an update is running at the moment.
     */
    void onToggled(boolean updating);

    /**
     * Method called to forward an update's progress.
     */
    void onProgress(int afterLastResourceStart, int afterLastResource, int totalResources);
}
