/*
 * Empty marker class with no fields; its type alone matters.
 */
package com.pritatec.event;

public class PlayPauseEvent
{
    public PlayPauseEvent()
    {
    }
}
