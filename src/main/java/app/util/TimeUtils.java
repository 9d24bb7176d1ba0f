package app.util;

public abstract class TimeUtils
{
    //convert from milliseconds to seconds. -1 will remain -1
    public static int secondsFromMillis(int millis)
    {
        if (millis == -1)
        {
            return -1;
        }
        else
        {
            // Integer division truncates, so 1999 gives 1. Other negative values are divided as
            // well.
            return millis / 1000;
        }
    }

}
