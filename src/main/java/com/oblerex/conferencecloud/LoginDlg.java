/*
 * Collects a user, a password and, for non-LMS logins, a company, then checks them against
 * GrobalParams and the company list before running a LoginTask or LoginLMSTask. The dialog's own
 * handler receives the task's code 0 and calls LoginComplete. On success, LoginComplete forwards
 * code 20 with the room index in arg1 to the handler given through setHandler. LoginComplete never
 * dismisses the dialog; only Cancel does so here.
 */
package com.oblerex.conferencecloud;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.task.LoginLMSTask;
import com.oblerex.conferencecloud.task.LoginTask;
import com.oblerex.conferencecloud.util.LoginEncryption;

import java.util.List;

/**
 * Second-step login shown over a room list. A regular user logs in with a company from m_companys.
 * Blackboard or moodle users log in to the LMS instead. The caller must set m_LMSType, m_companys,
 * m_RoomIndex, m_authorID, m_sessionID and the handler before showing it.
 */
public class LoginDlg extends Dialog
{
    private GrobalParams m_Params;

    /**
     * Public results of the last DoLogin, trimmed from the fields before validation, so they hold
     * the last attempt even if it was rejected.
     */
    public String m_user;
    public String m_password;
    public String m_company;
    private LoginTask m_login;
    private LoginLMSTask m_loginLMS;
    /**
     * Receives code 20 on success. It must be set before a login completes, because LoginComplete
     * uses it without a null check.
     */
    private Handler m_caller = null;

    public int m_RoomIndex;
    public String m_LMSType;
    public String m_authorID;
    public String m_sessionID;

    /**
     * Taken from LoginTask only on a non-LMS completion, whether or not that login succeeded.
     */
    public String m_userID;
    /**
     * Set true in onCreate when the type is blackboard or moodle, compared case-insensitively; any
     * other type keeps the company login.
     */
    public boolean m_lms = false;
    /**
     * Set true whenever a non-LMS login completes, even a failed one.
     */
    public boolean m_bLoginUser = false;
    public List<String> m_companys;

    private EditText m_userCtrl;
    private EditText m_passwordCtrl;
    private EditText m_companyCtrl;
    private ProgressBar m_progressCtrl;
    private TextView m_titleCtrl;
    private TextView m_errorCtrl;
    private TableRow m_companyRowCtrl;
    private TableRow m_passwordRowCtrl;
    private Button m_OkCtrl;
    private Button m_CancelCtrl;

    private final Context m_context;

    /**
     * Returns true only for code 0, so other codes fall through to the Handler's own
     * handleMessage.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean bFinished = false;

            if (msg.what == 0) {
                LoginComplete();
                bFinished = true;
            }

            return bFinished;
        }
    });

    public LoginDlg(Context context) {
        super(context);
        m_context = context;
    }

    public LoginDlg(Context context, int theme) {
        super(context, theme);
        m_context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dlg_login);

        m_progressCtrl = (ProgressBar)findViewById(R.id.progressLoginDlg);

        m_titleCtrl = (TextView)findViewById(R.id.editTextTitle);
        m_errorCtrl = (TextView)findViewById(R.id.textLoginDlgError);

        m_companyCtrl = (EditText)findViewById(R.id.editLoginDlgCompany);
        m_userCtrl = (EditText)findViewById(R.id.editLoginDlgUser);
        m_passwordCtrl = (EditText)findViewById(R.id.editLoginDlgPassword);
        m_OkCtrl = (Button)findViewById(R.id.btnDlgLoginok);
        m_CancelCtrl = (Button)findViewById(R.id.btnDlgLogincancel);

        m_companyRowCtrl = (TableRow)findViewById(R.id.tableDlgRow1);
        m_passwordRowCtrl = (TableRow)findViewById(R.id.tableDlgRow3);

        m_Params = GrobalParams.GetInstance();

        m_errorCtrl.setText("");

        // m_LMSType must be non-null here. For an LMS type, the company row is hidden and the
        // title names that LMS.
        if (m_LMSType.compareToIgnoreCase("blackboard") == 0) {
            m_titleCtrl.setText(R.string.login_bb);
            m_companyRowCtrl.setVisibility(View.GONE);
            m_lms = true;
        } else if (m_LMSType.compareToIgnoreCase("moodle") == 0) {
            m_titleCtrl.setText(R.string.login_moodle);
            m_companyRowCtrl.setVisibility(View.GONE);
            m_lms = true;
        }
        m_companyCtrl.setText(m_Params.Company);
        // LMS users get the saved individual name and others the main login user; the saved
        // password prefills both cases.
        if (!m_lms)
            m_userCtrl.setText(m_Params.User);
        else
            m_userCtrl.setText(m_Params.IndividualUser);
        m_passwordCtrl.setText(m_Params.Password);

        m_OkCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                DoLogin();
            }
        });

        m_CancelCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                m_errorCtrl.setText("");
                dismiss();
            }
        });

        super.onCreate(savedInstanceState);
    }

    public void setHandler(Handler h) { m_caller = h; }

    /**
     * Disabling OK stops a second task from starting while one runs; EndQuery re-enables it.
     */
    public void BeginQuery()
    {
        m_progressCtrl.setVisibility(View.VISIBLE);
        m_OkCtrl.setEnabled(false);
        m_errorCtrl.setTextColor(0xFF0000B0);
        m_errorCtrl.setText(m_context.getString(R.string.login_in_progress));
    }

