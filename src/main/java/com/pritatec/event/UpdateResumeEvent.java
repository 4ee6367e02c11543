/*
 * Empty marker class with no fields; its type alone carries meaning.
 */
package com.pritatec.event;

public class UpdateResumeEvent {
	public UpdateResumeEvent() {
	}
}
