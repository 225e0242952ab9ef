/*
 * Holds one session's host and guest details, connection fields, flags kept as strings, and a
 * linked RoomProperty.
 */
package com.oblerex.conferencecloud.data;

public class SessionProperty 
{
	public String HostDisplayName;
	public String HostCompany;
	public String GuestID;
	public String GuestAccount;
	public String GuestCompany;
	public String GuestDisplayName;
	public String GuestPassword;

	public int     AMVersion;
	public String  AcuManager;
	public String  Port;
	public String  HostStream;
	public String  GuestStream;
	
	public String  IsModerator;
	public String  IsStandalone;
	
	public String  HasContent;
	
	public String  BasePath;
	public String  HDMode;
	public String  AutoAccept;
	
	/**
	 * InitSession leaves this untouched, so it keeps its earlier value, which is null on a new
	 * object.
	 */
	public RoomProperty room;
	
	public void InitSession()
	{
		HostDisplayName = "";
		HostCompany = "";
		GuestID = "";
		GuestAccount = "";
		GuestCompany = "";
		GuestDisplayName = "";
		GuestPassword = "";

		AcuManager = "";
		Port = "7350";
		HostStream = "";
		GuestStream = "";
		
		IsModerator = "0";
		IsStandalone = "1";
		
		HasContent = "0";
		
		BasePath = "";
		HDMode = "0";
		AutoAccept = "0";
		
		// AMVersion is an int, so before this call it is 0, not null like the string fields.
		AMVersion = 7;
	}
}
