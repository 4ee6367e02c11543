/*
 * Empty marker class; it holds no fields and no state at all.
 */
package com.pritatec.event;

public class NextStepSignInEvent
{
    public NextStepSignInEvent()
    {
    }
}
