/*
 * Empty marker class with no data; only its type carries meaning.
 */
package com.pritatec.event;

public class SeekAdvanceEvent
{
    public  SeekAdvanceEvent()
    {
    }
}
