/*
 * Empty marker class; it holds no fields and no state.
 */
package com.pritatec.event;

public class ReplayDateChangeEvent
{
    public ReplayDateChangeEvent()
    {
    }
}
