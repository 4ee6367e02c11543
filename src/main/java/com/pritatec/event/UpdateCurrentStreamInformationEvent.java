/*
 * Empty marker class with no data; only its type matters.
 */
package com.pritatec.event;

public class UpdateCurrentStreamInformationEvent
{
    public UpdateCurrentStreamInformationEvent()
    {
    }
}
