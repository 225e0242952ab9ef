/*
 * Drives the client-side steps for entering a conference room and reports each step in a connect
 * dialog. Start takes the parent activity and session and asks for a display name if none is
 * stored. DoStart then sends a start or join request through StartSessionTask. Its completion
 * message leads to DoOPR and OPRTask, and that task's completion leads to StartSession, which
 * builds a JSON setup string and hands it to the shared static ConferenceMediator. Task and
 * mediator outcomes arrive as Message codes on one Handler, which calls the matching method, so
 * the chain only advances through that handler. Start must run first, because the later steps read
 * the m_parent and m_session it sets.
 */
package com.oblerex.conferencecloud.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblerex.conferencecloud.ConnectDlg;
import com.oblerex.conferencecloud.HomeActivity;
import com.oblerex.conferencecloud.MainActivity;
import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.OPRResult;
import com.oblerex.conferencecloud.data.SessionProperty;
import com.oblerex.conferencecloud.service.CodecProperties;
import com.oblerex.conferencecloud.service.ConferenceMediator;
import com.oblerex.conferencecloud.task.OPRTask;
import com.oblerex.conferencecloud.task.StartSessionTask;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class ConferenceSession
{
	/**
	 * Room and guest details for the current attempt; set by Start and read by every request
	 * builder below.
	 */
	private SessionProperty		m_session = null;
	/**
	 * Created on the first DoStart and reused afterwards, so status lines and errors from every
	 * step land in the same dialog.
	 */
	private ConnectDlg			mConnDlg = null;
	private Activity			m_parent = null;
	/**
	 * Inflated dialog content, also used as the anchor view passed to showAtLocation.
	 */
	private View				m_content = null;
	private StartSessionTask    m_startSession = null;
	/**
	 * Kept after OPRComplete because Connecting later reads m_opr.m_result.mgwip when the mediator
	 * reports a connection attempt.
	 */
	private OPRTask 			m_opr = null;
	/**
	 * Screen size is measured once, on the first DoStart, and reused to stretch the dialog on
	 * later attempts.
	 */
	private int                 screenHeight;
	private int                 screenWidth;
	private boolean             m_bGuest = true;
	private String				m_DisplayName;
	private GrobalParams		m_Params = null;

    public ConferenceSession()
    {
        m_Params = GrobalParams.GetInstance();
    }

    /**
     * Shows a name prompt. OK continues the start chain only when the text is non-empty, and
     * Cancel just closes the prompt, so no request is sent.
     */
    public void GetDisplayName()
    {
        final Dialog dialog = new Dialog(m_parent, R.style.AppThemeDialog);
        dialog.setContentView(R.layout.dlg_displayname);
        dialog.setTitle(m_parent.getString(R.string.displayname_title));
        final TextView error 	= (TextView)dialog.findViewById(R.id.textDisplayNameDlgError);
        final EditText name 	= (EditText)dialog.findViewById(R.id.editDisplayNameDlg);
        final Button btnOk		= (Button)dialog.findViewById(R.id.btnDisplayNameDlgok);
        final Button btnCancel		= (Button)dialog.findViewById(R.id.btnDisplayNameDlgcancel);
        error.setText("");

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is assigned before the check, so even a rejected empty entry
                // overwrites m_DisplayName. A name made only of spaces is not empty and passes.
                m_DisplayName = name.getText().toString();
                if (!m_DisplayName.isEmpty()){
                    dialog.dismiss();
                    SaveDisplayName();
                    DoStart();
                }
                else{
                    // On empty input the dialog stays open and only the error line changes, so the
                    // user can retry.
                    error.setText(m_parent.getString(R.string.error_displayname));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Stores the name in three places: the global params, the "displayname" preference and the
     * current session. It needs m_parent and m_session, so it only works after Start.
     */
    public void SaveDisplayName()
    {
        m_Params.DisplayName = m_DisplayName;
        // apply() writes to disk in the background, but the in-memory
        // value is updated at once.
        SharedPreferences config = m_parent.getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        editor.putString("displayname", m_Params.DisplayName);
        editor.apply();

        // This is the only place shown that copies the name into the session. When Start finds a
        // stored name, GuestDisplayName keeps whatever value the caller gave it, and StartSession
        // later puts that value into user_name.
        m_session.GuestDisplayName = m_Params.DisplayName;
    }
    public void Start(Activity parent, SessionProperty session, boolean bGuest)
    {
        m_parent = parent;
        m_session = session;
        m_bGuest = bGuest;

        // A stored non-empty name skips the prompt, so the user is asked only until a name has
        // been saved once.
        if (m_Params.DisplayName.isEmpty()){
            GetDisplayName();
        }
        else{
            DoStart();
        }
    }

	public void DoStart()
	{
		// On the first call the dialog is built and the screen measured. Later calls reuse the
		// dialog and clear its old status lines.
		if (mConnDlg == null)
		{
			m_content = m_parent.getLayoutInflater().inflate(R.layout.dlg_connect, null);
			mConnDlg = new ConnectDlg(m_content);
			
			Display display = m_parent.getWindowManager().getDefaultDisplay();
		    screenHeight = display.getHeight();
		    screenWidth = display.getWidth();
		}
		else
		{
			mConnDlg.ClearStatus();
		}

		mConnDlg.showAtLocation(m_content, Gravity.CENTER, 0, 0);
		// Resizes the popup to the full measured screen after showing it at the centre.
		mConnDlg.update(0, 0, screenWidth, screenHeight);
		
		// A new task is created on every call, and it reports back through the shared handler,
		// which dispatches code 6 to StartComplete.
		m_startSession = new StartSessionTask();
		m_startSession.SetHandler(handler);
		m_startSession.SetContext(m_parent);
		m_startSession.session = m_session;

		Hashtable<String, String> params = new Hashtable<String, String>();
		// bJoin selects both the request type and the target server: join_conf goes to JoinServer,
		// start_conf to Server. DoOPR makes the same server choice.
		if (m_Params.bJoin) {
			params.put("functionid", "join_conf");
			params.put("hostid", m_session.room.HostID);
			params.put("modulename", m_session.room.SessionID);
			params.put("moduletype", m_session.room.SessionType);
			// AuthType "1" adds only the access code and "2" adds the guest company, account and
			// password. Any other value sends the join request with no credentials.
			if(m_session.room.AuthType.compareToIgnoreCase("1") == 0)
			{
				params.put("accesscode", LoginEncryption.LoginEncrypt(m_session.room.AccessCode));
			}
			else if(m_session.room.AuthType.compareToIgnoreCase("2") == 0)
			{
				params.put("clientgroup", m_session.GuestCompany);
				params.put("clientuser", m_session.GuestAccount);
				// The password goes through LoginEncryption.LoginEncrypt and the result is then
				// URL-encoded.
				params.put("clientpassword", URLEncoder.encode(LoginEncryption.LoginEncrypt(m_session.GuestPassword)));

			}
		}
		else {
			params.put("functionid", "start_conf");
			params.put("userid", m_Params.UserID);
			params.put("modulename", m_session.room.SessionID);
			params.put("moduletype", m_session.room.SessionType);

		}
		String req_str = Tools.paramsToString(params);
		if (m_Params.bJoin) {
			m_startSession.execute(m_Params.JoinServer, req_str);
		}
		else
		{
			m_startSession.execute(m_Params.Server, req_str);
		}
	}

	public void StartComplete()
	{
		// Runs from the handler after code 6. Success moves on to DoOPR, while failure shows the
		// task's error and ends the chain there.
		if (m_startSession.GetResult())
		{
			DoOPR();
		}
		else
			mConnDlg.SetErrorMsg(m_startSession.GetError());
	}
	
	public void DoOPR()
	{
		mConnDlg.AddStatus(m_parent.getString(R.string.prepare_opr));
		
		m_opr = new OPRTask();
		m_opr.SetHandler(handler);
		m_opr.SetContext(m_parent);
		
		// Uses the same server choice as DoStart, so a join talks to JoinServer for both requests.
		if (m_Params.bJoin)
		{
			m_opr.execute(m_Params.JoinServer, m_session.room.HostID, m_session.room.SessionID);
		}
		else {
			m_opr.execute(m_Params.Server, m_session.room.HostID, m_session.room.SessionID);
		}
	}
	
	public void OPRComplete()
	{
		// Runs after code 40. On success the task's m_result is handed to StartSession, and on
		// failure the chain stops with the task's error.
		if (m_opr.GetResult())
		{
			mConnDlg.AddStatus(m_parent.getString(R.string.connect_server_opr));
			StartSession(m_session, m_opr.m_result);
		}
		else
			mConnDlg.SetErrorMsg(m_opr.GetError());
	}
	
	/**
	 * Called for code 60 with arg1 as the protocol and arg2 as the port. For example, protocol 1
	 * and port 443 produce connect_control1 + mgwip + ":443 TCP" + connect_control2, and any
	 * protocol other than 1 gives "UDP".
	 */
	public void Connecting(int protocol, int port)
	{
		String type = "UDP";
		
		if (protocol == 1)
			type = "TCP";
		
		String msg = m_parent.getString(R.string.connect_control1);
		msg += m_opr.m_result.mgwip;
		msg += ":";
		msg += Integer.toString(port);
		msg += " ";
		msg += type;
		msg += m_parent.getString(R.string.connect_control2);
		
		mConnDlg.AddStatus(msg); 
	}
	
	public void ConnectingStatus(int result)
	{
		String msg = "Succeed.";
		
		// Only a result of 0 counts as failure, so any other value, negative included, is reported
		// as "Succeed.".
		if (result == 0)
			msg = "Failed.";
		
		mConnDlg.AddStatus(msg);
	}
	
	public void ConnectFailed()
	{
		mConnDlg.SetErrorMsg(m_parent.getString(R.string.connect_failed1));
	}
	
	/**
	 * Code 63 ends the chain: the dialog closes and MainActivity opens with request code 1, which
	 * arrives back in the parent's activity result.
	 */
	public void ConnectSucceed()
	{
		mConnDlg.dismiss();
		
		Intent intent = new Intent(m_parent, MainActivity.class);
		m_parent.startActivityForResult(intent, CONF_SESSION_START);
	}

	public void StartSession(SessionProperty session, OPRResult opr)
	{
		// m_confMediator is static, so every ConferenceSession shares one mediator, and the
		// handler attached here receives its events.
		m_confMediator.AttachHandler(handler);
		m_confMediator.SetAutoAcceptInvitation(session.AutoAccept.equalsIgnoreCase("1"));
		
		JSONObject obj = new JSONObject();

		obj.put("session_id", session.room.SessionID);
		// StartMode "0" always makes the user the author. Otherwise IsModerator is used, and a
		// non-numeric value in either field throws NumberFormatException out of this method.
		if(Integer.parseInt(session.room.StartMode) == 0)
		{
			obj.put("is_author", 1);
		}
		else
		{
			obj.put("is_author", Integer.parseInt(session.IsModerator));
		}
        obj.put("author_name", session.room.HostID);
        
		// Trim the user name to at most 124 bytes, marking a cut with "..."
		String strUsrName = session.GuestID + "||" + session.GuestDisplayName;
    	// Lengths are counted in bytes of the platform default charset, so a multi-byte character
    	// can remove several bytes per pass. Example: an ASCII 130-byte string loses 6 characters
    	// to reach 124 bytes, then gets "...", giving 127 bytes.
    	int orig_len = strUsrName.getBytes().length;
    	int len = orig_len;
        while (len > 124)
        {
            strUsrName = strUsrName.substring(0, strUsrName.length() - 1);
            len = strUsrName.getBytes().length;
        }

    	if (orig_len != len)
    		strUsrName += "...";

        obj.put("user_name", strUsrName);
        obj.put("password", session.GuestPassword);

        obj.put("main_stream_ip", opr.mgwip);
        
        // The fallback is written back into opr itself, so later readers of myStream see mgwip as
        // well.
        if (opr.myStream.isEmpty())
        	opr.myStream = opr.mgwip;
        		
        obj.put("stream_ip", opr.myStream);
        obj.put("remote_port", Integer.parseInt(session.Port));
        obj.put("local_ip", "");
        obj.put("local_port", 0);
        obj.put("dof_mode", 1);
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
        
        // A non-empty gwparam from the OPR step is used as is. Otherwise the value is assembled,
        // e.g. AcuManager "a" and HostStream "b" give "a*b|".
        if (!opr.gwparam.isEmpty())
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
        
        obj.put("device_type", 7);
        obj.put("last_user_id", 0);
        obj.put("last_unique", 0);
        obj.put("view_id", 6);
        
        obj.put("max_video_ability", 4);
        if (GrobalParams.GetInstance().bUDP)
        	obj.put("use_udp", 1);
        else
        	obj.put("use_udp", 0);
        obj.put("use_tcp", 1);
        
        obj.put("am_version", session.AMVersion);
        
        String json_str = JSONValue.toJSONString(obj);
            
        // If initialisation returns false, nothing further happens and no failure code is posted,
        // so the dialog keeps its last status.
        if (m_confMediator != null && m_confMediator.InitializeConference()) {
            SharedPreferences config = m_parent.getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
            // Both flags default to false when the preference was never written.
            com.oblerex.conferencecloud.service.VideoConfig.EnableEncoding(config.getBoolean("encode", false));
            com.oblerex.conferencecloud.service.VideoConfig.EnableDecoding(config.getBoolean("decode", false));

            m_confMediator.setCompanyVideoQuality(session.room.QualityPower);
            m_confMediator.setRoomVideoQuality(session.room.ConfQuality);

            boolean is_support_hd_decode = false;
            is_support_hd_decode = com.oblerex.conferencecloud.service.VideoConfig.isSupportHardwareDecode();

            // Google's software codec does not count as hardware decoding
            if (is_support_hd_decode)
            {
                try {
                    CodecProperties codecProp = CodecProperties.getCodecProperties(false, false);
                    // If the codec lookup throws, the trace is printed and hardware decoding stays
                    // enabled as detected.
                    if (codecProp.isGoogleSwCodec())
                    {
                        is_support_hd_decode = false;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            m_confMediator.SetHardwareAcceleration(is_support_hd_decode, 320, 240);

            // A refused start is reported by posting code 62 to this session's own handler, which
            // later shows connect_failed1 through ConnectFailed.
            if (!m_confMediator.StartConference(json_str)) {
                Message msg = handler.obtainMessage();
                msg.what = 62;
                handler.sendMessage(msg);
            }
        }
	}
	
	public static ConferenceMediator m_confMediator = new ConferenceMediator();
	public static final int CONF_SESSION_START = 1;
	
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this object, so all
	 * dialog updates run there. Every message returns true, and codes not listed are ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message msg) {
	    	if (msg.what == 6)
	    	{
	    		StartComplete();
	    	}
	    	else if (msg.what == 40)
	    	{
	    		OPRComplete();
	    	}
	    	else if (msg.what == 41)
	    	{
	    		mConnDlg.AddStatus(m_parent.getString(R.string.perform_opr));
	    	}
	    	else if (msg.what == 42)
	    	{
	    		mConnDlg.AddStatus(m_parent.getString(R.string.found_server_opr));
	    	}
	    	else if (msg.what == 60)
	    	{
	    		Connecting(msg.arg1, msg.arg2);
	    	}
	    	else if (msg.what == 61)
	    	{
	    		ConnectingStatus(msg.arg1);
	    	}
	    	else if (msg.what == 62)
	    	{
	    		ConnectFailed();
	    	}
	    	else if (msg.what == 63)
	    	{
	    		ConnectSucceed();
	    	}
	    	else if (msg.what == 64)
	    	{
	    		// Each listed code shows a fixed string as the dialog error. Code 12 adds a red
	    		// status line without setting an error, and any unlisted code shows nothing.
	    		int error_code = msg.arg1;
	    		String conn_msg = "";
	    		
	    		switch (error_code)
	    		{
	    		case 5:
	    			conn_msg = m_parent.getString(R.string.login_err_timeout);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
	    		
	    		case 2:
	    			conn_msg = m_parent.getString(R.string.login_err_old_version);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
	    			
	    		case 3:
	    			conn_msg = m_parent.getString(R.string.login_err_higher_version);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
	    			
	    		case 4:
	    			conn_msg = m_parent.getString(R.string.login_err_create_session);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
	    			
	    		case 6:
	    			conn_msg = m_parent.getString(R.string.login_err_find_session);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
	    			
	    		case 7:
	    			conn_msg = m_parent.getString(R.string.login_err_check_password);
	    			mConnDlg.SetErrorMsg(conn_msg);
	    			break;
					
				case 8:
					conn_msg = m_parent.getString(R.string.login_err_session_stopping);
					mConnDlg.SetErrorMsg(conn_msg);
					break;

				case 10:
					conn_msg = m_parent.getString(R.string.login_err_session_starting);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 9:
					conn_msg = m_parent.getString(R.string.login_err_AS_stopping);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 11:
					conn_msg = m_parent.getString(R.string.login_err_AS_timeout);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 12:
					conn_msg = m_parent.getString(R.string.login_err_AS_session_creation);
					mConnDlg.AddStatusEx(conn_msg, Color.RED);
					break;
					
				case 13:
					conn_msg = m_parent.getString(R.string.login_err_SIP_start);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 14:
					conn_msg = m_parent.getString(R.string.login_err_authorization);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 15:
					conn_msg = m_parent.getString(R.string.login_err_extension_param);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 16:
					conn_msg = m_parent.getString(R.string.login_err_MAS_connection);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 17:
					conn_msg = m_parent.getString(R.string.login_err_user_authentication);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 18:
					conn_msg = m_parent.getString(R.string.login_err_beyond_max_session);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 19:
					conn_msg = m_parent.getString(R.string.login_err_no_gateway);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 20:
					conn_msg = m_parent.getString(R.string.login_err_DNS_src);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
					
				case 21:
					conn_msg = m_parent.getString(R.string.login_err_DNS_dest);
					mConnDlg.SetErrorMsg(conn_msg);
					break;
	    		}
	    	}
			else if(msg.what == 1001)
			{
				// The event carries a JSON string under "value". Only channel_type 1 is acted on:
				// status 3 adds a connecting line and status 1 shows connect_failed1. A parse
				// failure is logged and the event is dropped.
				try {
					JSONParser parser = new JSONParser();

					Bundle bundle = msg.getData();
					JSONObject jsObj = (JSONObject) parser.parse(bundle.getString("value"));
					String strSvr = jsObj.get("server").toString();
					int port = Integer.parseInt(jsObj.get("server_port").toString());
					int channel_type = Integer.parseInt(jsObj.get("channel_type").toString());
					int conn_type = Integer.parseInt(jsObj.get("connection_type").toString());
					String str_conn_type;
					// Only connection_type 1 is labelled TCP, and every other value is shown as
					// UDP.
					if(1 == conn_type){
						str_conn_type = "TCP";
					}
					else
					{
						str_conn_type = "UDP";
					}
					int conn_status = Integer.parseInt(jsObj.get("channel_conn_status").toString());
					if(1 == channel_type &&  conn_status == 3) 
					{						
						String conn_msg = m_parent.getString(R.string.connect_control1);							
						conn_msg += " ";
						conn_msg += strSvr;
						conn_msg += " :";
						conn_msg += Integer.toString(port);
						conn_msg += " ";
						conn_msg += str_conn_type;
						conn_msg += m_parent.getString(R.string.connect_control2);
						mConnDlg.AddStatus(conn_msg);
					}
					else if(1 == channel_type &&  conn_status == 1)
					{
						String conn_msg = m_parent.getString(R.string.connect_failed1);						
						mConnDlg.SetErrorMsg(conn_msg);
					}
				}
				catch(org.json.simple.parser.ParseException ex)
				{
					Log.e("event_channel_connn", "parse error");
				}
			}
	        return true;
	    }
	});	
}
