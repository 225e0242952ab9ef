/*
 * Callback receiving a current and a peak volume value.
 */
package com.oblerex.conferencecloud.audio;

public interface AudioVolumeDisplay {
	public void AudioVolumeDisplay(short newvalue, short peakvalue);
}
