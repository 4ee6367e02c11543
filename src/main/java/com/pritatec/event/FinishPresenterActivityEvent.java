/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.pritatec.event;

public class FinishPresenterActivityEvent
{
    public FinishPresenterActivityEvent()
    {
    }
}
