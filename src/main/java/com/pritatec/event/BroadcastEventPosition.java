/*
 * Holds one int position, fixed at construction and read back unchanged.
 */
package com.pritatec.event;

public class BroadcastEventPosition
{
    private final int mPosition;

    public BroadcastEventPosition(int pPosition)
    {
        mPosition = pPosition;
    }

    public int getPlayerPosition()
    {
        return mPosition;
    }
}
