/*
 * Tracks a cyclic slot counter that marks where ads fall among pages. Positions run from 0 to the
 * interval and then wrap, and the slot equal to the interval is the ad slot. A non-positive
 * interval disables all of it and yields -1.
 */
package com.ralnotor.troposphere.layer;

class AdPositioner
{
    private int mAdInterval;

    AdPositioner(int adInterval)
    {
        mAdInterval = adInterval;
    }

    int getInitialPosition()
    {
        // Starts mid-cycle, for example interval 5 gives ceil(2.5) = 3.
        if (mAdInterval > 0)
            return (int)Math.ceil(mAdInterval / 2.0);
        return -1;
    }

    int getNextPosition(int position)
    {
        if (mAdInterval <= 0)
            return -1;
        position += 1;
        if (position > mAdInterval)
            position = 0;
        return position;
    }

    int getPrevPosition(int position)
    {
        if (mAdInterval <= 0)
            return -1;
        if (position == 0)
            position = mAdInterval;
        else
            position -= 1;
        return position;
    }

    boolean isAdPosition(int position)
    {
        return position == mAdInterval && mAdInterval > 0;
    }
}
