package app.session;

import android.view.animation.AccelerateDecelerateInterpolator;

public class PingPongInterpolator extends AccelerateDecelerateInterpolator
{
    /**
     * Holds the current interpolator direction. Initially false.
     */
    private boolean reversed = false;

    /**
     * Toggles the interpolator direction.
     */
    public void toggleReverse()
    {
        reversed = !reversed;
    }

    /**
     * Returns the interpolated value, reversed if the direction was toggled.
     *
     * @param input The input value in a range from 0 to 1.
     * @return The interpolated value between 0 and 1.
     */
    @Override
    public float getInterpolation(float input)
    {
        // Stay standard when not reversed.
        if(reversed == false)
            return super.getInterpolation(input);

        // Reverse these values.
        return Math.abs(1.0f - super.getInterpolation(input));
    }
}
