/*
 * Lets a signed-in user fill in and submit a new conference room, with limits and choices taken
 * from the user's server-side configuration. On resume it starts GetUserConfConfigTask. The shared
 * handler routes each finished task by message code to OnLoadComplete, OnCreateComplete or
 * OnGetFolderComplete. OnLoadComplete fills the form, the group flags and the LMS course list.
 * Picking another course either reuses its cached folders or fetches them with GetCourseFolderTask
 * and caches them in m_Courses. OnCreate validates the fields, builds a parameter table and runs
 * CreateRoomTask, whose success opens the room list; which LMS rows and access options appear
 * depends on GrobalParams.LMSType.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.LMSCourse;
import com.oblerex.conferencecloud.data.LMSFolder;
import com.oblerex.conferencecloud.data.UserProperty;
import com.oblerex.conferencecloud.task.CreateRoomTask;
import com.oblerex.conferencecloud.task.GetCourseFolderTask;
import com.oblerex.conferencecloud.task.GetUserConfConfigTask;
import com.oblerex.conferencecloud.util.PasswordEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class NewRoomActivity extends Activity {

    /**
     * Modal dialog shown while folders are fetched or a room is created; the first user load uses
     * m_progressPanel instead.
     */
    private ProgressDialog m_busyDlg;
    private RelativeLayout m_progressPanel;
    private LinearLayout m_contentPanel;
    private TextView m_ErrorCtrl;
    private EditText m_TitleEditCtrl;
    private EditText m_EmailEditCtrl;
    private EditText m_DescriptionEditCtrl;
    private EditText m_MaxParticipantEditCtrl;
    private EditText m_MaxSpeakerEditCtrl;
    private Spinner m_ConfModeSpinnerCtrl;
    private Spinner m_StartModeSpinnerCtrl;
    private Spinner m_QualitySpinnerCtrl;
    private Switch m_RecordingSwitchCtrl;
    private Switch m_AutoAcceptSwitchCtrl;
    private RadioButton m_EveryoneRadioCtrl;
    private RadioButton m_AccessCodeRadioCtrl;
    private RadioButton m_GroupRadioCtrl;
    private RadioButton m_CourseRadioCtrl;
    private TextView m_SecurityCtrl;
    private Spinner m_CourseSpinnerCtrl;
    private Spinner m_FolderSpinnerCtrl;
    private ImageButton m_CreateButton;

    private final int ACCESSCODE_DIALOG = 1;
    private final int GROUP_CHOICE_DIALOG = 2;
    /**
     * Parallel arrays: m_bSelectedGroups[i] tells whether m_Groups[i] is chosen. Both are built in
     * OnLoadComplete and read by the group dialog and by OnCreate, so they stay null until a user
     * load succeeds.
     */
    private String[] m_Groups;
    private boolean[] m_bSelectedGroups;

    private TextView m_LMSCtrl; //First row of the extra field, LMS course and folder.
    private TableRow m_LMSSpaceRowCtrl;
    private TableRow m_LMSTitleRowCtrl;
    private TableRow m_LMSCourseRowCtrl;
    private TableRow m_LMSFolderRowCtrl;

    private TableLayout m_NewTableCtrl;
    private GetUserConfConfigTask m_getUser = null;
    private GetCourseFolderTask m_getFolder = null;
    private UserProperty m_User = null;
    private GrobalParams m_Params = null;
    /**
     * Replaced by the loaded course list in OnLoadComplete; each course's Folders list is filled
     * later by OnGetFolderComplete when it starts out empty.
     */
    private List<LMSCourse> m_Courses = new ArrayList<LMSCourse>();
    private CreateRoomTask m_createRoom;
    /**
     * Course spinner position whose folders are shown. Because it starts at 0, the automatic
     * selection of position 0 does not fetch folders, since OnLoadComplete already fills course
     * 0's folders.
     */
    private int m_SelectedCourseIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(R.style.AppThemeBody);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newroom);

        // Returning false lets the scroll view still handle the touch; the listener only hides the
        // keyboard on any touch in the form.
        findViewById(R.id.scrollNewView).setOnTouchListener (new View.OnTouchListener () {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Tools.hideSoftKeyboard(v);
                return false;
            }
        });

        //Create a new progress dialog
        m_busyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        m_progressPanel = (RelativeLayout)findViewById(R.id.layoutNewProgressPanel);
        m_contentPanel = (LinearLayout)findViewById(R.id.layoutNewContentPanel);
        // The form stays hidden behind the progress panel until OnLoadComplete decides what to
        // show.
        m_progressPanel.setVisibility(View.VISIBLE);
        m_contentPanel.setVisibility(View.GONE);

        m_ErrorCtrl = (TextView)findViewById(R.id.textNewError);
        m_TitleEditCtrl = (EditText)findViewById(R.id.editNewTitle);
        m_EmailEditCtrl = (EditText)findViewById(R.id.editNewEmail);
        m_DescriptionEditCtrl = (EditText)findViewById(R.id.editNewDescription);
        m_MaxParticipantEditCtrl = (EditText)findViewById(R.id.editNewMaxP);
        m_MaxSpeakerEditCtrl = (EditText)findViewById(R.id.editNewMaxS);
        m_ConfModeSpinnerCtrl = (Spinner)findViewById(R.id.SpinnerNewConfMode);
        m_StartModeSpinnerCtrl = (Spinner)findViewById(R.id.spinnerNewStartMode);
        m_QualitySpinnerCtrl = (Spinner)findViewById(R.id.spinnerNewQuality);
        m_RecordingSwitchCtrl = (Switch)findViewById(R.id.switchNewRecording);
        m_AutoAcceptSwitchCtrl = (Switch)findViewById(R.id.switchNewAutoAccept);
        m_EveryoneRadioCtrl = (RadioButton)findViewById(R.id.radioNewEveryone);
        m_AccessCodeRadioCtrl = (RadioButton)findViewById(R.id.radioNewAccessCode);
        m_GroupRadioCtrl = (RadioButton)findViewById(R.id.radioNewGroup);
        m_CourseRadioCtrl = (RadioButton)findViewById(R.id.radioNewCourse);
        m_SecurityCtrl = (TextView)findViewById(R.id.textNewSecurity);
        m_CourseSpinnerCtrl = (Spinner)findViewById(R.id.spinnerNewCourse);
        m_FolderSpinnerCtrl = (Spinner)findViewById(R.id.spinnerNewFolder);
        m_LMSCtrl = (TextView)findViewById(R.id.textNewLabelLMS);
        m_LMSSpaceRowCtrl = (TableRow)findViewById(R.id.tableRowSpace1);
        m_LMSTitleRowCtrl = (TableRow)findViewById(R.id.tableRowLSMTitle);
        m_LMSCourseRowCtrl = (TableRow)findViewById(R.id.tableRowCourse);
        m_LMSFolderRowCtrl = (TableRow)findViewById(R.id.tableRowFolder);
        m_NewTableCtrl = (TableLayout)findViewById(R.id.tableNew);
        m_CreateButton = (ImageButton)findViewById(R.id.imageNewRoomCreate);

        m_Params = GrobalParams.GetInstance();

        // With BlackBoard or Moodle, the group option is hidden and the course option is
        // preselected. Any other LMSType hides all four LMS rows and the course option.
        if (m_Params.LMSType.compareToIgnoreCase("blackboard") == 0) {
            m_LMSCtrl.setText("BlackBoard");
            m_GroupRadioCtrl.setVisibility(View.GONE);
            m_CourseRadioCtrl.setChecked(true);
        }
        else if (m_Params.LMSType.compareToIgnoreCase("moodle") == 0) {
            m_LMSCtrl.setText("Moodle");
            m_GroupRadioCtrl.setVisibility(View.GONE);
            m_CourseRadioCtrl.setChecked(true);
        }
        else {
            //Hide the LMS part
            m_LMSSpaceRowCtrl.setVisibility(View.GONE);
            m_LMSTitleRowCtrl.setVisibility(View.GONE);
            m_LMSCourseRowCtrl.setVisibility(View.GONE);
            m_LMSFolderRowCtrl.setVisibility(View.GONE);

            m_CourseRadioCtrl.setVisibility(View.GONE);
        }

        m_CourseSpinnerCtrl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reselecting the current course does nothing. m_SelectedCourseIndex is updated
                // before any fetch, so choosing the same course again does not repeat a failed
                // fetch; another course must be picked first.
                if (m_SelectedCourseIndex != position  && m_Courses.size() >= position) {
                    m_SelectedCourseIndex = position;
                    List<LMSFolder> folders = m_Courses.get(position).Folders;
                    // Folders already cached for this course are shown at once. An empty list,
                    // whether never fetched or fetched with no folders, triggers a request.
                    if (folders.size() > 0) {
                        ArrayAdapter<String> adapterf = new ArrayAdapter<String>(NewRoomActivity.this, android.R.layout.simple_spinner_item);
                        // For Moodle, a blank first entry stands for no folder, so folder
                        // positions shift by one; OnCreate undoes this with fid-1.
                        if (m_Params.LMSType.compareToIgnoreCase("moodle") == 0)
                            adapterf.add("");
                        for (int j = 0; j < folders.size(); j++) {
                            adapterf.add(folders.get(j).Name);
                        }
                        adapterf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        m_FolderSpinnerCtrl.setAdapter(adapterf);
                        m_FolderSpinnerCtrl.setSelection(0);
                    }
                    else {
                        m_getFolder = new GetCourseFolderTask();
                        m_getFolder.SetHandler(handler);
                        m_getFolder.SetContext(getApplicationContext());
                        m_getFolder.m_CourseSectionFormat = m_Courses.get(position).SectionFormat;
                        m_getFolder.m_CourseStartDate = m_Courses.get(position).StartDate;
                        // The task carries the course index so OnGetFolderComplete stores the
                        // folders on the course that asked, even if the selection changes
                        // meanwhile.
                        m_getFolder.m_CourseIndex = position;
                        BeginBusy();
                        m_getFolder.execute(new String[]{m_Params.GetCourseFolderListURL, m_Courses.get(position).CourseId});
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shared by every task started here and dispatches on msg.what. Code 2 does not call EndBusy
     * because the user load shows the progress panel, not m_busyDlg. Returning true marks every
     * message as handled, including unknown codes.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2){
                OnLoadComplete();
            }
            else if (msg.what == 3){
                EndBusy();
                OnCreateComplete();
            }
            else if (msg.what == 55){
                EndBusy();
                OnGetFolderComplete();
            }
            return true;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();

        //check if need to load user information
        boolean bNeedLoad = false;
        // The user configuration loads on the first resume and again on any resume where the last
        // load did not succeed. A successful load is kept across pauses.
        if (m_getUser == null)
            bNeedLoad = true;
        else{
            if (!m_getUser.GetResult())
                bNeedLoad = true;
        }
        if (bNeedLoad){
            m_getUser = new GetUserConfConfigTask();
            m_getUser.SetHandler(handler);
            m_getUser.SetContext(getApplicationContext());
            m_getUser.execute(new String[]{m_Params.Server, m_Params.UserID});
        }

        // Clears any leftover message, such as the room-created notice shown before moving to the
        // room list.
        m_ErrorCtrl.setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientation cases only break, so a configuration change delivered here does nothing
        // beyond the superclass call.
        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    public void OnBack (View theButton) {
        finish();
    }

    public void OnLoadComplete(){

        // On failure the table and create button are hidden and only the error text stays, so the
        // form cannot be submitted without a loaded user.
        if (m_getUser.GetResult()) {
            m_ErrorCtrl.setVisibility(View.INVISIBLE);
            m_ErrorCtrl.setText("");
            m_progressPanel.setVisibility(View.GONE);
            m_contentPanel.setVisibility(View.VISIBLE);
            m_NewTableCtrl.setVisibility(View.VISIBLE);
            m_CreateButton.setVisibility(View.VISIBLE);

            m_User = m_getUser.m_user;
            m_Courses = m_getUser.m_Courses;

            // A group whose name equals m_Params.Company, ignoring case, starts selected. For
            // example, groups ["Sales","ACME"] with Company "acme" give flags [false,true].
            m_Groups = new String[m_User.Groups.size()];
            m_bSelectedGroups = new boolean[m_User.Groups.size()];
            for (int i = 0; i < m_User.Groups.size(); i ++){
                m_Groups[i] = m_User.Groups.get(i);
                if (m_Groups[i].equalsIgnoreCase(m_Params.Company))
                    m_bSelectedGroups[i] = true;
                else
                    m_bSelectedGroups[i] = false;
            }
            //create default room title
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd");
            String date = sDateFormat.format(new Date());
            String room = "Room_";
            room += date;
            m_TitleEditCtrl.setText(room);

            // The user's limits prefill the count fields, and OnCreate later rejects counts above
            // these same values.
            m_MaxParticipantEditCtrl.setText(m_User.MaxParticipant );
            m_MaxSpeakerEditCtrl.setText( m_User.MaxSpeaker );

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            // The host-only entry is always first; the any-one entry is added only when StartMode
            // is "0". OnCreate sends 1 minus the position, so position 0 gives startmode 1.
            adapter.add(getString(R.string.new_startmode_host));
            if (m_User.StartMode.equals("0"))
                adapter.add(getString(R.string.new_startmode_any));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_StartModeSpinnerCtrl.setAdapter(adapter);

            ArrayAdapter<String> adapterq = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            // ConfQuality is the highest quality index offered, and entries are added
            // cumulatively, so q = 2 gives three entries. The selection is clamped to the second
            // entry once there is more than one: q = 3 still selects position 1. Non-numeric
            // ConfQuality makes Integer.valueOf throw.
            int q = Integer.valueOf( m_User.ConfQuality );
            if (q >= 0)
                adapterq.add(getString(R.string.new_quality_640));
            if (q >= 1)
                adapterq.add(getString(R.string.new_quality_800));
            if (q >= 2)
                adapterq.add(getString(R.string.new_quality_960));
            if (q >= 3)
                adapterq.add(getString(R.string.new_quality_1280));
            if (q >= 4)
                adapterq.add(getString(R.string.new_quality_1920));
            adapterq.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_QualitySpinnerCtrl.setAdapter(adapterq);
            q = q >=1 ? 1 : q;
            m_QualitySpinnerCtrl.setSelection(q);

            if (m_Params.LMSType.compareToIgnoreCase("blackboard") == 0 ||
                    m_Params.LMSType.compareToIgnoreCase("moodle") == 0){
                ArrayAdapter<String> adapterc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                List<LMSFolder> folders = new ArrayList<LMSFolder>();
                for (int i = 0; i < m_Courses.size(); i ++)
                    adapterc.add(m_Courses.get(i).CourseId);
                // With no courses the method stops here. Everything above, including the title,
                // limits and quality, is already set, so the form remains usable.
                if (adapterc.getCount() <= 0)
                    return;

                adapterc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_CourseSpinnerCtrl.setAdapter(adapterc);
                m_CourseSpinnerCtrl.setSelection(0);

                ArrayAdapter<String> adapterf = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                // Course 0's folders come only from the user load and are never fetched by the
                // selection listener (see m_SelectedCourseIndex). For Moodle, the blank entry is
                // prepended only when there is at least one folder.
                folders = m_Courses.get(0).Folders;
                if (folders.size() > 0 && m_Params.LMSType.compareToIgnoreCase("moodle") == 0)
                    adapterf.add("");
                for (int i=0; i < folders.size(); i ++)
                    adapterf.add(folders.get(i).Name);
                adapterf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_FolderSpinnerCtrl.setAdapter(adapterf);
                if (m_Params.LMSType.compareToIgnoreCase("moodle") == 0)
                    m_FolderSpinnerCtrl.setSelection(0);
            }
        }
        else {
            m_ErrorCtrl.setTextColor(0xffb00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(m_getUser.GetError());
            m_progressPanel.setVisibility(View.GONE);
            m_contentPanel.setVisibility(View.VISIBLE);
            m_NewTableCtrl.setVisibility(View.GONE);
            m_CreateButton.setVisibility(View.INVISIBLE);

        }
    }

    public void OnGetFolderComplete(){
        if (m_getFolder.GetResult()){
            List<LMSFolder> folders = m_getFolder.m_Folders;
            // On success the fetched list is cached on the course at m_CourseIndex. Later
            // selections of that course reuse it without a request, unless the list is empty.
            m_Courses.get(m_getFolder.m_CourseIndex).Folders = folders;
            m_ErrorCtrl.setVisibility(View.INVISIBLE);
            m_ErrorCtrl.setText("");
            m_CreateButton.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapterf = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            if (folders.size() > 0&& m_Params.LMSType.compareToIgnoreCase("moodle") == 0)
                adapterf.add("");
            for (int i=0; i < folders.size(); i ++)
                adapterf.add(folders.get(i).Name);
            adapterf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_FolderSpinnerCtrl.setAdapter(adapterf);
            m_FolderSpinnerCtrl.setSelection(0);
        }
        else{
            m_ErrorCtrl.setTextColor(0xffb00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(m_getFolder.GetError());
            // After a failed folder fetch the create button stays hidden until a later folder
            // fetch or user load succeeds.
            m_CreateButton.setVisibility(View.INVISIBLE);
        }
    }

    public void OnCreate (View theButton) {
        //hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_TitleEditCtrl.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_EmailEditCtrl.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_MaxParticipantEditCtrl.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_MaxSpeakerEditCtrl.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(m_DescriptionEditCtrl.getWindowToken(), 0);

        m_ErrorCtrl.setTextColor(0xffb00000);
        String title = m_TitleEditCtrl.getText().toString().trim();
        String email = m_EmailEditCtrl.getText().toString().trim();
        String desc = m_DescriptionEditCtrl.getText().toString().trim();
        String maxuser =  m_MaxParticipantEditCtrl.getText().toString().trim();
        String maxspeaker = m_MaxSpeakerEditCtrl.getText().toString().trim();

        //validity check
        int iMaxuser = 0, iLimitMaxuser = 0;
        boolean bWrongMaxUser = false;

        if (!maxuser.isEmpty())
            iMaxuser = Integer.valueOf( maxuser );
        if (!m_User.MaxParticipant.isEmpty())
            iLimitMaxuser = Integer.valueOf( m_User.MaxParticipant );
        if (iMaxuser > iLimitMaxuser)
            bWrongMaxUser = true;

        int iMaxspeaker = 0, iLimitMaxspeaker = 0;
        boolean bWrongMaxSpeaker = false;

        if (!maxspeaker.isEmpty())
            iMaxspeaker = Integer.valueOf( maxspeaker );
        if (!m_User.MaxSpeaker.isEmpty())
            iLimitMaxspeaker = Integer.valueOf( m_User.MaxSpeaker );
        if (iMaxspeaker > iLimitMaxspeaker)
            bWrongMaxSpeaker = true;

        // The checks run in this order and only the first failure is shown. In access-code and
        // group modes, m_SecurityCtrl holds the value chosen in OnAccessCode or the group dialog,
        // so an empty label means nothing was chosen.
        if (title.isEmpty()){
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_title));
        } else if (bWrongMaxUser){
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_maxuser));
        } else if (bWrongMaxSpeaker){
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_maxspeaker));
        } else if (m_AccessCodeRadioCtrl.isChecked() && m_SecurityCtrl.getText().toString().trim().isEmpty()){
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_accesscode));
        }
        else if (m_GroupRadioCtrl.isChecked() && m_SecurityCtrl.getText().toString().trim().isEmpty()){
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.error_group));
        }
        else{
            m_ErrorCtrl.setVisibility(View.INVISIBLE);
            m_ErrorCtrl.setText("");
            //Create a new room task
            m_createRoom = new CreateRoomTask();
            m_createRoom.SetHandler(handler);
            m_createRoom.SetContext(getApplicationContext());

            Hashtable<String, String> params = new Hashtable<String, String>();
            // Title, email, description and the LMS ids are URL-encoded with single-argument
            // URLEncoder.encode, while the count fields are sent as typed.
            params.put("functionid", "create_conf_room");
            params.put("userid", m_Params.UserID);
            params.put("title", URLEncoder.encode(title) );
            params.put("email", URLEncoder.encode(email));
            params.put("description", URLEncoder.encode(desc));
            params.put("maxuser", m_MaxParticipantEditCtrl.getText().toString().trim());
            params.put("maxspeaker", m_MaxSpeakerEditCtrl.getText().toString().trim());
            // Any selected item id above 1 is raised by one, so ids 0, 1, 2 and 3 send confmode 0,
            // 1, 3 and 4.
            long value = m_ConfModeSpinnerCtrl.getSelectedItemId();
            if (value > 1)
                value ++;
            params.put("confmode", String.valueOf(value));
            //0 - any one can start, 1 - only host can start
            params.put("startmode", String.valueOf(1-m_StartModeSpinnerCtrl.getSelectedItemId()));
            // ArrayAdapter item ids equal positions, so this sends the quality position, 0 for the
            // first entry.
            params.put("confquality", String.valueOf( m_QualitySpinnerCtrl.getSelectedItemId() ) );
            value = 0;
            if (m_RecordingSwitchCtrl.isChecked())
                value = 1;
            params.put("freerecording", String.valueOf( value ) );
            value = 0;
            if (m_AutoAcceptSwitchCtrl.isChecked())
                value = 1;
            params.put("autoaccept", String.valueOf(value));

            //prepare security parameters
            value = 0;      //Everyone
            String authstring = "";
            if (m_AccessCodeRadioCtrl.isChecked()) {            //Access Code
                // The access code from m_SecurityCtrl was trimmed in the dialog and is sent only
                // after passing through PasswordEncryption.PasswordEncrypt.
                value = 2;
                String accesscode = m_SecurityCtrl.getText().toString();
                authstring = PasswordEncryption.PasswordEncrypt(accesscode);
            }
            else if (m_GroupRadioCtrl.isChecked()){             //User Group selection
                // Selected group names are joined with '|', so Sales and ACME give "Sales|ACME".
                // Everyone mode leaves authvalue empty.
                value = 1;
                for(int i = 0; i < m_Groups.length; i ++) {
                    if (m_bSelectedGroups[i]) {
                        if (authstring.isEmpty())
                            authstring = m_Groups[i];
                        else
                            authstring += "|" + m_Groups[i];
                    }
                }
            }
            else if (m_CourseRadioCtrl.isChecked()){            //LMS selected course
                // Course mode sends an empty authvalue; the course itself goes out as lmscourse
                // below.
                value = 3;
            }
            params.put("authmode", String.valueOf(value));
            params.put("authvalue", authstring);

            //check LMS selection, get course id and folder id;
            if (m_Params.LMSType.compareToIgnoreCase("blackboard") == 0 ||
                m_Params.LMSType.compareToIgnoreCase("moodle") == 0){
                int cid = m_CourseSpinnerCtrl.getSelectedItemPosition();
                String course = cid < 0 ? "" : m_Courses.get(cid).CourseId;
                // No course (an empty list leaves the spinner without adapter, at -1) or an empty
                // course id sends neither lmscourse nor lmsfolder.
                if (!course.isEmpty()) {
                    // The folder position maps back into the course's Folders list. For Moodle,
                    // fid-1 skips the blank entry, so position 0 sends an empty folder. For
                    // BlackBoard, fid indexes Folders directly, and position 0 also leaves folder
                    // empty because of the fid > 0 test.
                    int fid = m_FolderSpinnerCtrl.getSelectedItemPosition();
                    String folder = "";
                    if (fid > 0){
                        if (m_Params.LMSType.compareToIgnoreCase("blackboard") == 0)
                            folder = m_Courses.get(cid).Folders.get(fid).Section;
                        else
                            folder = m_Courses.get(cid).Folders.get(fid-1).Section;
                    }
                    params.put("lmscourse", URLEncoder.encode(course));
                    params.put("lmsfolder", URLEncoder.encode(folder));
                }
            }

            String params_str = Tools.paramsToString(params);
            m_createRoom.execute(new String[]{m_Params.Server, params_str});
            BeginBusy();
            return;
        }
        // Only a failing form reaches this point; scrolling to the top brings m_ErrorCtrl with its
        // message into view.
        ScrollView sv = (ScrollView)findViewById(R.id.scrollNewView);
        sv.scrollTo(0, 0);
    }

    public void OnAccessCode (View theButton) {
        // The dialog hides its cancel button, leaving OK. OK closes the dialog only when the code
        // is not blank, copying it into m_SecurityCtrl for OnCreate to check and send.
        final Dialog dialog = new Dialog(this, R.style.AppThemeDialog);
        dialog.setContentView(R.layout.dlg_accesscode);

        TextView error = (TextView)dialog.findViewById(R.id.textAccessCodeDlgError);
        final EditText acc = (EditText)dialog.findViewById(R.id.editAccessCodeDlg);
        Button ok = (Button)dialog.findViewById(R.id.btnAccessCodeDlgok);
        Button cancel = (Button)dialog.findViewById(R.id.btnAccessCodeDlgcancel);
        error.setText("");
        cancel.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accesscode = acc.getText().toString().trim();
                if (accesscode.isEmpty()){
                    error.setText(R.string.error_accesscode);
                }
                else{
                    error.setText("");
                    m_SecurityCtrl.setText(accesscode);
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void OnGroups (View theButton) {
        // Clearing the label first keeps group mode invalid in OnCreate until the dialog's OK
        // rebuilds it.
        m_SecurityCtrl.setText("");
        showDialog(GROUP_CHOICE_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // A managed dialog: showDialog calls this once per id and then reuses the result. It is
        // built from m_Groups and m_bSelectedGroups, so a user load must have succeeded before the
        // first OnGroups.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeGroupDialog);
        switch(id) {
            case GROUP_CHOICE_DIALOG:
                builder.setTitle(R.string.new_groupselection);
                //Show user list
                DialogInterface.OnMultiChoiceClickListener mutiListener =
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                // Ticks write straight into m_bSelectedGroups, so they stick even
                                // if the dialog closes without OK, though m_SecurityCtrl then
                                // stays empty.
                                m_bSelectedGroups[which] = isChecked;
                            }
                        };
                builder.setMultiChoiceItems(m_Groups, m_bSelectedGroups, mutiListener);
                //Now buttons
                DialogInterface.OnClickListener btnListenerg = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Selected names are shown one per line; OnCreate rebuilds the server
                        // value from the same flags with '|' separators.
                        String selectedStr = "";
                        for(int i=0; i<m_bSelectedGroups.length; i++){
                            if (m_bSelectedGroups[i]) {
                                if (selectedStr.isEmpty())
                                    selectedStr = m_Groups[i];
                                else
                                    selectedStr += "\n" + m_Groups[i];
                            }
                        }
                        m_SecurityCtrl.setText(selectedStr);
                    }
                };
                builder.setPositiveButton(getString(R.string.ok), btnListenerg);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    public void OnCreateComplete(){
        // Success starts ListActivity without finishing this activity; onResume clears the message
        // shown here if the user comes back.
        if (m_createRoom.GetResult())
        {
            m_ErrorCtrl.setTextColor(0xff00b000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(getString(R.string.ok_room));
            //Go to roomlist
            Intent i = new Intent(this, ListActivity.class);
            startActivity(i);
        }
        else{
            m_ErrorCtrl.setTextColor(0xffb00000);
            m_ErrorCtrl.setVisibility(View.VISIBLE);
            m_ErrorCtrl.setText(m_createRoom.GetError());
        }
    }

    /**
     * Shows m_busyDlg with the connecting message; the handler dismisses it through EndBusy on
     * codes 3 and 55.
     */
    public void BeginBusy() {
        String msg = getString(R.string.connect_server);
        m_busyDlg.setMessage(msg);
        m_busyDlg.show();
    }

    public void EndBusy() {
        m_busyDlg.dismiss();
    }
}
