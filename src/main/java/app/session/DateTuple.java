package app.session;

/**
 * Keeps the year, month and day of one calendar day and tracks whether the day (1) is selected or not, (2)
 * has appointments or not, and (3) is enabled or not.
 */
public class DateTuple
{
    /**
     * The day's year.
     */
    public final int year;
    /**
     * The day's month, zero-based like Calendar.MONTH.
     */
    public final int month;
    /**
     * The day of the month.
     */
    public final int day;

    /**
     * Whether this day has appointments.
     */
    private boolean hasAppointments;
    /**
     * Whether this day is the selected one.
     */
    private boolean selected;
    /**
     * Whether this day belongs to the shown month.
     */
    private boolean enabled;

    /**
     * The constructor, which marks a newly constructed day as not selected and without appointments. See private
     * fields above for more information.
     *
     * @param enable Whether the day belongs to the shown month.
     */
    public DateTuple(boolean enable, int year, int month, int day)
    {
        // The three date fields are final; only the flags change after construction.
        this.year = year;
        this.month = month;
        this.day = day;
        this.selected = false;
        this.hasAppointments = false;
        // No setter exists for enabled, so it stays as passed to the constructor.
        this.enabled = enable;
    }

    /**
     * A getter for this day's appointments state.
     *
     * @return Whether this day has appointments or not.
     */
    public boolean hasAppointments()
    {
        return hasAppointments;
    }

    /**
     * A getter for this day's selected state.
     *
     * @return Whether this day is selected or not.
     */
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * A getter for this day's enabled state.
     *
     * @return Whether this day belongs to the shown month.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * A setter for this day's appointments state.
     *
     * @param hasAppointments Whether this day has appointments.
     */
    public void setHasAppointments(boolean hasAppointments)
    {
        // Plain fields with no synchronization, so updates are not guaranteed to be seen by other
        // threads.
        this.hasAppointments = hasAppointments;
    }

    /**
     * A setter for this day's selected state.
     *
     * @param selected Whether this day is now selected.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
