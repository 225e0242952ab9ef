/*
 * An Android service that owns one ConferenceMediator and exposes it to the app, through
 * LocalBinder for bound in-process clients or through a static instance set when the service is
 * started or bound. StartSession packs session and server settings into a JSON string and starts
 * the conference through the mediator. The other public methods forward to the mediator, returning
 * 0, null or false when it is absent. The handler passed to SetHandler is attached again by
 * StartSession, and destroying the service exits the conference and clears the static instance.
 */
package com.oblerex.conferencecloud.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.oblerex.conferencecloud.data.OPRResult;
import com.oblerex.conferencecloud.data.SessionProperty;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressLint("UseValueOf")
public class ConferenceService extends Service
{
    // Service process objects
	private static ConferenceService mInstance = null;
	private IBinder m_binder = new LocalBinder();
	private Handler m_handler = null;
	
	private ConferenceMediator m_confMediator;
	
    public static boolean isStart()
    {
        return (mInstance != null);
    }
    
    public static ConferenceService getServiceInstance()
    {
    	return mInstance;
    }

	public ConferenceService() 
	{
		super();
		// The mediator is created with the service object and lives as long as it does.
		m_confMediator = new ConferenceMediator();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	mInstance = this;
    	
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // onStartCommand sets mInstance again.
        return START_STICKY;
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Ends any running session before the static reference is cleared.
		m_confMediator.ExitConference(true);
		
		mInstance = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		mInstance = this;
		
		return m_binder;
	}	
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning false means onRebind is not requested for later binds.
		m_binder = null;
		
		return false;
	}
	
	public void SetHandler(Handler handler)
	{
		m_handler = handler;
		if(m_confMediator != null)
			m_confMediator.AttachHandler(m_handler);
	}
	
	public void StartSession(SessionProperty session, OPRResult opr)
	{
		JSONObject obj = new JSONObject();

		obj.put("session_id", session.room.SessionID);
		// A StartMode of 0 makes every joiner the author; otherwise IsModerator decides.
		// Integer.parseInt throws NumberFormatException on non-numeric strings, and StartSession
		// does not catch it.
		if(Integer.parseInt(session.room.StartMode) == 0)
			obj.put("is_author", 1);
		else
			obj.put("is_author", Integer.parseInt(session.IsModerator));
		
		obj.put("author_name", session.room.HostID);
        String strUsrName = session.GuestID + "||" + session.GuestDisplayName;
		
		// shorten the user name to at most 124 bytes
		int orig_len = strUsrName.getBytes().length;
		int len = orig_len;
		while(len > 124)
		{
			strUsrName = strUsrName.substring(0, strUsrName.length()-1);
			len = strUsrName.getBytes().length;
		}
		if(orig_len != len)
			strUsrName += "...";
				
        obj.put("user_name", strUsrName);
		obj.put("password", session.GuestPassword);
		obj.put("main_stream_ip", opr.mgwip);
		obj.put("stream_ip", opr.myStream);
		obj.put("remote_port", Integer.parseInt(session.Port));
		obj.put("local_ip", "");
		obj.put("local_port", 0);
		obj.put("dof_mode", 0);
		
		obj.put("conf_mode", Integer.parseInt(session.room.ConfMode));
		obj.put("vbr_mode", Integer.parseInt(session.room.VBRMode));
		obj.put("hide_self", 0);
		obj.put("record_mode", Integer.parseInt(session.room.AllowRecording));
		obj.put("max_user", Integer.parseInt(session.room.MaxParticipant));
		obj.put("max_speaker", Integer.parseInt(session.room.MaxSpeaker));
		obj.put("max_speed", Integer.parseInt(session.room.MaxSpeed));
		obj.put("main_stream_web_svr", opr.mas.iisip);
		obj.put("main_stream_gateway_addr", opr.mas.gwip);
		obj.put("am_ip", session.AcuManager);
		if(!opr.gwparam.isEmpty())
			obj.put("reserved_param", opr.gwparam);
		else	
			obj.put("reserved_param", session.AcuManager + "*" + session.HostStream + "|");
		
		obj.put("use_multicast", 0);
		obj.put("use_lan_tcp", 0);
		obj.put("retry_times", 3);
		obj.put("rotation_source", 0);
		obj.put("rotatioin_mode", Integer.parseInt(session.room.ConfQuality));
		obj.put("video_max_size", Integer.parseInt(session.room.QualityPower));
		obj.put("video_max_bps", Integer.parseInt(session.room.MaxSpeed));
		obj.put("device_type", 5);
		obj.put("last_user_id", 0);
		obj.put("last_unique", 0);
		obj.put("view_id", 6);
		obj.put("max_video_ability", 4);
		
		obj.put("use_udp", 0);
		obj.put("use_tcp", 1);
		
		String json_str = JSONValue.toJSONString(obj);
		if(m_confMediator != null)
		{
			m_confMediator.AttachHandler(m_handler);
			// StartConference runs only when InitializeConference returns true; the caller is not
			// told otherwise.
			if(m_confMediator.InitializeConference())
				m_confMediator.StartConference(json_str);
		}
	}
	
	public void ExitConference()
	{
		if(m_confMediator != null)
			m_confMediator.ExitConference(true);
	}
	
	public void SendVideo(byte[] buf, int buf_len, int width, int height, int color_space)
	{
		if(m_confMediator != null)
			m_confMediator.SendVideo(buf, buf_len, width, height, color_space);
	}
	
	public int GetVideoCount()
	{
		return m_confMediator != null ? m_confMediator.GetVideoCount() : 0;
	}
	
	public VideoData GetVideoData(int index)
	{
		return m_confMediator != null ? m_confMediator.GetVideoData(index) : null;
	}
	
	public boolean SendCommand(int cmd_id, String json_str)
	{
		return m_confMediator != null ? m_confMediator.SendCommand(cmd_id, json_str): false;
	}
	
	public int GetMyId()
	{
		return m_confMediator != null ? m_confMediator.GetMyId(): 0;
	}

	public class LocalBinder extends Binder 
	{
		/**
		 * Returns the outer service, so bound clients in the same process call it directly.
		 */
		public ConferenceService getService() 
		{
			return ConferenceService.this;
		}	
	}
}
