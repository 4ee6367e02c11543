/*
 * Empty marker class with no fields and no state to carry.
 */
package com.pritatec.event;

public class SignUpEvent
{
    public SignUpEvent()
    {
    }
}
