/*
 * Empty marker posted after channel live updates finish or a GMT setting is saved.
 */
package com.pritatec.event;

public class ReloadReplayAdapterEvent {

	public ReloadReplayAdapterEvent() {
	}

}
