/*
 * Shows the conference rooms of the signed-in user, or of a searched host in join mode, and
 * starts, deletes or restarts sessions from that list. onResume reloads stored preferences into
 * the shared GrobalParams singleton and builds or reuses the list request. RefreshList then runs a
 * GetRoomListTask whose completion comes back as a message on the main-thread handler, which hands
 * the rooms to BuildList. Delete requests and results, login results and the 60-second
 * auto-refresh also arrive as numbered messages on that handler. Selecting a room ends in
 * StartConference, which fills a SessionProperty and calls ConferenceSession.Start; a result code
 * of 100 from that session schedules a restart of the same room.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.data.SessionProperty;
import com.oblerex.conferencecloud.task.DeleteRoomTask;
import com.oblerex.conferencecloud.task.GetRoomListTask;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListActivity extends Activity
{
	private TextView m_TitleCtrl;
	private TextView m_ErrorCtrl;
	private TextView m_ProgressMsgCtrl;
	private RelativeLayout				m_progressPanel = null;
	private LinearLayout				m_listPanel = null;
	private ImageButton					m_OptionsCtrl = null;

	private GrobalParams				m_Params = null;
	/**
	 * Rooms currently listed, replaced by reference from the search task or from JoinRooms;
	 * positions coming from the adapter, the login dialog and the restart path are indices into
	 * this list.
	 */
	private List<RoomProperty>			m_Rooms = new ArrayList<RoomProperty>();
	private ConferenceSession 			m_Session = new ConferenceSession();
	/**
	 * Lets the anonymous listeners below reach getString without qualifying the outer instance.
	 */
	private final Context 				m_context = this;
	private LoginDlg					m_loginDlg = null;
	/**
	 * 60000 ms, so the list reloads once a minute while the timer is running.
	 */
	private static final int			REFRESH_PERIOD = 60000;		//auto refresh, ms
	/**
	 * Started in onCreate, cancelled in StartConference and onDestroy.
	 */
	private Timer						m_refresh_timer = new Timer();
	/**
	 * Replaced, not reused, for every restart request in onActivityResult.
	 */
	private Timer						m_restart_timer = new Timer();
	private GetRoomListTask				m_search;
	private DeleteRoomTask				m_deleteroom;
	/**
	 * The request string of the last list query, set in onResume so RefreshList can repeat it on
	 * every refresh.
	 */
	private String						m_request;						//for search again
	/**
	 * Session ID and guest flag of the last started conference, kept in the saved instance state
	 * so the restart path can find the room again after the activity is recreated.
	 */
	private String 						m_sID;		//session id
	boolean								m_bGuest = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		m_TitleCtrl = (TextView)findViewById(R.id.editTextTitle);
		m_ErrorCtrl = (TextView)findViewById(R.id.textListError);
		m_ProgressMsgCtrl = (TextView)findViewById(R.id.textListLoading);
		m_progressPanel = (RelativeLayout)findViewById(R.id.layoutProgressPanel);
		m_listPanel = (LinearLayout)findViewById(R.id.layoutListContentPanel);
		m_OptionsCtrl = (ImageButton)findViewById(R.id.imageButtonMenu);

		m_Params = GrobalParams.GetInstance();
		// First run 60 s after creation, then every 60 s; the task only posts message 100, so the
		// refresh itself runs on the main thread.
		m_refresh_timer.schedule(m_refreshTask, REFRESH_PERIOD, REFRESH_PERIOD);

		// Restores the session ID and guest flag written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
		    m_sID = savedInstanceState.getString("sid");
		    m_bGuest = savedInstanceState.getBoolean("is_guest");
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stops both timer threads so nothing posts to the handlers after the activity is gone.
		m_refresh_timer.cancel();
		m_restart_timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    //put value
	    outState.putString("sid", m_sID);
	    outState.putBoolean("is_guest", m_bGuest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			case ConferenceSession.CONF_SESSION_START:
				// A result code of 100 from the conference session asks for the same room to be
				// started again.
				if(resultCode == 100)
				{
					//restart session
				    if (m_restart_timer != null) {
                        m_restart_timer.cancel();
                        m_restart_timer.purge();
                        m_restart_timer = null;

                        m_restart_timer = new Timer();
                    }
                    // After 1500 ms the task posts message 1 to m_restart_handler.
                    m_restart_timer.schedule(NewRestartTask(), 1500 );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Created on the UI thread with the activity, so messages sent from timer threads are handled
	 * on the main thread.
	 */
	private Handler m_restart_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		    switch ( msg.what )
	        {
	            case 1:
	                // Finds the room by its saved session ID in the current list; if that room is
	                // no longer listed (index -1), nothing restarts.
	                int index = GetSessionIndex(m_sID);
                    if (index >= 0) {
                        StartConference(index, m_bGuest);
                    }
                    break;

	            default:
	                break;
	        }
			super.handleMessage(msg);
		}
	};

	/**
	 * A fresh TimerTask for each call, because one TimerTask instance can be scheduled only once.
	 */
	private TimerTask NewRestartTask()
	{
		return new TimerTask()
    {
        @Override
        public void run()
        {
            Message msg = Message.obtain();

            msg.what = 1;
            m_restart_handler.sendMessage(msg);
        }
    };
	}

	/**
	 * Central dispatcher for the tasks, the room adapter, LoginDlg and the refresh timer; for
	 * codes 10 and 20, arg1 carries the room position. Unknown codes are still reported as
	 * handled.
	 */
	Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == 1)		//refresh search result
			{
				OnSearchComplete();
			}
			else if(msg.what == 4)		//deletesession complete
			{
				OnDeleteComplete();
			}
			else if(msg.what == 10)		//delete room
			{
				DeleteRoom(msg.arg1);
			}
			else if(msg.what == 20)		//login ok
			{
			    LoginOK(msg.arg1);
			}
			else if(msg.what == 100)//auto refresh
			{
				RefreshList();
			}
			return true;
		}
	});

	/**
	 * A single instance, scheduled once in onCreate.
	 */
	private TimerTask m_refreshTask = new TimerTask()
	{
		@Override
		public void run()
		{
			Message msg = Message.obtain();

			msg.what = 100;
			handler.sendMessage(msg);
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		String whose;

		// Loads the stored preferences first so the mode, server and user reflect the latest saved
		// values, for example after returning from the settings screen.
		LoadConfig();
		// In join mode the request and room list come ready-made from the shared parameters
		// instead of being built here.
		if(m_Params.bJoin)
		{
			whose = m_Params.JoinUser;
			m_request = m_Params.JoinRequest;
			m_Rooms = m_Params.JoinRooms;

			//create login dialog
			if (m_loginDlg == null)
			{
				m_loginDlg = new LoginDlg(this, R.style.AppThemeDialog);
				m_loginDlg.setHandler(handler);
			}
		}
		else
		{
			whose = m_Params.User;
			// Login mode asks for the user's own conference list, with startpos 0 and recordcount
			// 0, keyed by the stored user ID.
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("functionid", "get_content_list");
			params.put("moduletype", "acuconference");
			params.put("startpos", "0");
			params.put("recordcount", "0");
			params.put("conflisttype", "1");
			params.put("userid", m_Params.UserID);

			m_request = Tools.paramsToString(params);
		}

		// The title is the account name followed by the label_whose string.
		whose += getString(R.string.label_whose);
		m_TitleCtrl.setText(whose);
		m_ErrorCtrl.setText("");

		// Every resume reloads the list.
		RefreshList();
	}

	/**
	 * Copies every stored preference into the singleton, with a default for each missing key. A
	 * stored password is decrypted only when non-empty; otherwise the in-memory Password keeps its
	 * previous value.
	 */
	public void LoadConfig()
	{
		SharedPreferences config;

		config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);

		m_Params = GrobalParams.GetInstance();
		m_Params.Server = config.getString("server", "");
		m_Params.Type = config.getInt("type", 0);
		if (m_Params.Type == 3)
		{
		    m_Params.Type = 2;
		}
		m_Params.Type = 0;
		m_Params.Company = config.getString("company", "");
		m_Params.User = config.getString("user", "");
		String password = config.getString("password", "");
		if (!password.isEmpty())
		{
			m_Params.Password = LoginEncryption.LoginDecrypt(password);
		}
		m_Params.bJoin = config.getBoolean("joinfirst", false);
		// The join server falls back to the regular server read just above.
		m_Params.JoinServer = config.getString("joinserver", m_Params.Server);
		m_Params.JoinCompany = config.getString("joincompany", "");
		m_Params.JoinUser = config.getString("joinuser", "");
		m_Params.JoinType = config.getInt("jointype", 0);
		if (m_Params.JoinType == 3)
		{
		    m_Params.JoinType = 2;
		}
		m_Params.JoinType = 0;
		m_Params.bLowIn3G = config.getBoolean("lowin3g", true);
		m_Params.DisplayName = config.getString("displayname", "");
		m_Params.bUDP = config.getBoolean("udp", true);
		m_Params.bTCP = config.getBoolean("tcp", true);
		m_Params.bAEC = config.getBoolean("aec", false);
		m_Params.bEncode = config.getBoolean("encode", false);
		m_Params.bDecode = config.getBoolean("decode", false);
		m_Params.bFront = config.getBoolean("front", true);
		m_Params.fAGCGain = config.getFloat("fAGCGain", 0.0f);
		m_Params.fDefAGCGain = config.getFloat("fDefAGCGain", 0.0f);
		m_Params.fAECRatio = config.getFloat("fAECRatio", 0.0f);
		m_Params.nDelay = config.getInt("nDelay", 0);
		m_Params.IndividualUser = config.getString("IndividualName", "");
		m_Params.UserID = config.getString("uid", "");
		m_Params.GetKeyURL = config.getString("keyurl", "");
		m_Params.GetUserCourseListURL = config.getString("courseurl", "");
		m_Params.GetCourseFolderListURL = config.getString("folderurl", "");
		m_Params.AMUniqueCode = config.getString("uc", "");
		m_Params.JoinRequest = config.getString("joinurl", "");
	}

	/**
	 * Progress and list panels are shown alternately, never both at once.
	 */
	public void ShowProgress()
	{
		m_progressPanel.setVisibility(View.VISIBLE);
		m_listPanel.setVisibility(View.GONE);
	}

	public void HideProgress()
	{
		m_progressPanel.setVisibility(View.GONE);
		m_listPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Case-insensitive linear search; returns the first matching position, or -1 when the list is
	 * null or no room matches.
	 */
	public int GetSessionIndex(String sid)
	{
	    int id = -1;
	    if (m_Rooms != null)
        {
            for (int i=0; i<m_Rooms.size(); i++)
            {
                if (m_Rooms.get(i).SessionID.compareToIgnoreCase(sid) == 0)
                {
                    id = i;
                    break;
                }
            }
        }
	    return id;
	}

	/**
	 * Runs on message 1. On failure the error is shown in dark red, RGB(176, 0, 0), and the
	 * previous rooms stay in m_Rooms.
	 */
	public void OnSearchComplete()
	{
		HideProgress();
		if(m_search.GetResult())
		{
			m_ErrorCtrl.setVisibility(View.GONE);
			m_ErrorCtrl.setText("");
			m_Rooms = m_search.m_Rooms;
			BuildList();
		}
		else
		{
			m_ErrorCtrl.setTextColor(Color.rgb(176, 0, 0));
			m_ErrorCtrl.setVisibility(View.VISIBLE);
			m_ErrorCtrl.setText(m_search.GetError());
		}
	}

	/**
	 * Builds a new adapter over m_Rooms on each call; the adapter gets the handler so it can post
	 * delete requests as message 10.
	 */
	public void BuildList()
	{
		RoomAdapter adapter = new RoomAdapter(getApplicationContext(), m_Rooms);
		adapter.SetHandler(handler);
		adapter.setLoginMode(!m_Params.bJoin);

		ListView list = (ListView)findViewById(R.id.listList);
		// Clears the views of the previous adapter before the new one is attached.
		if(list.getCount() > 0)
		{
			list.removeAllViewsInLayout();
		}
		list.setAdapter(adapter);
		// Join mode routes a tap through the access checks in OnRoomSelected; login mode starts
		// the conference directly as a non-guest.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		    {
		    	if (m_Params.bJoin)
		    	{
		    		OnRoomSelected(position);
		    	}
		    	else
		    	{
					StartConference(position, false);
		    	}
		    }
		});
		adapter.notifyDataSetChanged();
	}

	public void OnRefresh(View theButton)
	{
		RefreshList();
	}

	/**
	 * Makes a new task on every call; m_search always points at the latest task, which
	 * OnSearchComplete reads. Join mode queries JoinServer, login mode Server.
	 */
	public void RefreshList()
	{
		m_ProgressMsgCtrl.setText(getString(R.string.label_loading));
		m_search = new GetRoomListTask();
		m_search.SetHandler(handler);
		m_search.SetContext(getApplicationContext());
		if(m_Params.bJoin)
		{
			m_search.execute(new String[]{m_Params.JoinServer, m_request});
		}
		else
		{
			m_search.execute(new String[]{m_Params.Server, m_request});
		}
		ShowProgress();
	}

	/**
	 * position arrives in arg1 of message 10. The request carries the encrypted, URL-encoded
	 * password and the encrypted session ID, and always goes to the login-mode Server.
	 */
	public void DeleteRoom(int position)
	{
		Hashtable<String, String> req = new Hashtable<String, String>();
		RoomProperty room;
		GrobalParams params;
		String request;

		params = GrobalParams.GetInstance();

		room = m_Rooms.get(position);
		req.put("functionid", "delete_content");
		req.put("userid", params.UserID);
		req.put("password", URLEncoder.encode(LoginEncryption.LoginEncrypt(params.Password)));
		req.put("modulename", LoginEncryption.LoginEncrypt(room.SessionID));
		req.put("moduletype", room.SessionType);
		request = Tools.paramsToString(req);

		m_deleteroom = new DeleteRoomTask();
		m_deleteroom.SetHandler(handler);
		m_deleteroom.SetContext(getApplicationContext());
		// The title is kept on the task so the completion toast can name the room.
		m_deleteroom.m_title = room.Title;
		m_deleteroom.execute(new String[]{params.Server, request});

		String msg = getString(R.string.room_deleting);
		msg += room.Title;
		m_ProgressMsgCtrl.setText(msg);
		ShowProgress();
	}

	/**
	 * On success the list is reloaded, which keeps the progress panel up until the new search
	 * completes; on failure the list returns with the error shown.
	 */
	public void OnDeleteComplete()
	{
		String msg;

		if(m_deleteroom.GetResult())
		{
			msg = getString(R.string.room_deleted1);
			msg += " ";
			msg += m_deleteroom.m_title;
			msg += " ";
			msg += getString(R.string.room_deleted2);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

			RefreshList();
		}
		else
		{
			HideProgress();
			m_ErrorCtrl.setTextColor(Color.rgb(176, 0, 0));
			m_ErrorCtrl.setVisibility(View.VISIBLE);
			m_ErrorCtrl.setText(m_deleteroom.GetError());
		}
	}

	/**
	 * id indexes m_Rooms. Credentials come from one of three sources: a fixed "guest" ID in join
	 * guest mode, the login dialog's fields in join login mode, or the stored account in login
	 * mode. An empty display name falls back to an account name and is saved.
	 */
	public void StartConference(int id, boolean bGuest)
	{
		SessionProperty session;

		//stop auto refresh timer
		m_refresh_timer.cancel();

		session = new SessionProperty();
		session.room = m_Rooms.get(id);

		// Remembered so a result code of 100 can start the same room again.
		m_sID = session.room.SessionID;
		m_bGuest = bGuest;

		if(m_Params.bJoin)
		{
			if(bGuest)
			{
				session.GuestCompany = "";
				session.GuestID = "guest";
				session.GuestAccount = "";
				// The join paths read m_loginDlg, which onResume creates whenever bJoin is set.
				if (m_loginDlg.m_lms && m_Params.DisplayName.isEmpty())
				{
					m_Params.DisplayName = m_loginDlg.m_user;
				}
			}
			else
			{
				session.GuestCompany = m_loginDlg.m_company;
				session.GuestID = m_loginDlg.m_userID;
				session.GuestAccount = m_loginDlg.m_user;
				session.GuestPassword = m_loginDlg.m_password;

				if(m_Params.DisplayName.isEmpty())
				{
					m_Params.DisplayName = m_loginDlg.m_user;
				}
			}
		}
		else
		{
			session.GuestCompany = m_Params.Company;
			session.GuestAccount = m_Params.User;
			session.GuestID = m_Params.UserID;
			session.GuestPassword = m_Params.Password;
			if(m_Params.DisplayName.isEmpty())
			{
				m_Params.DisplayName = m_Params.User;
			}
		}

		// Persists the name so the next LoadConfig reads it back.
		SaveDisplayName(m_Params.DisplayName);
		session.GuestDisplayName = m_Params.DisplayName;
		m_Session.Start(this, session, bGuest);
	}

	/**
	 * Checks run in order: a room with StartMode "1" that is not Active ("0") only shows a
	 * message, AuthType "1" asks for an access code, AuthType "2" or "3" opens the login dialog,
	 * and any other room starts at once as guest.
	 */
	public void OnRoomSelected(final int position)
	{
		final RoomProperty room = m_Rooms.get(position);

		if (room.StartMode.compareToIgnoreCase("1") == 0 && room.Active.compareToIgnoreCase("0") == 0)
		{
			final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
			msg.setContentView(R.layout.dlg_message);

			TextView title = (TextView)msg.findViewById(R.id.textTitle);
			TextView info = (TextView)msg.findViewById(R.id.textMessage);
			Button ok = (Button)msg.findViewById(R.id.btnDlgok);
			info.setText(R.string.host_start_only);
			ok.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					msg.dismiss();
				}
			});
			msg.show();
		}
		else if(room.AuthType.compareToIgnoreCase("1") == 0)
		{
			final Dialog dialog = new Dialog(this, R.style.AppThemeDialog);
			dialog.setContentView(R.layout.dlg_accesscode);

			final TextView	error = (TextView)dialog.findViewById(R.id.textAccessCodeDlgError);
			final EditText acc = (EditText)dialog.findViewById(R.id.editAccessCodeDlg);
			Button ok = (Button)dialog.findViewById(R.id.btnAccessCodeDlgok);
			Button cancel = (Button)dialog.findViewById(R.id.btnAccessCodeDlgcancel);

			error.setText("");
			ok.setOnClickListener(new Button.OnClickListener()
			{
		         @Override
		         public void onClick(View view)
		         {
		        	 String accesscode = acc.getText().toString().trim();
		        	 // The typed code goes to the service, which checks it at join_conf.
		        	 if(!accesscode.isEmpty())
		        	 {
		        		 room.AccessCode = accesscode;
		        		 dialog.dismiss();
		        		 // Looks the room up again with indexOf at click time instead of reusing
		        		 // the captured position.
		        		 int id = m_Rooms.indexOf(room);
		        		 StartConference(id, true);
		        	 }
		        	 else
		        	 {
		        		 error.setText(m_context.getString(R.string.wrong_accesscode));
		        	 }
		         }
			 });

			cancel.setOnClickListener(new Button.OnClickListener()
			{
		         @Override
		         public void onClick(View view)
		         {
		        	 dialog.dismiss();
		         }
			});

			dialog.show();
		}
		else if(room.AuthType.compareToIgnoreCase("2") == 0 || room.AuthType.compareToIgnoreCase("3") == 0)
		{
			// Hands the dialog the room position and the details it needs; its result comes back
			// through message 20 to LoginOK.
			m_loginDlg.m_RoomIndex = position;
			m_loginDlg.m_companys = room.Groups;
			m_loginDlg.m_authorID = room.HostID;
			m_loginDlg.m_sessionID = room.SessionID;
			m_loginDlg.m_LMSType = room.LMSType;
			m_loginDlg.show();
		}
		else
		{
			StartConference(position, true);
		}
	}

	/**
	 * Updates the in-memory name and writes it with apply, which saves in the background.
	 */
	public void SaveDisplayName(String name)
	{
		SharedPreferences	config;
		SharedPreferences.Editor	editor;

		m_Params.DisplayName = name;

		config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
		editor = config.edit();
		editor.putString("displayname", m_Params.DisplayName);
		editor.apply();
	}

	/**
	 * Acts only while the dialog is showing, so a second message 20 after dismissal is ignored;
	 * m_bLoginUser chooses a full-user start over a guest start.
	 */
	public void LoginOK(int id)
	{
		if (m_loginDlg.isShowing())
		{
			m_loginDlg.dismiss();
			m_loginDlg.ClearError();
			if(m_loginDlg.m_bLoginUser)
			{
				StartConference(id, false);
			}
			else
			{
				StartConference(id, true);
			}
		}
	}


	//-----------------------------------------
	//  UI
	public void OnHome(View theButton)
	{
		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
	}

	/**
	 * The menu resource depends on the mode; each item ID is tested separately, and every click is
	 * reported as handled.
	 */
	public void OnMenu(View theButton)
	{
		PopupMenu	options = new PopupMenu(getApplicationContext(), theButton);
		if(m_Params.bJoin)
		{
			options.getMenuInflater().inflate(R.menu.main_search, options.getMenu());
		}
		else
		{
			options.getMenuInflater().inflate(R.menu.main_login, options.getMenu());
		}
		options.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
		     @Override
		     public boolean onMenuItemClick(MenuItem item)
		     {
		    	if(item.getItemId() == R.id.popupmenu_new)
		    	{
		    		DoNewRoom();
		    	}
		    	if(item.getItemId() == R.id.popupmenu_settings)
		    	{
		    		DoSettings();
		    	}
		    	if(item.getItemId() == R.id.popupmenu_logout)
		    	{
		    		DoLogout();
		    	}
		    	if(item.getItemId() == R.id.popupmenu_searchagain)
		    	{
		    		DoCleanSearch();
		    	}
		    	if(item.getItemId() == R.id.popupmenu_about)
		    	{
		    		DoAbout();
		    	}
		         return true;
		     }
		 });

		options.show();
	}

	public void DoNewRoom()
	{
		Intent i = new Intent(this, NewRoomActivity.class);
		startActivity(i);
	}

	public void DoSettings()
	{
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	public void DoAbout()
	{
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	/**
	 * Asks for confirmation; "yes" clears the stored password and the join-first flag, resets the
	 * shared parameters, and returns to LoginActivity with an empty error.
	 */
	public void DoLogout()
	{
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);

		TextView title = (TextView)msg.findViewById(R.id.textTitle);
		TextView info = (TextView)msg.findViewById(R.id.textMessage);
		Button ok = (Button)msg.findViewById(R.id.btnDlgok);
		Button yes = (Button)msg.findViewById(R.id.btnDlgyes);
		Button no = (Button)msg.findViewById(R.id.btnDlgno);
		ok.setVisibility(View.GONE);
		yes.setVisibility(View.VISIBLE);
		no.setVisibility(View.VISIBLE);

		title.setText(R.string.app_name);
		info.setText(R.string.logout);
		yes.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				msg.dismiss();

				SharedPreferences	config;
				SharedPreferences.Editor	editor;

				config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
				editor = config.edit();
				editor.putString("password", "");
				editor.putBoolean("joinfirst", false);
				editor.apply();

				m_Params.Password = "";
				m_Params.bNeedReload = true;
				m_Params.bJoin = false;
				m_Params.ProtocolType = -1;

				Intent i = new Intent(ListActivity.this, LoginActivity.class);

				Bundle b = new Bundle();
				b.putString("error", "");
				i.putExtras(b);

				// CLEAR_TOP drops activities above LoginActivity in the task, and finish closes
				// this screen as well.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(i);
				finish();
			}
		});

		no.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				msg.dismiss();
			}
		});

		msg.show();
	}

	/**
	 * Clears the stored join user and sets joinfirst, and bJoin in memory, to true, then returns
	 * to LoginActivity the same way as logout.
	 */
	public void DoCleanSearch()
	{
		SharedPreferences	config;
		SharedPreferences.Editor	editor;

		config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
		editor = config.edit();
		editor.putString("joinuser", "");
		editor.putBoolean("joinfirst", true);
		editor.apply();

		m_Params.JoinUser = "";
		m_Params.bNeedReload = true;
		m_Params.bJoin = true;
		m_Params.ProtocolType = -1;

		Intent i = new Intent(this, LoginActivity.class);

		Bundle b = new Bundle();
		b.putString("error", "");
		i.putExtras(b);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(i);
		finish();
	}
}