    public void EndQuery()
    {
        m_progressCtrl.setVisibility(View.GONE);
        m_OkCtrl.setEnabled(true);
    }

    /**
     * Logs in against JoinServer, checking in order the company (non-LMS only), user and password,
     * then that the user differs case-insensitively from JoinUser, then that the company appears
     * in m_companys. Only the first failed check is shown.
     */
    public void DoLogin() {
        String server = m_Params.JoinServer;
        String author = m_Params.JoinUser;
        String type = "acumanager";
        boolean bFound = false;

        m_company = m_companyCtrl.getText().toString().trim();
        m_user = m_userCtrl.getText().toString().trim();
        m_password = m_passwordCtrl.getText().toString().trim();

        m_errorCtrl.setTextColor(0xFFB00000);

        // Case-insensitive lookup, so with m_companys holding Sales, typing sales matches.
        // m_companys must be non-null even for LMS logins, because this loop runs before the LMS
        // branch.
        for (int i = 0; i < m_companys.size(); ++i) {
            if (m_companys.get(i).compareToIgnoreCase(m_company) == 0) {
                bFound = true;
                break;
            }
        }

        if (!m_lms && m_company.isEmpty()) {
            m_errorCtrl.setVisibility(View.VISIBLE);
            m_errorCtrl.setText(m_context.getString(R.string.error_company));
        } else if (m_user.isEmpty()) {
            m_errorCtrl.setVisibility(View.VISIBLE);
            m_errorCtrl.setText(m_context.getString(R.string.error_user));
        } else if (m_password.isEmpty()) {
            m_errorCtrl.setVisibility(View.VISIBLE);
            m_errorCtrl.setText(m_context.getString(R.string.error_password));
        } else if (m_user.compareToIgnoreCase(author) == 0) {
            m_errorCtrl.setVisibility(View.VISIBLE);
            m_errorCtrl.setText(m_context.getString(R.string.error_author));
        } else if (!m_lms && bFound == false) {
            m_errorCtrl.setVisibility(View.VISIBLE);
            m_errorCtrl.setText(m_context.getString(R.string.error_wrongcompany));
        } else {
            String encpass = LoginEncryption.LoginEncrypt(m_password);
            BeginQuery();

            if (!m_lms) {

                m_login = new LoginTask();
                m_login.SetHandler(handler);
                m_login.SetContext(m_context);

                m_login.execute(server, type, m_company, m_user, encpass);
            } else {

                // The LMS user name is saved to preferences and GrobalParams before the task runs,
                // so it is kept even if the login fails.
                SharedPreferences config = m_context.getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = config.edit();

                editor.putString("IndividualName", m_user);
                editor.apply();

                m_Params.IndividualUser = m_user;

                m_loginLMS = new LoginLMSTask();
                m_loginLMS.SetHandler(handler);
                m_loginLMS.SetContext(m_context);
                // The room index is passed to the task and is also returned to the caller in
                // LoginComplete.
                m_loginLMS.m_RoomIndex = m_RoomIndex;
                m_loginLMS.execute(server, m_authorID, m_user, encpass, m_sessionID);
            }
        }
    }

    /**
     * Re-enables the form, then reads the result from whichever task DoLogin started, chosen by
     * m_lms.
     */
    public void LoginComplete() {
        boolean bOK;
        String error;
        Message msg;

        EndQuery();

        if (!m_lms) {
            bOK = m_login.GetResult();
            error = m_login.GetError();
            m_userID = m_login.m_sUserID;
            m_bLoginUser = true;
        } else {
            bOK = m_loginLMS.GetResult();
            error = m_loginLMS.GetError();
        }

        if (bOK) {
            m_errorCtrl.setTextColor(0xFF00B000);
            m_errorCtrl.setText(m_context.getString(R.string.ok_login));

            msg = m_caller.obtainMessage();

            // Code 20 with arg1 tells the caller which room, by index, the successful login was
            // for.
            msg.what = 20;
            msg.arg1 = m_RoomIndex;
            m_caller.sendMessage(msg);
        } else {
            m_errorCtrl.setTextColor(0xFFB00000);
            m_errorCtrl.setText(error);
        }
    }

    /**
     * Empties the message line but leaves its visibility unchanged.
     */
    public void ClearError()
    {
        m_errorCtrl.setText("");
    }
}
