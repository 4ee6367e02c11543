/*
 * Empty marker class; instances differ from each other in nothing.
 */
package com.pritatec.event;

public class StreamStopEvent
{
    public  StreamStopEvent()
    {
    }
}
