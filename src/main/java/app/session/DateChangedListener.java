package app.session;

/**
 * Receives the month steps and the selected date of the calendar view.
 */
public interface DateChangedListener
{
    /**
     * Method called when the shown month has changed.
     *
     * @param forward Whether the calendar stepped to the next month rather than the previous one.
     */
    void onMonthChanged(boolean forward);

    /**
     * Method called when the selected date has changed.
     */
    void onDateChanged(int year, int month, int day);
}
