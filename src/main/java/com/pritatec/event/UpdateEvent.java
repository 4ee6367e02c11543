/*
 * Empty marker class; it carries nothing beyond its type.
 */
package com.pritatec.event;

public class UpdateEvent
{
    public UpdateEvent()
    {
    }
}
