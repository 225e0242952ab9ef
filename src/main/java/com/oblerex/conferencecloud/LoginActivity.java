/*
 * Shows a sign-in screen in one of two modes, chosen by the shared GrobalParams flag bJoin: a full
 * login with a password, or a join search that looks up conference rooms for a user without a
 * password. onResume fills the fields from the stored values of the current mode. DoLogin or
 * DoJoin then validates them and starts a LoginTask or GetRoomListTask, and the busy dialog stays
 * up until handler receives message 0 or 1. The matching completion method copies the entered
 * values and the task results into GrobalParams, writes them to SharedPreferences and opens
 * ListActivity; if the task failed, it shows the task's error in red.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.task.GetRoomListTask;
import com.oblerex.conferencecloud.task.LoginTask;
import com.oblerex.conferencecloud.util.LoginEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.net.URLEncoder;
import java.util.Hashtable;

public class LoginActivity extends Activity {

    /**
     * Process-wide settings object from GrobalParams.GetInstance(). Both modes read their prefill
     * values from it and write their results back to it.
     */
    GrobalParams   m_Params;
    /**
     * Holds the task started by the latest DoLogin so LoginComplete can read its result fields.
     */
    private LoginTask m_login;
    private GetRoomListTask m_search;
    /**
     * Encoded query from the latest DoJoin, kept so SearchComplete can store it as JoinRequest.
     */
    private String m_search_request;

    /**
     * Created once in onCreate and reused for every request: BeginBusy sets its text and shows it,
     * and EndBusy dismisses it.
     */
    private ProgressDialog m_busyDlg;

    private EditText m_ServerEditCtrl;
    private EditText m_CompanyEditCtrl;
    private EditText m_UserEditCtrl;
    private EditText m_PasswordEditCtrl;
    private Spinner  m_TypeSpinnerCtrl;

    private TextView m_ErrorCtrl;

    private TableRow m_CompanyRowCtrl;
    private TableRow m_PasswordRowCtrl;

    private Button m_OkCtrl;

    /**
     * Bound to the thread that built the activity. Code 0 ends a login started by DoLogin and code
     * 1 ends a search started by DoJoin, each after dismissing the busy dialog. Every message is
     * reported as handled, so other codes are silently dropped.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                EndBusy();
                LoginComplete();
            } else if (msg.what == 1){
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
        setContentView(R.layout.activity_login);

        // A touch that reaches the root content view hides the soft keyboard; returning false
        // leaves the event unconsumed.
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Tools.hideSoftKeyboard(v);
                return false;
            }
        });

        m_busyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);

        m_ServerEditCtrl = (EditText)findViewById(R.id.editTextServer);
        m_CompanyEditCtrl = (EditText)findViewById(R.id.editTextCompany);
        m_UserEditCtrl = (EditText)findViewById(R.id.editTextUser);
        m_PasswordEditCtrl = (EditText)findViewById(R.id.editTextPassword);
        m_TypeSpinnerCtrl = (Spinner)findViewById(R.id.spinnerType);
        m_ErrorCtrl = (TextView)findViewById(R.id.textViewError);
        m_CompanyRowCtrl = (TableRow)findViewById(R.id.tableRowCompany);
        m_PasswordRowCtrl = (TableRow)findViewById(R.id.tableRowPassword);

        m_OkCtrl = (Button)findViewById(R.id.button_ok);

        // Only spinner position 0 uses a company, so only it shows the company row, while
        // positions 1 and 2 hide it. DoLogin and DoJoin use the same positions and require a
        // company only at 0.
        m_TypeSpinnerCtrl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        m_CompanyRowCtrl.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        m_CompanyRowCtrl.setVisibility(View.GONE);
                        break;
                    case 2:
                        m_CompanyRowCtrl.setVisibility(View.GONE);
                        break;
                    default:
                        m_CompanyRowCtrl.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        m_UserEditCtrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Masking with IME_MASK_ACTION strips flag bits so the switch sees only the
                // action. In login mode this field's action is NEXT and moves focus to the
                // password. In join mode onResume sets it to DONE, which starts the search because
                // there is no password row. Returning true consumes every action, including
                // unhandled ones.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        m_PasswordEditCtrl.requestFocus();
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        DoJoin();
                        break;
                }
                return true;
            }
        });

        m_PasswordEditCtrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // DONE on the password field submits the login form directly.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        DoLogin();
                        break;
                }
                return true;
            }
        });

        m_Params = GrobalParams.GetInstance();

        Intent i = getIntent();
        // An error passed in the launching intent is shown in red as soon as the screen opens.
        String error = i.getExtras().getString("error");
        if (error != null && !error.isEmpty()) {
            m_ErrorCtrl.setTextColor(0xFFB00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The two modes keep separate server, type, company and user values in GrobalParams, so
        // filling one mode's fields never overwrites the other's saved values.
        if (m_Params.bJoin) {
            m_ServerEditCtrl.setText(m_Params.JoinServer);
            m_TypeSpinnerCtrl.setSelection(m_Params.JoinType);
            m_CompanyEditCtrl.setText(m_Params.JoinCompany);
            m_UserEditCtrl.setText(m_Params.JoinUser);

            // With the password row gone, DONE on the user field submits the search.
            m_UserEditCtrl.setImeOptions(EditorInfo.IME_ACTION_DONE);
            m_PasswordRowCtrl.setVisibility(View.GONE);

            m_OkCtrl.setText(R.string.label_search);
            m_OkCtrl.setBackgroundResource(R.drawable.orange_button);

            // Focus goes to the first empty saved field; for example, a saved server with an empty
            // company focuses the company box. If every field is filled, focus is left where the
            // layout put it.
            if (m_Params.JoinServer.isEmpty())
                m_ServerEditCtrl.requestFocus();
            else if (m_Params.JoinCompany.isEmpty())
                m_CompanyEditCtrl.requestFocus();
            else if (m_Params.JoinUser.isEmpty())
                m_UserEditCtrl.requestFocus();
        } else {
            m_ServerEditCtrl.setText(m_Params.Server);
            m_TypeSpinnerCtrl.setSelection(m_Params.Type);
            m_CompanyEditCtrl.setText(m_Params.Company);
            m_UserEditCtrl.setText(m_Params.User);
            m_PasswordEditCtrl.setText(m_Params.Password);

            m_UserEditCtrl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            m_PasswordEditCtrl.setImeOptions(EditorInfo.IME_ACTION_DONE);
            m_PasswordRowCtrl.setVisibility(View.VISIBLE);

            m_OkCtrl.setText(R.string.label_login);
            m_OkCtrl.setBackgroundResource(R.drawable.green_button);

            // Same first-empty rule as join mode, with the password as the last field checked.
            if (m_Params.Server.isEmpty())
                m_ServerEditCtrl.requestFocus();
            else if (m_Params.Company.isEmpty())
                m_CompanyEditCtrl.requestFocus();
            else if (m_Params.User.isEmpty())
                m_UserEditCtrl.requestFocus();
            else if (m_Params.Password.isEmpty())
                m_PasswordEditCtrl.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            default:
                break;
        }
    }

    /**
     * Writes the login-mode values to the shared preferences file, storing the password only in
     * LoginEncrypt form, and sets joinfirst to false, whereas SaveJoinConfig sets it to true.
     * apply commits in memory at once and writes to disk in the background.
     */
    public void SaveLoginConfig() {
        SharedPreferences config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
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
     * Join-mode counterpart of SaveLoginConfig: stores the search request under joinurl, sets
     * joinfirst to true, and does not save the room list.
     */
    public void SaveJoinConfig() {
        SharedPreferences config = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        editor.putString("joinserver", m_Params.JoinServer);
        editor.putInt("jointype", m_Params.JoinType);
        editor.putString("joincompany", m_Params.JoinCompany);
        editor.putString("joinuser", m_Params.JoinUser);
        editor.putBoolean("joinfirst", true);
        editor.putString("joinurl", m_Params.JoinRequest);

        editor.apply();
    }

    /**
     * Submits whichever form the current mode shows.
     */
    public void OnOK(View theButton){
        if (m_Params.bJoin)
            DoJoin();
        else
            DoLogin();
    }

    /**
     * Validates server, then company (only at spinner position 0), then user, then password, and
     * shows only the first one missing. The spinner's display text is sent as the type, unlike
     * DoJoin, which maps the position to fixed names. The password goes out only after
     * LoginEncrypt.
     */
    public void DoLogin() {
        String server = m_ServerEditCtrl.getText().toString().trim();
        String company = m_CompanyEditCtrl.getText().toString().trim();
        String user = m_UserEditCtrl.getText().toString().trim();
        String password = m_PasswordEditCtrl.getText().toString().trim();
        String type = m_TypeSpinnerCtrl.getSelectedItem().toString();
        int id = m_TypeSpinnerCtrl.getSelectedItemPosition();

        m_ErrorCtrl.setTextColor(0xFFB00000);

        if (server.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_server));
        } else if (id == 0 && company.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_company));
        } else if (user.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_user));
        } else if (password.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_password));
        } else {
            m_ErrorCtrl.setVisibility(View.INVISIBLE);
            m_ErrorCtrl.setText("");

            // A new task object is made for each attempt and kept in m_login for LoginComplete.
            m_login = new LoginTask();
            m_login.SetHandler(handler);
            m_login.SetContext(getApplicationContext());

            String encpass = LoginEncryption.LoginEncrypt(password);

            BeginBusy(true);

            m_login.execute(server, type, company, user, encpass);
        }
    }

    /**
     * Validates like DoLogin but without a password, then maps the spinner position to a login
     * type: 1 gives blackboard, 2 gives moodle, and anything else gives acumanager.
     */
    public void DoJoin() {
        String server = m_ServerEditCtrl.getText().toString().trim();
        String company = m_CompanyEditCtrl.getText().toString().trim();
        String user = m_UserEditCtrl.getText().toString().trim();
        String type;

        int id = m_TypeSpinnerCtrl.getSelectedItemPosition();

        m_ErrorCtrl.setTextColor(0xFFB00000);

        if (server.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_server));
        } else if (id == 0 && company.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_company));
        } else if (user.isEmpty()) {
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_user));
        } else {
            m_ErrorCtrl.setVisibility(View.INVISIBLE);
            m_ErrorCtrl.setText("");

            switch (id) {
                case 1:
                    type = "blackboard";
                    break;
                case 2:
                    type = "moodle";
                    break;
                default:
                    type = "acumanager";
            }

            m_search = new GetRoomListTask();
            m_search.SetHandler(handler);
            m_search.SetContext(getApplicationContext());

            // Parameters for the room listing request. groupid is sent only for position 0,
            // matching the company check above. Company and user are URL-encoded while the fixed
            // values are not, so a user typed as a b is sent as a+b.
            Hashtable<String, String> params = new Hashtable<String, String>();

            params.put("functionid", "get_content_list");
            params.put("moduletype", "acuconference");
            params.put("startpos", "0");
            params.put("recordcount", "0");
            params.put("conflisttype", "1");

            if (id == 0)
                params.put("groupid", URLEncoder.encode(company));

            params.put("username", URLEncoder.encode(user));
            params.put("logintype", type);

            // Kept in a field because SearchComplete saves this exact string as JoinRequest.
            m_search_request = Tools.paramsToString(params);

            BeginBusy(false);

            m_search.execute(server, m_search_request);
        }
    }

    /**
     * true shows the login message and false the search message, both on the same reused dialog.
     */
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
     * Runs on handler's code 0. On success, the trimmed fields are read again from the controls
     * and stored in GrobalParams together with the user ID, LMS type, URLs and unique code from
     * the task; they are then saved to preferences and ListActivity opens, leaving this activity
     * on the back stack. On failure, the task's error text is shown in red.
     */
    public void LoginComplete() {
        if (m_login.GetResult()) {

            m_ErrorCtrl.setTextColor(0xFF00B000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.ok_login));

            m_Params.Server = m_ServerEditCtrl.getText().toString().trim();
            m_Params.Type = m_TypeSpinnerCtrl.getSelectedItemPosition();
            m_Params.Company = m_CompanyEditCtrl.getText().toString().trim();
            m_Params.User = m_UserEditCtrl.getText().toString().trim();
            m_Params.Password = m_PasswordEditCtrl.getText().toString().trim();

            m_Params.UserID = m_login.m_sUserID;
            m_Params.LMSType = m_login.m_LMSType;
            m_Params.GetKeyURL = m_login.m_sKeyURL;
            m_Params.GetUserCourseListURL = m_login.m_sCourseURL;
            m_Params.GetCourseFolderListURL = m_login.m_sFolderURL;
            m_Params.AMUniqueCode = m_login.m_sAMUniqueCode;

            // Must come after GrobalParams is filled, because it writes from m_Params rather than
            // from the controls.
            SaveLoginConfig();

            m_ErrorCtrl.setText("");

            Intent i = new Intent(this, ListActivity.class);
            startActivity(i);
        } else {
            m_ErrorCtrl.setTextColor(0xFFB00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(m_login.GetError());
        }
    }

    /**
     * Runs on handler's code 1 and mirrors LoginComplete for join mode. It also hands the found
     * rooms to ListActivity through GrobalParams.JoinRooms.
     */
    public void SearchComplete() {
        if (m_search.GetResult()) {

            m_ErrorCtrl.setTextColor(0xFF00B000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.ok_search));

            m_Params.JoinServer = m_ServerEditCtrl.getText().toString().trim();
            m_Params.JoinType = m_TypeSpinnerCtrl.getSelectedItemPosition();
            m_Params.JoinCompany = m_CompanyEditCtrl.getText().toString().trim();
            m_Params.JoinUser = m_UserEditCtrl.getText().toString().trim();

            m_Params.JoinRequest = m_search_request;
            m_Params.JoinRooms = m_search.m_Rooms;

            SaveJoinConfig();

            m_ErrorCtrl.setText("");

            Intent i = new Intent(this, ListActivity.class);
            startActivity(i);
        } else {
            m_ErrorCtrl.setTextColor(0xFFB00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(m_search.GetError());
        }
    }
}
