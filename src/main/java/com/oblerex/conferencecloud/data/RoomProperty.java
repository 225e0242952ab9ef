/*
 * Holds one room's settings, all as strings, plus a list of group names. InitRoom resets every
 * string to a fixed default and clears Groups while keeping the same list object. The limit, mode
 * and call-out fields that RoomProperty shares with UserProperty get the same defaults here as
 * UserProperty.InitUser gives them.
 */
package com.oblerex.conferencecloud.data;

import java.util.ArrayList;
import java.util.List;

public class RoomProperty 
{
	/**
	 * Each string field stays null until InitRoom runs; only Groups is created along with the
	 * object.
	 */
	public String SessionID;
	public String SessionType;
	public String HostID;
	public String HostAccount;
	public String CreatedDate;
	public String Title;
	public String Description;
	public String Email;
	public String QualityPower;
	public String ClearToc;
	public String AllowRecording;
	
	public String Active;
	
	// room/user settings
	public String ConfMode;
	public String AuthType;
	public String AccessCode;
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
	
	public List<String> Groups = new ArrayList<String>();
	
	public String LMSType;
	
	public void InitRoom()
	{
		SessionID = "";
		SessionType = "acuconference-av";
		HostID = "";
		HostAccount = "";
		CreatedDate = "";
		Title = "";
		Description = "";
		Email = "";
		QualityPower = "0";
		ClearToc = "1";
		AllowRecording = "0";
		
		Active = "0";
		
		ConfMode = "0";
		AuthType = "0";
		AccessCode = "";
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
		
		LMSType = "";	
		
		Groups.clear();
	}
	
}
