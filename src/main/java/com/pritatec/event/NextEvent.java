/*
 * Empty marker class with no data of its own to carry.
 */
package com.pritatec.event;

public class NextEvent
{
    public NextEvent()
    {
    }
}
