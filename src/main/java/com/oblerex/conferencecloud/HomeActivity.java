/*
 * Start screen that loads saved settings into the shared GrobalParams instance and offers two
 * routes: logging in with server, company, user and password, or joining by listing rooms for a
 * server, company and user. Each route first records the chosen mode. It then either runs a
 * background task (LoginTask or GetRoomListTask) behind a progress dialog, or opens LoginActivity
 * to collect missing fields. The tasks report back through handler. On success the results are
 * copied into GrobalParams, saved to SharedPreferences, and ListActivity opens; on failure
 * LoginActivity opens with the error text. The Check methods must run before DoLogin or DoSearch
 * because they set the type strings those methods send.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.task.GetRoomListTask;
import com.oblerex.conferencecloud.task.LoginTask;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.net.URLEncoder;
import java.util.Hashtable;

public class HomeActivity extends Activity {
	public static final String CONFIG_NAME = "conferencecloud";
	GrobalParams m_Params;
	/**
	 * Result of the most recent login or search, written by the two completion methods.
	 */
	private boolean bOK = false;
	
    /**
     * Set by CheckLoginInfoComplete from Type, and read by DoLogin.
     */
    private String m_login_type;
    private LoginTask m_login;
    private String m_search_type;
    /**
     * Encoded search parameters, kept so that a successful search can store them as JoinRequest.
     */
    private String m_search_request;
    private GetRoomListTask m_search;

    private ProgressDialog m_busyDlg; 
    private Button m_clear;

	/**
	 * Message what 0 is handled as login completion and 1 as search completion. The busy dialog is
	 * closed before either result is read.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				EndBusy();
				LoginComplete();
			}
			else if (msg.what == 1) {
				EndBusy();
				SearchComplete();
			}
			return true;
		}
	});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.AppThemeCover);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        m_clear = (Button)findViewById(R.id.button_clear);
        
        // One dialog is reused for every login and search; BeginBusy only changes its message.
        m_busyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        
        // m_Params is assigned only here, so onResume and the button handlers depend on onCreate
        // having run LoadConfig.
        LoadConfig();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The clear button is shown only when a login server or a join server is stored.
    	if (m_Params.Server.isEmpty() && m_Params.JoinServer.isEmpty())
    		m_clear.setVisibility(View.GONE);
    	else
    		m_clear.setVisibility(View.VISIBLE);
    }
    
    public void OnLogin(View theButton) {
    	// The mode is saved before the check, so the choice persists even when the user is sent to
    	// LoginActivity to fill in fields.
    	SaveMode(false);
    	
    	// Besides validating the fields, this call sets m_login_type, which DoLogin sends.
    	if (CheckLoginInfoComplete()) {
    		DoLogin();
    	}
    	else {
    		GotoLogin("", false);
    	}
    }

    public void OnJoin(View theButton) {
    	SaveMode(true);

    	// Besides validating the fields, this call sets m_search_type, which DoSearch uses.
    	if (CheckSearchInfoComplete()) {
    		DoSearch();
    	}
    	else {
    		GotoLogin("", true);
    	}
    }
    
    public void OnClear(View theButton) {
    	// Asks for confirmation in a custom dialog; only the yes button clears the saved accounts.
    	final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView title = (TextView) msg.findViewById(R.id.textTitle);
		TextView info = (TextView) msg.findViewById(R.id.textMessage);
		Button ok = (Button) msg.findViewById(R.id.btnDlgok);
		Button yes = (Button) msg.findViewById(R.id.btnDlgyes);
		Button no = (Button) msg.findViewById(R.id.btnDlgno);
		
		ok.setVisibility(View.GONE);
		yes.setVisibility(View.VISIBLE);
		no.setVisibility(View.VISIBLE);
		
		title.setText(R.string.app_name);
		info.setText(R.string.clear_accounts);
		yes.setText(R.string.yes);
		no.setText(R.string.no);
		
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClearConfig();
				m_clear.setVisibility(View.GONE);
				msg.dismiss();
			}
		});
		
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msg.dismiss();
			}
		});

		msg.show();
    }

    public void BeginBusy(boolean bLogin) {
    	String msg;
    	if (bLogin)
    		msg = getString(R.string.login_in_progress);
    	else
    		msg = getString(R.string.search_in_progress);
    	m_busyDlg.setMessage(msg);
    	m_busyDlg.show();
    }

    public void EndBusy() {
    	m_busyDlg.dismiss();
    }
    
    /**
     * Blanks the in-memory account values and writes empty values over the stored keys instead of
     * removing them. Later loads therefore get the empty strings, not their defaults; for example,
     * joinserver loads as "" rather than falling back to the login server. Audio, video and
     * display settings are kept.
     */
    public void ClearConfig() {
    	m_Params.Server = "";
    	m_Params.Type = 0;
    	m_Params.Company = "";
    	m_Params.User = "";
    	m_Params.Password = "";
    	m_Params.bJoin = false;
    	m_Params.JoinServer = "";
    	m_Params.JoinCompany = "";
    	m_Params.JoinUser = "";
    	m_Params.JoinType = 0;

		SharedPreferences config = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit(); 
		
		editor.putString("server", m_Params.Server);
		editor.putInt("type", m_Params.Type);
		editor.putString("company", m_Params.Company);
		editor.putString("user", m_Params.User);
		editor.putString("password", m_Params.Password);
		editor.putBoolean("joinfirst", false);
    	editor.putString("uid", "");
    	editor.putString("keyurl", "");
    	editor.putString("courseurl", "");
    	editor.putString("folderurl", "");
    	editor.putString("uc", "");
    	
    	editor.putString("joinserver", m_Params.JoinServer);
    	editor.putInt("jointype", m_Params.JoinType);
    	editor.putString("joincompany", m_Params.JoinCompany);
    	editor.putString("joinuser", m_Params.JoinUser);
    	editor.putString("joinurl", "");
		
		editor.apply();
    }
    
    public void LoadConfig() {
		SharedPreferences config = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// Fills the shared GrobalParams from stored preferences, with the given default for each
		// missing key.
		m_Params = GrobalParams.GetInstance();

        m_Params.Server = config.getString("server", "");
        m_Params.Type = config.getInt("type", 0);
		if (m_Params.Type == 3) 
			m_Params.Type = 2;
        m_Params.Type = 0;
        m_Params.Company = config.getString("company", "");
        m_Params.User = config.getString("user", "");
        // The password is stored encrypted. When none is stored, Password keeps whatever value the
        // shared instance already held.
        String password = config.getString("password", "");
        if (!password.isEmpty())
        	m_Params.Password = LoginEncryption.LoginDecrypt(password);
        m_Params.bJoin = config.getBoolean("joinfirst", false);

        // If no join server has been saved, the login server is used in its place.
        m_Params.JoinServer = config.getString("joinserver", m_Params.Server);
        m_Params.JoinCompany = config.getString("joincompany", "");
        m_Params.JoinUser = config.getString("joinuser", "");
        m_Params.JoinType = config.getInt("jointype", 0);
        if (m_Params.JoinType == 3) 
        	m_Params.JoinType = 2;
        m_Params.JoinType = 0;
        
        // When these keys are missing, lowin3g, udp, tcp and front default to on; aec, encode and
        // decode default to off; the gain, ratio and delay values default to zero.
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
        m_Params.fAECRatio  = config.getFloat("fAECRatio", 0.0f);
        m_Params.nDelay  = config.getInt("nDelay", 0);
        m_Params.IndividualUser = config.getString("IndividualName", "");
    }

    /**
     * Returns false if server, user or password is empty, or if company is empty for type 0. Every
     * field is checked, not only the first missing one. Any type outside 0 to 2 maps to
     * "acumanager". For example, Type 1 with an empty company still passes.
     */
    public boolean CheckLoginInfoComplete() {
    	boolean rc = true;
    	
    	if (m_Params.Server.isEmpty()) {
    		rc = false;
    	}
    	switch (m_Params.Type)
    	{
    	case 0:
    		m_login_type = "acumanager";
    		break;
    	case 1:
    		m_login_type = "blackboard";
    		break;
    	case 2:
    		m_login_type = "moodle";
    		break;
    	default:
    		m_login_type = "acumanager";
    		break;
    	}
    	if (m_Params.Type == 0 && m_Params.Company.isEmpty()) {
    		rc = false;
    	}
    	if (m_Params.User.isEmpty()) {
    		rc = false;
    	}
    	if (m_Params.Password.isEmpty()) {
    		rc = false;
    	}
    	return rc;
    }
    
    /**
     * Same check as CheckLoginInfoComplete, applied to the join fields; no password is required.
     */
    public boolean CheckSearchInfoComplete() {
    	boolean rc = true;
    	
    	if (m_Params.JoinServer.isEmpty()) {
    		rc = false;
    	}
    	switch (m_Params.JoinType)
    	{
    	case 0:
    		m_search_type = "acumanager";
    		break;
    	case 1:
    		m_search_type = "blackboard";
    		break;
    	case 2:
    		m_search_type = "moodle";
    		break;
    	default:
    		m_search_type = "acumanager";
    		break;
    	}
    	if (m_Params.JoinType == 0 && m_Params.JoinCompany.isEmpty()) {
    		rc = false;
    	}
    	if (m_Params.JoinUser.isEmpty()) {
    		rc = false;
    	}
    	return rc;
    }
   
    public void DoLogin() {
    	m_login = new LoginTask();
    	m_login.SetHandler(handler);
    	m_login.SetContext(getApplicationContext());

    	// The password is sent encrypted, in the same form that SaveLoginConfig stores.
    	String encpass = LoginEncryption.LoginEncrypt(m_Params.Password);
    	BeginBusy(true);
    	// Argument order is server, type, company, user, encrypted password.
    	m_login.execute(m_Params.Server, m_login_type, m_Params.Company, m_Params.User, encpass);
    }

    public void DoSearch() {
    	m_search = new GetRoomListTask();
    	m_search.SetHandler(handler);
    	m_search.SetContext(getApplicationContext());

    	// Builds the room-list query, sending startpos 0 and recordcount 0 as given. groupid is
    	// added only for the acumanager type. Company and user are URL-encoded before
    	// paramsToString joins the parameters.
    	Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("functionid", "get_content_list");
        params.put("moduletype", "acuconference");
        params.put("startpos", "0");
        params.put("recordcount", "0");
        params.put("conflisttype", "1");
        if (m_search_type == "acumanager")
        	params.put("groupid", URLEncoder.encode(m_Params.JoinCompany));
        params.put("username", URLEncoder.encode(m_Params.JoinUser));
        params.put("logintype", m_search_type);
		m_search_request =  Tools.paramsToString(params);
		
    	BeginBusy(false);
    	m_search.execute(m_Params.JoinServer, m_search_request);
    }

    /**
     * Changes only joinfirst, both in memory and in storage.
     */
    public void SaveMode(boolean bJoin) {
    	m_Params.bJoin = bJoin;
		SharedPreferences config = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit(); 
		editor.putBoolean("joinfirst", m_Params.bJoin);
		editor.apply();
    }
    
    /**
     * Reads from m_Params, so LoginComplete must copy the task results in first. Writing joinfirst
     * as false marks login as the last successful route.
     */
    public void SaveLoginConfig() {
		SharedPreferences config = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit(); 

		editor.putString("server", m_Params.Server);
		editor.putInt("type", m_Params.Type);
		editor.putString("company", m_Params.Company);
		editor.putString("user", m_Params.User);
		editor.putString("password", LoginEncryption.LoginEncrypt(m_Params.Password));
		editor.putBoolean("joinfirst", false);
    	editor.putString("uid", m_Params.UserID);
    	editor.putString("keyurl", m_Params.GetKeyURL);
    	editor.putString("courseurl", m_Params.GetUserCourseListURL);
    	editor.putString("folderurl", m_Params.GetCourseFolderListURL);
    	editor.putString("uc", m_Params.AMUniqueCode);
		editor.apply();
    }
    
    /**
     * Writes joinfirst as true and stores the search request string under joinurl.
     */
    public void SaveJoinConfig() {
		SharedPreferences config = getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit(); 

		editor.putString("joinserver", m_Params.JoinServer);
		editor.putInt("jointype", m_Params.JoinType);
		editor.putString("joincompany", m_Params.JoinCompany);
		editor.putString("joinuser", m_Params.JoinUser);
		editor.putBoolean("joinfirst", true);
	   	editor.putString("joinurl", m_Params.JoinRequest);
		editor.apply();
    }

    public void LoginComplete() {
    	// m_login is created only by DoLogin, so message 0 is expected only after a login has been
    	// started.
    	bOK = m_login.GetResult();
    	if (bOK) {
	   		m_Params.UserID = m_login.m_sUserID;
	   		m_Params.LMSType = m_login.m_LMSType;
	   		m_Params.GetKeyURL = m_login.m_sKeyURL;
	   		m_Params.GetUserCourseListURL = m_login.m_sCourseURL;
	   		m_Params.GetCourseFolderListURL = m_login.m_sFolderURL;
	   		m_Params.AMUniqueCode = m_login.m_sAMUniqueCode;
	   		SaveLoginConfig();
	   		GotoList();
    	}
    	else {
    		GotoLogin(m_login.GetError(), false);
    	}
    }

    public void SearchComplete() {
    	bOK = m_search.GetResult();
    	if (bOK) {
	   		// The request string is kept so that SaveJoinConfig can store it.
	   		m_Params.JoinRequest = m_search_request;
	   		m_Params.JoinRooms = m_search.m_Rooms;
	   		SaveJoinConfig();
	   		GotoList();
    	}
    	else {
    		GotoLogin(m_search.GetError(), true);
    	}
    }

    /**
     * Sets bJoin in memory only; the stored joinfirst stays as SaveMode wrote it. Callers pass an
     * empty error when fields are merely missing.
     */
    public void GotoLogin(String error, boolean bJoinFirst) {
       	m_Params.bJoin = bJoinFirst;
    	Intent i = new Intent(this, LoginActivity.class);
    	Bundle b = new Bundle();
    	b.putString("error", error);
    	i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens ListActivity with no extras, after a completion method has filled GrobalParams.
     */
    public void GotoList() {
    	Intent i = new Intent(this, ListActivity.class);
        startActivity(i);
    }
}
