/*
 * Empty marker class; its type is the whole of its content.
 */
package com.pritatec.event;

public class SeekRewindEvent
{
    public SeekRewindEvent()
    {
    }
}
