/*
 * Holds one long position set at construction; the class offers no way to change it.
 */
package com.pritatec.event;

public class BroadcastStreamPositionEvent
{
    private long mPosition;

    public BroadcastStreamPositionEvent(long pPosition)
    {
        mPosition = pPosition;
    }

    public long getPosition()
    {
        return mPosition;
    }
}
