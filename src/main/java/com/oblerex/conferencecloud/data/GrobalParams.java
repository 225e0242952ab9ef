/*
 * Holds one shared, mutable set of application settings: server and login fields, a second set for
 * joining, media and protocol flags, audio tuning numbers, course-service URLs and a list of rooms
 * to join. Every field is public and is read or written directly on the object that GetInstance
 * returns.
 */
package com.oblerex.conferencecloud.data;

import java.util.ArrayList;
import java.util.List;

public class GrobalParams 
{
	/**
	 * Stays null until the first GetInstance call creates the object.
	 */
	private static GrobalParams instance = null;
	
	public String  Server = "";
	public int	   Type = 0;
	public String  Company = "";
	public String  User = "";
	public String  Password = "";
	public String  UserID = "";
	
	public boolean bJoin = false;
	public String  JoinServer = "";
	public int	   JoinType = 0;
	public String  JoinCompany = "";
	public String  JoinUser = "";
	
	public String  DisplayName = "";
	public boolean bLowIn3G = true;
	
	public boolean bNeedReload = false;
	
	public boolean bUDP = true;
	public boolean bTCP = true;
	public boolean bAEC = true;
	public boolean bEncode = false;
	public boolean bDecode = false;
	public boolean bFront = true;
	public int     ProtocolType = -1;
	
	public float   fAGCGain = 10.0f;
	public float   fDefAGCGain = 10.0f;
	public int	   nDelay = 500;
	public float   fAECRatio = 10.0f;
	
	public String  LMSType = "";
	public String  GetKeyURL = "";
	public String  GetUserCourseListURL = "";
	public String  GetCourseFolderListURL = "";
	
	public String AMUniqueCode = "";
	
	public String JoinRequest = "";
	
	public String IndividualUser = "";
	
	public List<RoomProperty> JoinRooms = new ArrayList<RoomProperty>();
	
	public static GrobalParams GetInstance() {
		// Only the first call creates the object; later calls return that same one, so a field set
		// by one caller is seen by all.
		if(instance == null)
			instance = new GrobalParams();
		return instance;
    }
}
