/*
 * Holds a user's conference limits, modes and call-out settings as strings, plus group names;
 * InitUser sets fixed defaults.
 */
package com.oblerex.conferencecloud.data;

import java.util.ArrayList;
import java.util.List;

public class UserProperty  
{
	// room/user settings
	public String MaxParticipant;
	public String MaxSpeaker;
	public String MaxSpeed;
	public String StartMode;
	public String ConfQuality;
	public String AVMode;
	public String VBRMode;
	public String Monitor;
	
	// call-out
	public String CallOut;
	public String CallYou;
	public String CallMe;
	
	/**
	 * Created along with the object, so InitUser can clear it; the string fields stay null until
	 * InitUser runs.
	 */
	public List<String> Groups = new ArrayList<String>();
	
	public void InitUser()
	{
		MaxParticipant = "2";
		MaxSpeaker = "2";
		MaxSpeed = "128";
		StartMode = "1";
		ConfQuality = "0";
		AVMode = "0";
		VBRMode = "2";
		Monitor = "0";
		
		CallOut = "0";
		CallYou = "0";
		CallMe = "0";
		
		Groups.clear();
	}
	
}
