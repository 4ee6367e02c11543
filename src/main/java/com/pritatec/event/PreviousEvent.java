/*
 * Empty marker class; it carries no data beyond its type.
 */
package com.pritatec.event;

public class PreviousEvent
{
    public PreviousEvent()
    {
    }
}
