/*
 * Runs the in-call screen of a video-conference client. It captures the local camera into a
 * TextureView and pushes each preview frame to the shared ConferenceSession.m_confMediator, either
 * raw, rotated first, or through ConfVideoEncoder, and it draws remote streams on a GLSurfaceView
 * renderer that a background RunnableDraw thread keeps fed. Outgoing actions are JSON strings sent
 * as numbered commands through SendCommand, while incoming events arrive as numbered Messages on
 * mServiceHandler, which updates participants, chat, roles, layout and status indicators. The
 * participant and chat panes sit beside mMainView and are uncovered by sliding its margins in
 * 80-pixel steps from AsyncTasks. onCreate must run AdjustPreviewSize before anything touches the
 * preview checkboxes, onPostCreate attaches the handler and starts drawing, and any pause leaves
 * the conference through Exit.
 */
package com.oblerex.conferencecloud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.service.ConfVideoEncoder;
import com.oblerex.conferencecloud.service.ConferenceMediator;
import com.oblerex.conferencecloud.service.VideoConfig;
import com.oblerex.conferencecloud.service.VideoData;
import com.oblerex.conferencecloud.util.BaseView.VIEWS;
import com.oblerex.conferencecloud.util.ChatAdapter;
import com.oblerex.conferencecloud.util.ChatEntity;
import com.oblerex.conferencecloud.util.ConferenceSession;
import com.oblerex.conferencecloud.util.GL10Renderer;
import com.oblerex.conferencecloud.util.GL20Renderer;
import com.oblerex.conferencecloud.util.GLRenderer;
import com.oblerex.conferencecloud.util.ParticipantAdapter;
import com.oblerex.conferencecloud.util.ParticipantEntity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MainActivity extends Activity implements TextureView.SurfaceTextureListener,Camera.PreviewCallback
{
	/**
	 * Open camera handle, or null when none is open. ReleaseCamera nulls it, and the send that
	 * onPreviewFrame posts compares against it to tell whether its camera is still the current
	 * one.
	 */
	private Camera mCamera;
	/**
	 * Clockwise display rotation last computed by SetOrientation2 (0, 90, 180 or 270); SendVideo
	 * rotates outgoing frames only when this is above zero.
	 */
	private int mCamerDegrees = 0;
	private TextureView mPreview;
	private View mMainView;
	/**
	 * Screen width in pixels as measured by AdjustPreviewSize; every pane slide limit is derived
	 * from it.
	 */
	public int mScreenWidth;
	public int mScreenHeight;
    /**
     * Fixed pixel allowance subtracted from the display height in AdjustPreviewSize to get
     * mScreenHeight.
     */
    public int mStausBarHeight = 38;
	/**
	 * One third of the screen width. It is the width of both side panes and the left margin at
	 * which only the participant pane is uncovered; for a 1920-pixel screen it is 640.
	 */
	private int mLeftMaxWidth; 
	/**
	 * Screen width minus twice mLeftMaxWidth, so mScreenWidth - mRightMaxPadding is the left
	 * margin that uncovers both panes. For 1920 this is 640 and that margin 1280; for 1000 the
	 * third is 333, this is 334 and the margin 666.
	 */
	private int mRightMaxPadding;
	private View mPreviewLayout;
	private View mLeftView;
	private View mRightView;
	/**
	 * Chooses how far a swipe slides mMainView: true uncovers both panes, false only the
	 * participant pane. OnHalfBtnsClick flips it together with the extend button's visibility.
	 */
	private boolean mRightViewShown = true;
	// chat list
	private Button mExtendButton;
	private ListView mChatListView;
	private ChatAdapter mChatAdapter;
	/**
	 * Chat rows shared with mChatAdapter; UpdateChat appends to this same list and then notifies
	 * the adapter.
	 */
	private List<ChatEntity> mChatEntities = new ArrayList<ChatEntity>();
	// input text
	private EditText mChatInput;
	// buttonbar
	private View mButtonBar;
	private View mLayoutBB;
	private View mPresentBB;
	private CheckBox mSpeakerCB;
	/**
	 * Chooses the requested incoming stream: when clicked, checked asks for stream 1 and unchecked
	 * for stream 2 through ChangeVideoStreamQuality.
	 */
	private CheckBox mVideoStreamQulaityCheckBox;
	// preview button
	private CheckBox mPinCB;
	/**
	 * The audio and video boxes mean muted when checked: their click handlers send enable = 0 for
	 * a checked box, and onPreviewFrame stops sending frames while mVideoCB is checked.
	 */
	private CheckBox mAudioCB;
	private CheckBox mVideoCB;
	private CheckBox mSwitchCamCB;

	// button bar buttons
	private View mPopView;
	private PopupWindow mPopWin;
	private Button mPopButton2;
	
	private Button mPopButton4;
	private Button mPopButton5;
	private Button mPopButton6;
	private Button mPopButton8;
		
	// participant
	private ListView mParticipantListView;
	private ParticipantAdapter mParticipantAdp;

	// state button
	private Button mAudioState;
	private Button mVideoState;
	private Button mNewChatState;
    	
	
	/**
	 * Index handed to Camera.open. onCreate sets it from m_Params.bFront and the reported camera
	 * features, SwitchCamera flips it between 0 and 1 when a camera is already open, and SendVideo
	 * treats index 0 specially when rotating.
	 */
	private int mCamId = 1;
	/**
	 * Requested preview format; OpenCamera replaces it with the camera's first supported format
	 * when this one is not offered.
	 */
	private int mPreFormat = ImageFormat.NV21;
	private int mPreWidth;
	private int mPreHeight;
	/**
	 * Bytes per preview frame, computed in OpenCamera from the size and format the camera actually
	 * accepted; it sizes the three callback buffers and is passed as the frame length to
	 * SendVideo.
	 */
	private int mPreviewBufferSize = 0;
	/**
	 * Reference to the latest preview buffer. The camera cycles through the same three buffers, so
	 * its contents are overwritten once the buffer is queued back.
	 */
	private byte[] mFrameData = null;
	private ImageView mNetState;//signal
	private GrobalParams m_Params = null;
	/**
	 * Layout currently shown by the renderer; SwitchViews and message 1056 replace it and queue
	 * the change to mRenderer on the GL thread.
	 */
	protected VIEWS mCurView = VIEWS.VIEW_1V;


	/**
	 * Pixels moved per animation step by the stepped slide methods; AsynMove and AsynMoveRight
	 * divide the travel distance by it to get the step count.
	 */
	private final int SCROLL_SPEED = 80;

	//////////////////////////////////////////////////////////
	
	public static final int NETWORK_TYPE_NONE        = 0;
	public static final int NETWORK_TYPE_FAST_MOBILE = 1;
	public static final int NETWORK_TYPE_SLOW_MOBILE = 2;
	
	/**
	 * Resolution choices per conference quality level, each ordered from the level's ceiling down
	 * to 640x480, so LoadVideoQuality never offers a size above the level.
	 */
	private static final String[] m_v640x480 = { "640x480" };
	private static final String[] m_v800x600 = { "800x600", "640x480" };
	private static final String[] m_v960x720 = { "960x720", "800x600", "640x480" };
	private static final String[] m_v720p = { "1280x720", "960x720", "800x600", "640x480" };
	private static final String[] m_v1080p = { "1920x1080", "1280x720",
			"960x720", "800x600", "640x480" };
	private Spinner m_conf_mode_spinner = null;
	private ArrayAdapter<CharSequence> m_conf_mode_adapter = null;

	private Spinner m_video_quality_spinner = null;
	ArrayAdapter<String> m_video_quality_adapter = null;

	private LinearLayout m_host_menu = null;

	private ConfVideoEncoder mVideoEncoder = null;
	/**
	 * Set from mVideoEncoder.Start() in OpenCamera when hardware encoding is supported; SendVideo
	 * uses it to choose between sending raw frames and forwarding them while feeding the encoder.
	 */
	private boolean m_avc_encoder_avaiable = false;

	private List<ParticipantEntity> mParticipantList = new ArrayList<ParticipantEntity>();

	/**
	 * Last participant row tapped or long-pressed, -1 before any; onContextItemSelected falls back
	 * to it when the list reports no checked row.
	 */
	private int mParticipantLongSel = -1;

	private OrientationEventListener mOrientationListener;
	private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * Uptime in milliseconds of the previous preview frame, 0 until the first one arrives; used
	 * only to log the gap between frames.
	 */
	private long mPreviewFrameTimeStamp = 0;
	
	private GLRenderer mRenderer;
	private GLSurfaceView mGLView;	
	
	/**
	 * Background loop that keeps the GL renderer fed; StartReqVideoTimer starts it and
	 * StopReqVideoTimer stops it.
	 */
	private RunnableDraw mRunnableDraw = new RunnableDraw();
	
	private Timer               mReqVideoTimer;
	private TimerTask           mReqVideoTimerTask;
	/**
	 * Set at the end of onCreate and handed out by GetInstance.
	 */
	private static MainActivity instance = null;

	/**
	 * Handles any message by queuing, on the GL thread, a refresh of every remote video slot into
	 * mRenderer; nothing is queued while mRenderer is null.
	 */
	private Handler mReqVideoHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(mRenderer != null) {
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						
						int videocount = GetVideoCount();
					    
						// The count and each VideoData are read from the mediator on the GL thread
						// at the moment the task runs; a null entry leaves that slot as it was.
						for (int i = 0; i < videocount; i++) {
							VideoData video = GetVideoData(i);
							if (video == null) {
								continue;
							}
							
							mRenderer.UpdateOneFrame(
									i,
									video.GetWidth(),
									video.GetHeight(),
									ColorSpaceCovert(video.GetColorSpace()),
									video.GetVideoData(),
									video.GetName(),
									video.IsActiveSpeaker()
							);
							
						}
					}
				});
				
			}
			
			return true;
		}
	});

	/**
	 * Maps the mediator's colour-space code to the format constant mRenderer expects: 8 to YV12, 9
	 * to GLRenderer.NV12, 10 to NV21, 20 to YUY2, and every other code to GLRenderer.I420.
	 * onPreviewFrame tags outgoing camera frames with 10.
	 */
	private int ColorSpaceCovert(int acuColorSpace) {
		int ret = 0;
		switch(acuColorSpace) {
		case 8:
			ret = ImageFormat.YV12;
			break;
		case 9:
			ret = GLRenderer.NV12;
			break;
		case 10:
			ret = ImageFormat.NV21;
			break;
		case 20:
			ret = ImageFormat.YUY2;
			break;
		default:
			ret = GLRenderer.I420;
			break;
		}
		
		return ret;
	}

	//////////////////////////////////////////////////////////
	public void SaveAudioParam(){
	    // apply() writes asynchronously.
	    SharedPreferences settings = getSharedPreferences(HomeActivity.CONFIG_NAME, Context.MODE_PRIVATE);
        // Stores the four audio tuning values from GrobalParams in the CONFIG_NAME preferences
        // file, each under a key named after its field.
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("fAGCGain", m_Params.fAGCGain );
        editor.putFloat("fDefAGCGain", m_Params.fDefAGCGain );
        editor.putFloat("fAECRatio", m_Params.fAECRatio );
        editor.putInt("nDelay", m_Params.nDelay );
        editor.apply();
	}
	public static MainActivity GetInstance(){
		return instance;
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// setTheme runs before super.onCreate and setContentView so the inflated layout picks up
		// AppThemeBody.
		this.setTheme(R.style.AppThemeBody);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_activity);
		// Keeps the display on for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_Params = GrobalParams.GetInstance();
		
		
		mMainView = findViewById(R.id.view_layout);
		mLeftView = findViewById(R.id.participant_layout);
		mRightView = findViewById(R.id.chat_layout);
		mPreviewLayout = findViewById(R.id.preview_layout);
		mPreview = (TextureView)findViewById(R.id.main_preview_surface);
		mPreview.setSurfaceTextureListener(this);
		// Orientation is read before AdjustPreviewSize, which sizes the preview by it.
		// AdjustPreviewSize also finds the four preview checkboxes, so nothing that touches
		// mPinCB, mAudioCB, mVideoCB or mSwitchCamCB may run before this call.
		mOrientation = getResources().getConfiguration().orientation;
		AdjustPreviewSize();
		
		// Touches on mMainView are fed to this detector: a single tap toggles the button bar and a
		// horizontal fling slides the panes.
		mGestureDetector = new GestureDetector(this, OnGesture);
		mMainView.setOnTouchListener(OnTouch);
		this.findViewById(R.id.collapse_button).setOnClickListener(OnHalfBtnsClick);
		mExtendButton = (Button) this.findViewById(R.id.extend_button);
		mExtendButton.setOnClickListener(OnHalfBtnsClick);
		
		mChatListView = (ListView)findViewById(R.id.main_chat_list);
		mChatAdapter = new ChatAdapter(this, mChatEntities);
		mChatListView.setAdapter(mChatAdapter);
		mChatInput = (EditText) findViewById(R.id.input_text);
		findViewById(R.id.send_button).setOnClickListener(OnSendBtnClick);
		
		mButtonBar = findViewById(R.id.ButtonBar);
		mLayoutBB = findViewById(R.id.main_buttonbar_button1);
		mLayoutBB.setOnClickListener(OnButtonBarButtonClick);
		
		mSpeakerCB = (CheckBox)findViewById(R.id.main_buttonbar_button2);
		mSpeakerCB.setOnClickListener(OnButtonBarButtonClick);
		
		mVideoStreamQulaityCheckBox = (CheckBox) findViewById(R.id.main_buttonbar_video_quality_btn);
		mVideoStreamQulaityCheckBox.setOnClickListener(OnButtonBarButtonClick);

		mPresentBB = findViewById(R.id.main_buttonbar_button3);
		mPresentBB.setOnClickListener(OnButtonBarButtonClick);
		this.findViewById(R.id.main_buttonbar_button4).setOnClickListener(OnButtonBarButtonClick);
		this.findViewById(R.id.main_buttonbar_button5).setOnClickListener(OnButtonBarButtonClick);
		this.findViewById(R.id.main_buttonbar_button6).setOnClickListener(OnButtonBarButtonClick);
		
		//////////////////////////////////////////////////////////////
		startOrientationChangeListener();
		//////////////////////////////////////////////////////////////
		
		mPopView = this.getLayoutInflater().inflate(R.layout.main_popup, null);
		// The popup is created focusable so it takes input while shown; OnPopupBtnsClick dismisses
		// it on any choice.
		mPopWin = new PopupWindow(mPopView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
		mPopWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_rounded_popup));
		mPopWin.setOutsideTouchable(false);
		mPopButton2 = (Button)mPopView.findViewById(R.id.main_popup_button2);
		mPopButton2.setOnClickListener(OnPopupBtnsClick);
		
		mPopButton4 = (Button)mPopView.findViewById(R.id.main_popup_button4);
		mPopButton4.setOnClickListener(OnPopupBtnsClick);
		mPopButton5 = (Button)mPopView.findViewById(R.id.main_popup_button5);
		mPopButton5.setOnClickListener(OnPopupBtnsClick);
		mPopButton6 = (Button)mPopView.findViewById(R.id.main_popup_button6);
		mPopButton6.setOnClickListener(OnPopupBtnsClick);
		mPopButton8 = (Button)mPopView.findViewById(R.id.main_popup_button8);
		mPopButton8.setOnClickListener(OnPopupBtnsClick);
		
		mParticipantListView = (ListView)findViewById(R.id.list_participant);
		// Single-choice mode lets onContextItemSelected read the chosen row through
		// getCheckedItemPosition.
		mParticipantListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mParticipantListView.setOnItemClickListener(OnParticipantClick);
		mParticipantListView.setOnItemLongClickListener(OnParticipantLongClick);
		mParticipantAdp = new ParticipantAdapter(this, mParticipantList);
		mParticipantListView.setAdapter(mParticipantAdp);
        mParticipantListView.setItemsCanFocus(true);
		
		
		mAudioState = (Button)findViewById(R.id.audio_state);
		mAudioState.setOnClickListener(OnStateBtnsClick);

		mVideoState = (Button)findViewById(R.id.video_state);
		mVideoState.setOnClickListener(OnStateBtnsClick);

		mNewChatState = (Button)findViewById(R.id.chat_state);
		mNewChatState.setOnClickListener(OnStateBtnsClick);

		mNetState = (ImageView)findViewById(R.id.net_state);
		
		m_host_menu = (LinearLayout)this.findViewById(R.id.hostmenu);
		// Host controls stay hidden until message 1013 reports that this user is moderator.
		m_host_menu.setVisibility(View.GONE);

		 mGLView = (GLSurfaceView)  findViewById(R.id.gl_surface);
		 mGLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		 
		 // A GLES 2.0 context with GL20Renderer is used when the device reports 2.0 support, and
		 // GL10Renderer otherwise; only the 2.0 path asks GLSurfaceView to keep its EGL context
		 // across pauses.
		 if(HasGLES20()) {
			 mGLView.setEGLContextClientVersion(2);
			 mGLView.setPreserveEGLContextOnPause(true);
			 mRenderer = new GL20Renderer ();
		 } else {
			 mRenderer = new GL10Renderer ();
		 }
		 if(mGLView.isHardwareAccelerated()) {
			 mGLView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		 }
		 mGLView.setRenderer(mRenderer);
		 // Frames are drawn only when requestRender is called, which RunnableDraw does after each
		 // update it queues.
		 mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

	    mRenderer.setContext(mGLView.getContext());

		m_conf_mode_spinner = (Spinner) findViewById(R.id.conference_mode);
		m_conf_mode_adapter = ArrayAdapter.createFromResource(this,
				R.array.array_confmode, android.R.layout.simple_spinner_item);
		m_conf_mode_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_conf_mode_spinner.setAdapter(m_conf_mode_adapter);
		
		// The spinner is set to the mediator's mode before its listener is attached below.
		UpdateConfModeOption(ConferenceSession.m_confMediator.GetConfMode());
		m_conf_mode_spinner.setVisibility(View.GONE);
		
		// Created before SwitchCamera runs at the end of onCreate, because OpenCamera initialises
		// this encoder when hardware encoding is supported.
		this.mVideoEncoder = new ConfVideoEncoder(ConferenceSession.m_confMediator);

		m_conf_mode_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Spinner positions 0 to 3 map to mode values 0, 1, 3 and 4, the inverse
						// of UpdateConfModeOption; the chosen mode goes out as command 21.
						JSONObject json = new JSONObject();
						if (position == 0)
							json.put("mode", 0);
						else if (position == 1)
							json.put("mode", 1);
						else if (position == 2)
							json.put("mode", 3);
						else if (position == 3)
							json.put("mode", 4);
						SendCommand(21, JSONValue.toJSONString(json));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// nothing to do!
					}
				});

		m_video_quality_spinner = (Spinner) findViewById(R.id.video_quality);
		// The adapter must exist before updateVideoQualitySpinner looks up positions in it.
		LoadVideoQuality();
		updateVideoQualitySpinner(
		        ConferenceSession.m_confMediator.GetConfVideoWidth(),
		        ConferenceSession.m_confMediator.GetConfVideoHeight());
		
		m_video_quality_spinner.setVisibility(View.GONE);
		m_video_quality_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {
						JSONObject setting = new JSONObject();
						// Each label in the resolution arrays has a branch turning it back into a
						// width and height.
						if (m_video_quality_adapter.getItem(position) == "1920x1080") {
							setting.put("video_width", 1920);
							setting.put("video_height", 1080);

						} else if (m_video_quality_adapter.getItem(position) == "1280x720") {
							setting.put("video_width", 1280);
							setting.put("video_height", 720);

						} else if (m_video_quality_adapter.getItem(position) == "960x720") {
							setting.put("video_width", 960);
							setting.put("video_height", 720);

						} else if (m_video_quality_adapter.getItem(position) == "800x600") {
							setting.put("video_width", 800);
							setting.put("video_height", 600);

						} else if (m_video_quality_adapter.getItem(position) == "640x480") {
							setting.put("video_width", 640);
							setting.put("video_height", 480);
						}
						// Only a moderator sends the new resolution, as command 63.
						if (ConferenceSession.m_confMediator.IsModerator()) {
							SendCommand(63, JSONValue.toJSONString(setting));
						}

					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// nothing to do!
					}
				});

		instance = this;
		
		// First pick from m_Params.bFront, refined below against the device's camera features when
		// a PackageManager is available.
		if( m_Params.bFront){
		    mCamId = 1;
		}else{
		    mCamId = 0;
		}
		
		
        Context ctx = this.getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
              
        if(pm != null) {
            // a camera is always reported as available
            boolean hasCamera = true;
            //如果有摄像头，检查是否有匹配的前后摄像头
            if (hasCamera) {
            	// The preferred side is kept when the device reports it, otherwise the other index
            	// is used; for example bFront on a device without the front-camera feature yields
            	// index 0.
            	if(m_Params.bFront){
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) 
                        mCamId = 1;
                    else 
                    {               
                        mCamId = 0;
                    }
            	}else{
                	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
                        mCamId = 0;
                    else 
                    {               
                        mCamId = 1;
                    }
                    
            	}
            }

            //检查是否有音频设备
            boolean has_microphone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
          
	        // Announces device capabilities as command 37: microphone from the package feature,
	        // the first video source as 1 because hasCamera is fixed true here, and the second as
	        // 0.
	        JSONObject json = new JSONObject();
	        
	        json.put("has_audio", has_microphone?1:0);
	        json.put("has_video_1",hasCamera?1:0);
	        json.put("has_video_2", 0);
	        SendCommand(37, JSONValue.toJSONString(json));
        }
        // No camera has been opened yet, so SwitchCamera opens mCamId as chosen above without
        // flipping it.
        SwitchCamera();
        
        // Audio is started whether or not a camera opened.
        if(ConferenceSession.m_confMediator != null)
        	ConferenceSession.m_confMediator.StartAudio(this);
        
        // Requests stream 2 at start-up without reading the quality box.
        ChangeVideoStreamQuality(2);
	}
	/**
	 * Sends command 77 naming which incoming stream to receive; the button bar passes 1 when its
	 * quality box is checked and 2 otherwise.
	 */
	private void ChangeVideoStreamQuality(int stream_idx) {

		JSONObject json = new JSONObject();
		json.put("stream_number", stream_idx);
		SendCommand(77, JSONValue.toJSONString(json));

	}
	/**
	 * Selects the spinner row for a mode value: 0, 1, 3 and 4 map to rows 0 to 3, and any other
	 * mode, 2 included, selects row 1.
	 */
	private void UpdateConfModeOption(int confMode) {
		switch (confMode) {
		case 0:
			m_conf_mode_spinner.setSelection(0);
			break;
		case 1:
			m_conf_mode_spinner.setSelection(1);
			break;
		case 3:
			m_conf_mode_spinner.setSelection(2);
			break;
		case 4:
			m_conf_mode_spinner.setSelection(3);
			break;
		default:
			m_conf_mode_spinner.setSelection(1);
			break;
		}
	}

	/**
	 * Builds the resolution adapter from the mediator's quality level: 0 to 3 pick progressively
	 * longer lists, and any other value, negative ones included, gets the full 1080p list.
	 */
	private void LoadVideoQuality() {
		int conf_video_quality = ConferenceSession.m_confMediator.GetVideoQuality();
		if(conf_video_quality == 0)
		    m_video_quality_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_v640x480);
		else if(conf_video_quality == 1)
		    m_video_quality_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_v800x600);
		else if(conf_video_quality == 2)
		    m_video_quality_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_v960x720);
		else if(conf_video_quality == 3)
		    m_video_quality_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_v720p);
		else
		    m_video_quality_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_v1080p);
		
		m_video_quality_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_video_quality_spinner.setAdapter(m_video_quality_adapter);
	}

	/**
	 * Selects the row matching a width and height pair. A pair outside the five known sizes, or a
	 * size missing from the current list (getPosition returns -1), leaves the selection as it was.
	 */
	private void updateVideoQualitySpinner(int video_width, int video_height) {
		if( video_width == 1920 && video_height == 1080 ) {
			int pos = m_video_quality_adapter.getPosition("1920x1080");
			if(pos >= 0)
				m_video_quality_spinner.setSelection(pos);
		}
		else if( video_width == 1280 && video_height == 720 ) {
			int pos = m_video_quality_adapter.getPosition("1280x720");
			if(pos >= 0)
				m_video_quality_spinner.setSelection(pos);
		}
		else if( video_width == 960 && video_height == 720 ) {
			int pos = m_video_quality_adapter.getPosition("960x720");
			if(pos >= 0)
				m_video_quality_spinner.setSelection(pos);
		}
		else if( video_width == 800 && video_height == 600 ) {
			int pos = m_video_quality_adapter.getPosition("800x600");
			if(pos >= 0)
				m_video_quality_spinner.setSelection(pos);
		}
		else if( video_width == 640 && video_height == 480 ) {
			int pos = m_video_quality_adapter.getPosition("640x480");
			if(pos >= 0)
				m_video_quality_spinner.setSelection(pos);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		// Events reach mServiceHandler only from here on, after onCreate has built every view the
		// handler touches; drawing starts at the same time.
		if(ConferenceSession.m_confMediator != null) {
		    ConferenceSession.m_confMediator.AttachHandler(mServiceHandler);
		    StartReqVideoTimer();
		}
		
		// Hides the button bar, and the preview unless pinned, after 3 seconds.
		delayedHide(3000);
	}
	
	@Override protected void onPause() {
		// Any pause ends the conference and finishes the activity, without the exit dialog.
		Exit(true);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Stops orientation callbacks, which would otherwise keep calling SetOrientation2 on this
		// activity.
		mOrientationListener.disable();
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
		// Back asks for confirmation through Exit(false) instead of finishing; super is not
		// called.
		Exit(false);
    }
	///////////////////
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// Opens the chosen camera, releasing any open one first. If that fails, capabilities are
		// re-announced with no video source; otherwise preview is bound to this surface and
		// started. An IOException from binding is swallowed and preview is then not started.
		OpenCamera(mCamId);
		try {
			if(mCamera == null){
		        Context ctx = this.getApplicationContext();
		        PackageManager pm = ctx.getPackageManager();
                boolean has_microphone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
                
		        JSONObject json = new JSONObject();
		        
		        json.put("has_audio", has_microphone?1:0);
		        json.put("has_video_1",0);
		        json.put("has_video_2", 0);
		        SendCommand(37, JSONValue.toJSONString(json));
			}else{
	            mCamera.setPreviewTexture(surface);
	            mCamera.startPreview();
			}
		} catch (IOException ioe) {
			// Something bad happened
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		// Ignored, Camera does all the work for us
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops the draw thread before releasing the camera; returning true lets TextureView
        // release the SurfaceTexture itself.
        StopReqVideoTimer();

		ReleaseCamera();
		
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Invoked every time there's a new Camera preview frame
	}
	
	/**
	 * Runs for each buffer the camera fills. When video is not muted the send is posted to the
	 * main looper and the buffer is queued back afterwards; when muted it goes straight back.
	 * Every buffer returns, since the camera discards frames while all three are outstanding.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Update my local video
		if (data != null && data.length > 0) {
			mFrameData = data;
	
	            // The first frame only records its time; later frames log the gap since the
	            // previous one, about 33 ms at 30 frames per second.
	            if(mPreviewFrameTimeStamp == 0) {
	            	mPreviewFrameTimeStamp = SystemClock.uptimeMillis();
	            }
	            else {
	            	long interval = SystemClock.uptimeMillis() - mPreviewFrameTimeStamp;
	            	Log.w("Frame interval", "----------Interval = " +  Long.toString(interval) + "------------");
	            	mPreviewFrameTimeStamp = SystemClock.uptimeMillis();
	            }
	            
	            /////////////////////////////////////////////
	            Camera.CameraInfo info =
	                    new android.hardware.Camera.CameraInfo();
	            android.hardware.Camera.getCameraInfo(mCamId, info);
	            int rotation = getWindowManager().getDefaultDisplay().getRotation();     
				int degrees = 0;
				switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				}
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					int result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360; // compensate the mirror
				} else { // back-facing
					int result = (info.orientation - degrees + 360) % 360;
				}
	            
				if(mVideoCB.isChecked() == false) {
					
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							
							SendVideo(data, mPreviewBufferSize,
									mPreWidth, mPreHeight,
									10);
							// Sent: the buffer goes back to the camera, unless it was released.
							if(mCamera == camera)
								camera.addCallbackBuffer(data);
						}
	
						
					});
					
				}
				else {
					camera.addCallbackBuffer(data);
				}
				
		}
		
	}
	
	/**
	 * Records a new layout and queues the switch to the GL thread; choosing the current layout
	 * does nothing. Only the local renderer changes here, and OnPopupBtnsClick tells the server
	 * separately.
	 */
	private void SwitchViews(VIEWS view)
	{
		synchronized(mCurView) {
			if(mCurView != view) {
				mCurView = view;
				if(mRenderer != null) {
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							mRenderer.SwitchViews(mCurView);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Resets all five popup buttons, then marks the one for the given layout; VIEW_1V and any
	 * layout without its own button highlight button 5.
	 */
	private void SetPopButtonStyle(VIEWS view)
	{
		mPopButton2.setBackgroundResource(R.drawable.main_pop_button);
		mPopButton4.setBackgroundResource(R.drawable.main_pop_button);
		mPopButton5.setBackgroundResource(R.drawable.main_pop_button);
		mPopButton6.setBackgroundResource(R.drawable.main_pop_button);
		mPopButton8.setBackgroundResource(R.drawable.main_pop_button);
		

		switch(view) {
		case VIEW_2V:
			mPopButton4.setBackgroundResource(R.drawable.main_pop_button_checked);
			break;
		case VIEW_4V:
			mPopButton6.setBackgroundResource(R.drawable.main_pop_button_checked);
			break;
		case VIEW_1V_S:
			mPopButton2.setBackgroundResource(R.drawable.main_pop_button_checked);
			break;
		case VIEW_2V_S:
			mPopButton8.setBackgroundResource(R.drawable.main_pop_button_checked);
			break;
		default:
			mPopButton5.setBackgroundResource(R.drawable.main_pop_button_checked);
			break;
		}
	}
	private GestureDetector mGestureDetector;
	//////////////////////////////////////////////////////////////////////////////OnClick
	private OnClickListener OnPreviewBtnsClick = new OnClickListener() { 
	    @Override
	    public void onClick(View v) {    	
	    	final int id = v.getId();
	    	new Handler().post(new Runnable() {
				@Override
				public void run() {
				    // Each branch reads the box's new checked state: an unpinned preview brings
				    // the bar back for 5 seconds, audio and video send enable = 0 when checked,
				    // and the switch button reopens the other camera.
				    if (id == R.id.main_preview_button1) {
						  if(!mPinCB.isChecked())
						  {
							  mButtonBar.setVisibility(View.VISIBLE);
							  delayedHide(5000);
						  }
		        	 }else if (id ==R.id.main_preview_button2) {
		        		JSONObject json = new JSONObject();
		        		json.put("enable", !mAudioCB.isChecked()?1:0);
		        		json.put("is_send_status", true);
		        		SendCommand(39, JSONValue.toJSONString(json));
		        	}else if (id ==R.id.main_preview_button3){
		        		JSONObject json = new JSONObject();
		        		json.put("video_channel", 0);
		        		json.put("enable", !mVideoCB.isChecked()?1:0);
		        		json.put("is_send_status", true);
		        		SendCommand(41, JSONValue.toJSONString(json));
		        	}else if (id ==R.id.main_preview_button4){
		        		SwitchCamera();
		        	}
				}
	    	});
				  
	    }    
	};
	
	/**
	 * Maps each layout button to a local VIEWS value and a server view id (button 2 to VIEW_1V_S
	 * and 2, 4 to VIEW_2V and 7, 5 to VIEW_1V and 6, 6 to VIEW_4V and 8, 8 to VIEW_2V_S and 5),
	 * switches the renderer at once and posts command 19; message 1056 maps the same ids back.
	 */
	private OnClickListener OnPopupBtnsClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			mPopWin.dismiss();
			int ser_view = 0;
			VIEWS view = null;
			final int id = v.getId();
			if (id == R.id.main_popup_button2) {
				view = VIEWS.VIEW_1V_S;
				ser_view = 2;
			}
			else if (id == R.id.main_popup_button4) {
				view = VIEWS.VIEW_2V;
				ser_view = 7;
			}
			else if (id == R.id.main_popup_button5) {
				view = VIEWS.VIEW_1V;
				ser_view = 6;
			}
			else if (id == R.id.main_popup_button6) {
				view = VIEWS.VIEW_4V;
				ser_view = 8;
			}
			else if (id == R.id.main_popup_button8) {
				view = VIEWS.VIEW_2V_S;
				ser_view = 5;
			}


			// A final copy is needed because the posted Runnable captures it.
			final int ser_view_ex = ser_view;
			SwitchViews(view);
			
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					JSONObject json = new JSONObject();
					json.put("view_id", ser_view_ex);
					SendCommand(19, JSONValue.toJSONString(json));
				}
			});
		}
	};
	///////////////////////////////////////////STATES
	private OnClickListener OnStateBtnsClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// The state buttons act as shortcuts: tapping the audio or video indicator hides it,
			// unchecks the matching mute box and sends the same enable command as unmuting from
			// the preview bar.
			if (id == R.id.audio_state) {
				mAudioState.setVisibility(View.INVISIBLE);
				mAudioCB.setChecked(false);
				
				JSONObject json = new JSONObject();
				json.put("enable", 1);
				json.put("is_send_status", true);
				SendCommand(39, JSONValue.toJSONString(json));
			}
			else if (id == R.id.video_state) {
				mVideoState.setVisibility(View.INVISIBLE);
				mVideoCB.setChecked(false);
				
				JSONObject json = new JSONObject();
				json.put("video_channel", 0);
				json.put("enable", 1);
				json.put("is_send_status", true);
				SendCommand(41, JSONValue.toJSONString(json));
				}		
			else if (id == R.id.chat_state) {
				// Tapping the new-chat badge clears it and slides mMainView from the centre to the
				// both-panes position, through step case 2.
				SetNewChatState(false);
				new AsynMove().execute(0,2,mScreenWidth-mRightMaxPadding);
			}		

		}
	};
	
	
	private OnClickListener OnButtonBarButtonClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {

			// Posted to the main looper, so the work runs after this click returns; v is the
			// clicked view captured by the Runnable.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					switch(v.getId()) {
					case R.id.main_buttonbar_video_quality_btn:
					{
						if(mVideoStreamQulaityCheckBox.isChecked() == true){
							ChangeVideoStreamQuality(1);
						}else{
							ChangeVideoStreamQuality(2);
						}
						break;
					}
					case R.id.main_buttonbar_button1:
	
						synchronized(mCurView) {
						SetPopButtonStyle(mCurView);
						// The current layout's button is highlighted before the popup is shown
						// centred over the screen.
						mPopWin.showAtLocation(v, Gravity.CENTER, 0, 0);
						}
						
						break;
					
					
					case R.id.main_buttonbar_button2:
						// The speaker box stays disabled until message 1016 for this user reaches
						// SpeakerChanged, which re-enables it; checked sends command 12, unchecked
						// command 15.
						mSpeakerCB.setEnabled(false);
						if (mSpeakerCB.isChecked() == true) {
							SendCommand(12, "");
						}
						else {
							SendCommand(15, "");
						}
						
						break;
					case R.id.main_buttonbar_button3:
						// The present button stays disabled until message 1086 or a presenter
						// change re-enables it.
						EnablePresentButton(false);
						SendCommand(9, "");
						
						break;
					
					default:
					
					break;
					// Buttons 4 and 5 fall to the default case and do nothing here.
					case R.id.main_buttonbar_button6:
						Exit(false);

						break;
					}
				}
			});
		}
	};
	
	private OnClickListener OnHalfBtnsClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Extend slides from participant-only to both panes and hides itself; collapse slides
			// back and shows the extend button. mRightViewShown follows, so the next swipe uses
			// the matching range.
			if(id == R.id.extend_button){
				AniScrollMainView_Half(true);
				mRightViewShown= true;
				mExtendButton.setVisibility(View.INVISIBLE);
			}else if (id == R.id.collapse_button){
				mExtendButton.setVisibility(View.VISIBLE);
				AniScrollMainView_Half(false);
				mRightViewShown= false;
			}

		}
	};
	
	private OnClickListener OnSendBtnClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			// The text goes to SendChat, which ignores an empty string.
			String chat = mChatInput.getText().toString();
			SendChat(chat);
		}
	};
	
	private OnTouchListener OnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent evt) {
			// Every touch on mMainView goes through the detector; onDown returns true so the later
			// move and fling events of that gesture are delivered.
			return mGestureDetector.onTouchEvent(evt);
		}
		
	};
	
	GestureDetector.OnGestureListener OnGesture = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ShowHideButtonBar();
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Scrolls are consumed but move nothing; only flings slide the panes.
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A rightward fling slides the panes out, anything else slides them back; a fling from
			// x=100 to x=400 gives delta 300 and opens them.
			int delta = (int)(e2.getX() - e1.getX());
			if(delta > 0) AniScrollMainView(true);
			else AniScrollMainView(false);
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	};
	
	
	/**
	 * Runs mHideRunnable later; delayedHide cancels any pending run first, so only the latest
	 * request fires.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			 
             // The timed hide makes the bar INVISIBLE, keeping its layout space, whereas
             // ShowHideButtonBar uses GONE; the preview stays up while pinned.
             mButtonBar.setVisibility(View.INVISIBLE);
             if(mPinCB.isChecked() == false)
             {
        		 mPreviewLayout.setVisibility(View.INVISIBLE);
        		 
             }
				 		
		}
	};

	/**
	 * Toggles on tap. Hiding cancels the pending timed hide; showing brings the bar to the front
	 * and schedules a hide after 5 seconds. The preview follows the bar unless the pin box is
	 * checked.
	 */
	void ShowHideButtonBar() {
		int vis = mButtonBar.getVisibility();
		if(vis == View.VISIBLE) {
			mHideHandler.removeCallbacks(mHideRunnable);
			mButtonBar.setVisibility(View.GONE);
			if(!mPinCB.isChecked()) {
				mPreviewLayout.setVisibility(View.GONE);
			}
		} else {
			mButtonBar.setVisibility(View.VISIBLE);
			mButtonBar.bringToFront();
			if(!mPinCB.isChecked()) {
				mPreviewLayout.setVisibility(View.VISIBLE);
			}
			delayedHide(5000);
		}
	}

	//////////////////////////////////////////////////////Handler
	private Handler mServiceHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Dispatches mediator events by msg.what. Several cases parse the JSON string stored
			// in the data bundle under "value"; only ParseException is caught, so a payload
			// lacking an expected key throws out of the handler.
			switch(msg.what) {
			case 1006: { // participant list
				@SuppressWarnings("unchecked")
				ArrayList<ParticipantEntity> pList = (ArrayList<ParticipantEntity>)msg.obj;
				// The list is refilled in place because mParticipantAdp was built over this same
				// list object.
				mParticipantList.clear();
				mParticipantList.addAll(pList);
				
				
				for (ParticipantEntity p : pList) {
					Log.w("list_view", "user name = : " + p.name + " id = " + p.id);
					System.out.println("user name = : " + p.name + " id = " + p.id);
				}
				// Re-setting the adapter resets the list view before the change is announced.
				mParticipantListView.setAdapter(mParticipantAdp);
				mParticipantAdp.notifyDataSetChanged();
			} break;
			
			case 1004: {
				@SuppressWarnings("unused")
				int userId = msg.arg1;
			} break;
			
			case 1033: {
				@SuppressWarnings("unused")
				int userId = msg.arg1;
			} break;

            case 1032: { // chat message
            	try{
		            JSONParser parser = new JSONParser();
		            Bundle bundle = msg.getData();
		            // Payload keys are sender_id, receive_id and message; the sender's display
		            // name is looked up through the mediator by id.
		            Object obj = parser.parse(bundle.getString("value"));
		            JSONObject jsObj = (JSONObject) obj;
		            int sender_id   = Integer.parseInt(jsObj.get("sender_id").toString());
		            @SuppressWarnings("unused")
		            int receive_id = Integer.parseInt(jsObj.get("receive_id").toString());
		            String chat = jsObj.get("message").toString();
		            ReceiveChat(chat, GetUserNameById(sender_id));
            	}catch (ParseException e){
            		Log.e("event_user_chat_message", "parse error");
            	}
            	break;
            }
            
            case 1056: { // follow presenter layout
            	try {
                    JSONParser parser = new JSONParser();
                    Bundle bundle = msg.getData();
                    Object obj = parser.parse(bundle.getString("value"));
                    JSONObject jsObj = (JSONObject) obj;
                    int view_id = Integer.parseInt(jsObj.get("view_id").toString());
                    VIEWS view = VIEWS.VIEW_UNKNOWN;
                    // Server view ids collapse onto the five local layouts: 2 to VIEW_1V_S; 3, 5
                    // and 14 to VIEW_2V_S; 7 to VIEW_2V; 8, 9, 10 and 13 to VIEW_4V; 4, 6 and
                    // anything else to VIEW_1V. Unlike SwitchViews, the renderer is told even when
                    // the layout is unchanged.
                    switch(view_id) {
                    case 2:
                    	view = VIEWS.VIEW_1V_S;
                    	break;
                    case 3:
                    case 5:
                    case 14:
                    	view = VIEWS.VIEW_2V_S;
                    	break;
                    case 4:
                    	view = VIEWS.VIEW_1V;
                    	break;
                    case 6:
                    	view = VIEWS.VIEW_1V;
                    	break;
                    case 7:
                    	view = VIEWS.VIEW_2V;
                    	break;
                    case 8:
                    case 9:
                    case 10:
                    case 13:
                    	view = VIEWS.VIEW_4V;
                    	break;
                    default:
                    	view = VIEWS.VIEW_1V;
                    	break;
                    }
                    synchronized(mCurView) {
                    	mCurView = view;
                    	if(mRenderer != null) {
    						mGLView.queueEvent(new Runnable() {
    							@Override
    							public void run() {
    								mRenderer.SwitchViews(mCurView);
    							}
    						});
    					}
                    }
            	}catch (ParseException e){
            		Log.e("event_follow_presenter_layout", "parse error");
            	}
            	break;
            }
            
            case 1037: { // custom command
                try {
                    JSONParser parser = new JSONParser();
                    Bundle bundle = msg.getData();
                    Object obj = parser.parse(bundle.getString("value"));
                    @SuppressWarnings("unused")
					JSONObject jsObj = (JSONObject) obj;
                } catch (ParseException e) {
                    Log.e("event_custom_command_notification", "parse error");
                }           
                break;
            }
            
			case 1012: { // conference mode
				int conf_mode = msg.arg1;
				if (m_conf_mode_spinner != null) {
					UpdateConfModeOption(conf_mode);
				}
				break;
			}
			
			case 1065: { // video quality
				if (m_video_quality_spinner != null) {
					updateVideoQualitySpinner(msg.arg1, msg.arg2);
				}
				break;
			}
	
			case 1013: { // host role
				int userId = msg.arg1;
				int is_moderator = msg.arg2;
				// Role changes for other users are ignored; for this user, gaining moderator
				// status shows the host menu and both host spinners, and losing it hides them.
				if (userId == ConferenceSession.m_confMediator.GetMyId()) {
					if(is_moderator > 0) {
					    m_host_menu.setVisibility(View.VISIBLE);
					    m_conf_mode_spinner.setVisibility(View.VISIBLE);
						m_video_quality_spinner.setVisibility(View.VISIBLE);
					} else{
					    m_host_menu.setVisibility(View.GONE);
					    m_conf_mode_spinner.setVisibility(View.GONE);
						m_video_quality_spinner.setVisibility(View.GONE);
					}
				}
				break;
			}
			
			case 1085: { // network state
				// arg1 of 1 or 2 picks the matching signal icon; any other value shows signal0.
				SetNetState(msg.arg1);				
				break;
			}

			case 1086: { // present button availability
				// arg1 of 1 enables the present button; any other value disables it.
				boolean bE = (msg.arg1 == 1);
				UpdatePresentButton(bE);
				break;
			}

			case 1015: { // presenter role changed
				try{
					JSONParser parser = new JSONParser();
			        Bundle bundle = msg.getData();
			        
                	Object obj = parser.parse(bundle.getString("value"));
					JSONObject jsObj = (JSONObject) obj;
					int user_id = Integer.parseInt(jsObj.get("user_id").toString());
					int status = Integer.parseInt(jsObj.get("status").toString());
					PresenterChanged(user_id, status);
            	}catch (ParseException e){
					Log.e("event_presenter_role_changed", "parse error");
				}
				
				break;
			}
			
			case 1016: { // speaker role changed
				try{
					JSONParser parser = new JSONParser();
			        Bundle bundle = msg.getData();
	        	
	            	Object obj = parser.parse(bundle.getString("value"));
					JSONObject jsObj = (JSONObject) obj;
				
					int user_id = Integer.parseInt(jsObj.get("user_id").toString());
					int status = Integer.parseInt(jsObj.get("status").toString());
					
					SpeakerChanged(user_id, status);
            	}catch (ParseException e){
					Log.e("event_speaker_role_changed", "parse error");
				}
				break;
			}
			
			case 1023:
			case 1027: { // audio status
				// arg2 of 1 or more counts as enabled and hides the audio indicator, anything
				// lower shows it; messages 1023 and 1027 are handled the same way.
				int status = msg.arg2;
				boolean bE = (status >= 1?true:false);
				SetAudioState(bE);
				break;
			}

			case 1024:
			case 1028: { // video status
				// Video status is ignored while no camera is open, so the video indicator is not
				// shown on a device whose camera did not open.
				if(mCamera == null) {
					break;
				}
				int status = msg.arg2;
				boolean bE = (status >= 1?true:false);
				SetVideoState(bE);
				break;
			}
			
			case 1021: {
				ShowInvitePresenterDlg();
				break;
			}
			
			case 1022: {
				ShowInviteSpeakerDlg();
				break;
			}
			
			case 1068: {
				@SuppressWarnings("unused")
				int userId = msg.arg1;
				break;
			}
			
			case 1003: { // exit conference
				try{
					JSONParser parser = new JSONParser();
			        Bundle bundle = msg.getData();
	        	
	            	Object obj = parser.parse(bundle.getString("value"));
					JSONObject jsObj = (JSONObject) obj;

					int exit_reason = Integer.parseInt(jsObj.get("exit_reason").toString());
					@SuppressWarnings("unused")
					String exit_msg = jsObj.get("reason_description").toString();
					// Exit reason 3 shows the kick-out dialog and every other reason the
					// conference-ended dialog. The conference is left before either dialog
					// appears, and both finish the activity on OK.
					if (exit_reason == 3) {
						ExitConference(false);
						ShowKickOutDlg();
					} else {
						ExitConference(false);
						ShowConferenceEndedDlg(exit_reason);
					}
            	}catch (ParseException e){
					Log.e("event_exit_conference", "parse error");
				}
				break;
			}
				
			case 1001: // channel connection state
			{
				try {	
					JSONParser parser = new JSONParser();
					Bundle bundle = msg.getData();
	                Object obj = parser.parse(bundle.getString("value"));
	                JSONObject jsObj = (JSONObject)obj;
	                @SuppressWarnings("unused")
	                String conn_server = jsObj.get("server").toString();
	                @SuppressWarnings("unused")
					int conn_port = Integer.parseInt(jsObj.get("server_port").toString());
	                int conn_type = Integer.parseInt(jsObj.get("connection_type").toString());
	                if(conn_type == 1) {
	                	Log.w("network", "connect type : TCP");
	                } else if(conn_type == 0) {
	                	Log.w("network", "connect type : UDP");
	                }
	                
	                int channel_type = Integer.parseInt(jsObj.get("channel_type").toString());
	                if (channel_type == 0){
	                	Log.e("network", "connect type : UNKNOWN");
	                }
	                int conn_status = Integer.parseInt(jsObj.get("channel_conn_status").toString());
	                // Channel status 2 on channel type 1 stores result code 100 for the caller and
	                // leaves at once through Exit(true); other combinations are only logged.
	                if(conn_status == 2) {
	                	if(channel_type == 1) {
	                		setResult(100);
	                		
	                		Exit(true);
	                	}
	                }	                
				} catch (ParseException e) {
	                Log.e("event_channel_connn", "parse error");
				}
				break;
			}
			    
			default:
				break;	  
			}

			return true;
		}
	});

//////////////////////////////////////////////////////////////////////////List
	
	private OnItemClickListener OnParticipantClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Taps and long presses both remember the row, install a context-menu builder bound to
			// that participant, and then open the menu with performLongClick on the list view.
			ParticipantEntity entity = mParticipantList.get(position);
			mParticipantLongSel = position;
 			SetContextMenu(entity);
 			mParticipantListView.performLongClick();
		}
		
	};
	
	private OnItemLongClickListener OnParticipantLongClick = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			ParticipantEntity entity = mParticipantList.get(pos);
			mParticipantLongSel = pos;
			SetContextMenu(entity);
			mParticipantListView.performLongClick();
			return true;
		}
	};
///////////////////////////////////////////////////////////////Functions///////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void OpenCamera(int camId) {
		// Opens a camera and configures it: preview size, format and frame rate, the per-frame
		// buffer size, three callback buffers, the mediator's video parameters, and the hardware
		// encoder when supported. Any open camera is released first, so switching never holds two.
		ReleaseCamera();
		// Camera.open(int) needs Gingerbread, and older releases open the default camera. On newer
		// ones a RuntimeException leaves mCamera null, which both callers check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				mCamera = Camera.open(camId);
			} catch(RuntimeException e) {
			}
		} else {
			mCamera = Camera.open();
		}
		
		if(mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
						
			// SelectPreviewSize sets mPreWidth and mPreHeight and records in VideoConfig whether
			// the preferred size was available.
			SelectPreviewSize(params);
			// Set the camera preview size
	        params.setPreviewSize(mPreWidth, mPreHeight);		
			
			if(CameraUtil.isSupportPreviewFmt(mCamera, mPreFormat)) {
				params.setPreviewFormat(mPreFormat);
			} else {
				mPreFormat = params.getSupportedPreviewFormats().get(0);
				params.setPreviewFormat(mPreFormat);
			}
				
			int FPS = 0;
			int kbps = 0;
			int IFrameInterval = 1;

			// The video profile is keyed on network speed and hardware-encoder support; WiFi or an
			// LTE mobile connection counts as fast.
			boolean isFastNetwork = (isFastMobileNetwork(this) == NETWORK_TYPE_FAST_MOBILE);
			boolean isHardwareEncode = VideoConfig.isSupportHardwareEncode();
			VideoConfig.VideoProperty vProp = VideoConfig.getVideoProp(isFastNetwork, isHardwareEncode);
			
			FPS = vProp.frame_per_second;
			kbps = vProp.kbps;
			IFrameInterval = vProp.i_frame_interval_second;
			
			// When the preferred size was not available, frame rate and bitrate are recomputed for
			// the size actually chosen.
			if(!VideoConfig.isSupportPreviwSize()) {
				FPS = VideoConfig.getFrameRateByVideoSize(mPreWidth, mPreHeight, isFastNetwork, isHardwareEncode);
				kbps = VideoConfig.getKbpsByVideoSize(mPreWidth, mPreHeight, isFastNetwork, isHardwareEncode);
			}
			

		    // Starts at 30,30; CameraUtil.isSupportFpsEx receives it along with the target FPS,
		    // and its first entry becomes the lower bound of the range set. The upper bound is FPS
		    // times 1000, the unit Camera.Parameters uses for frame-rate ranges.
		    int[] fps_range = new int[2];
		    fps_range[0] = 30;
		    fps_range[1] = 30;
		    	
			if(CameraUtil.isSupportFpsEx(mCamera, FPS, fps_range)) {
			    params.setPreviewFpsRange(fps_range[0], FPS * 1000);
			}else {
				List<int[]> fpsList = params.getSupportedPreviewFpsRange();
				
				// An empty range list throws UnsupportedOperationException out of OpenCamera.
				if(fpsList.size() == 0) {
					throw new UnsupportedOperationException(
							String.format("Not support fps: %d", FPS));
				}

	            // Otherwise the last supported range is applied as it stands, FPS takes its upper
	            // bound and the I-frame interval is recomputed from it.
	            int [] preferred = fpsList.get(fpsList.size() - 1);
	            params.setPreviewFpsRange(preferred[0], preferred[1]);	
			     
	           FPS = preferred[1];
	           IFrameInterval = VideoConfig.getIFrameIntervalSecond(FPS);
			}

			try
			{
				// Continuous-video focus is used when offered. A RuntimeException from
				// setParameters is printed and ignored, leaving the camera on whatever it
				// accepted.
				if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				mCamera.setParameters(params);
			}catch(RuntimeException e) {
				e.printStackTrace();
			}

			///////////////////////////////////
			params = mCamera.getParameters();
	        // Parameters are read back so the buffer matches the size and format the camera really
	        // uses. Example: 640x480 in NV21, 12 bits per pixel, gives 640 * 480 * 1.5 = 460800
	        // bytes.
	        mPreviewBufferSize = (int) (params.getPreviewSize().width * params.getPreviewSize().height * 
	               (ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8.0));
	        // Three buffers let the camera fill one while others are still being sent;
	        // onPreviewFrame hands each one back to this queue.
	        mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
	        mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
	        mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
	        mCamera.setPreviewCallbackWithBuffer(this);
	        
	        ///////////////////////////////////	
			
			if(ConferenceSession.m_confMediator != null) {
			    // The mediator receives kbps, frames per second and I-frame interval in that
			    // order; the hardware encoder below gets bits per second, kbps * 1000.
			    ConferenceSession.m_confMediator.SetVideoParam(kbps, FPS, IFrameInterval);
			}

			if(isHardwareEncode) {

				mVideoEncoder.Init(mVideoEncoder.new VideoParam(FPS, kbps*1000, IFrameInterval, mPreWidth, mPreHeight, params.getPreviewFormat()));
				m_avc_encoder_avaiable = mVideoEncoder.Start();
			}	
			// Display orientation is applied last, which also sets mCamerDegrees for SendVideo's
			// rotation.
			SetOrientation2();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressLint("NewApi") 
	private boolean SwitchCamera() {
		// Returns true when a camera ended up open and previewing. With a camera already open it
		// flips mCamId between 0 and 1 and reopens; with none open it retries the current id.
		// Before Gingerbread an open camera is left as it is and false returned.
		boolean ret = false;
		
		if(mCamera != null) {	
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			    return ret;

			if(mCamId == 0)
			    mCamId = 1;
			else
			    mCamId = 0;

			OpenCamera(mCamId);
		} else {
			OpenCamera(mCamId);
		}

		if(mCamera != null) {
			try{
			    // Binds the preview to the TextureView's surface; an IOException is ignored and
			    // preview still starts.
			    mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
			} catch (IOException ioe) {
			}
			mCamera.startPreview();
			ret = true;
		}
		return ret;
	}

	/**
	 * Classifies the active connection: none or disconnected gives NETWORK_TYPE_NONE, WiFi or LTE
	 * mobile gives NETWORK_TYPE_FAST_MOBILE, other mobile types give NETWORK_TYPE_SLOW_MOBILE, and
	 * any other connection type gives NETWORK_TYPE_NONE.
	 */
	public static int isFastMobileNetwork(Context context) {
	     ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo networkInfo = manager.getActiveNetworkInfo();

	     if (networkInfo == null || !networkInfo.isConnected()) {
	         return NETWORK_TYPE_NONE;
	     }
	     String type = networkInfo.getTypeName();
	     if(type.equalsIgnoreCase("WIFI")) {
	    	 return NETWORK_TYPE_FAST_MOBILE;
	     } else if(type.equalsIgnoreCase("MOBILE")) {
		     TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	 switch (telephonyManager.getNetworkType()) {
		         case TelephonyManager.NETWORK_TYPE_LTE:
		        	 return NETWORK_TYPE_FAST_MOBILE;
		         default:
		        	 return NETWORK_TYPE_SLOW_MOBILE;
	    	 }
	     }

	     return NETWORK_TYPE_NONE;
	}

	/**
	 * Same rotation rule as SetOrientation2, but the result is applied only when it is 0 or 180,
	 * and then the preview layout is recomputed.
	 */
	private void SetOrientation() {
		Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCamId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();            	
        // Surface.ROTATION_0 to ROTATION_270 have the values 0 to 3, so multiplying by 90 gives
        // degrees.
        int degrees = rotation*90; // 0, 90, 180 or 270
        int result;
        // Front camera: add the display rotation and mirror; back camera: subtract it. A front
        // sensor at 270 with the display at 90 gives (270+90)%360 = 0, mirrored to 0; a back
        // sensor at 90 with the display at 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        
        if((result == 0)||(result == 180))
        {
			if(mCamera != null)
		        mCamera.setDisplayOrientation(result);
		    mCamerDegrees = result;
		    AdjustPreviewSize();
        }
	}

	/**
	 * Stops preview, detaches the texture and the buffer callback, then releases. Nulling mCamera
	 * afterwards is what keeps the send posted by onPreviewFrame from queuing a buffer into the
	 * released camera.
	 */
	private void ReleaseCamera() {
		if(mCamera != null) {
			mCamera.stopPreview();
	        try {
	             mCamera.setPreviewTexture(null);
	        }catch (IOException ioe) {
	        	//Something bad happened
	        }
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Restarts the hide countdown; callers pass 3000 ms after creation and 5000 ms after showing
	 * the bar.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * Moves mMainView by dx pixels, clamped between 0 and the reveal limit for the current mode,
	 * and mirrors leftMargin into a negative rightMargin so the view shifts without changing
	 * width.
	 */
	private void moveMainView(int dx) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMainView.getLayoutParams();
		params.leftMargin += dx;
		int range = mRightViewShown ? mScreenWidth - mRightMaxPadding : mLeftMaxWidth;
		if(params.leftMargin > range) params.leftMargin = range;
		if(params.leftMargin < 0) params.leftMargin = 0;
		params.rightMargin = -params.leftMargin;
		mMainView.setLayoutParams(params);
	}

	/**
	 * One animation step from pane state begin to end, coded as begin*10+end with 0 centre, 1
	 * participant pane and 2 both panes. (0,2) gives case 2 and adds 80 up to mScreenWidth -
	 * mRightMaxPadding; (2,1) gives case 21 and removes 80 down to mLeftMaxWidth. Pairs without a
	 * case change nothing.
	 */
	private void moveMainView(int begin, int end) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMainView.getLayoutParams();
		int step = begin*10+end;
		switch(step) {
		case 1://只出左侧栏
			params.leftMargin += SCROLL_SPEED;
			if(params.leftMargin > mLeftMaxWidth) params.leftMargin = mLeftMaxWidth;
			break;
		case 2://只出右侧栏
		case 12://左右都出
			params.leftMargin += SCROLL_SPEED;
			if(params.leftMargin > mScreenWidth - mRightMaxPadding) params.leftMargin = mScreenWidth - mRightMaxPadding;
			break;
		case 10://从只有左侧栏的位置回到中间
		case 20://从只有右侧栏的位置回到中间
			params.leftMargin -= SCROLL_SPEED;
			if(params.leftMargin < 0) params.leftMargin = 0;
			break;
		case 21:
			params.leftMargin -= SCROLL_SPEED;
			if(params.leftMargin < mLeftMaxWidth) params.leftMargin = mLeftMaxWidth;
			break;

		default:
			return;
		}
		
		
		params.rightMargin = -params.leftMargin;
		mMainView.setLayoutParams(params);
	}
	/**
	 * Slides out or back over the full range for the current mode: both panes when
	 * mRightViewShown, otherwise the participant pane only. Sliding out also clears the new-chat
	 * badge.
	 */
	private void AniScrollMainView(boolean scrollout) {
		if(scrollout){
			new AsynMove().execute(0,mRightViewShown?2:1,mRightViewShown ? mScreenWidth - mRightMaxPadding : mLeftMaxWidth);
			SetNewChatState(false);
		}else{
			new AsynMove().execute(mRightViewShown?2:1,0,mRightViewShown ? mScreenWidth - mRightMaxPadding : mLeftMaxWidth);
		}
		
	}
	/**
	 * Moves between participant-only and both panes over mScreenWidth - mLeftMaxWidth pixels; the
	 * clamps in cases 12 and 21 stop it exactly on the targets.
	 */
	private void AniScrollMainView_Half(boolean scrollout) {
		if(scrollout){
			new AsynMove().execute(1,2,mScreenWidth-mLeftMaxWidth);
		}else{
			new AsynMove().execute(2,1,mScreenWidth-mLeftMaxWidth);
		}
		
	}
	/**
	 * Runs a slide off the UI thread, publishing one step every 10 ms; publishProgress hands each
	 * step to the UI thread, where moveMainView(begin, end) applies it.
	 */
	class AsynMove extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			int range = params[2];
			// Steps are range / 80 rounded up: 640 gives 8 and 650 gives 9, with the clamp
			// absorbing the final partial step.
			int times = range/SCROLL_SPEED;
			times += range%SCROLL_SPEED > 0 ? 1 : 0;
			for(int i = 0; i < times; i++) {
				publishProgress(params[0],params[1]);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e){
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			 moveMainView(values[0],values[1]);
		}
	}
	/**
	 * Right-hand variant: slides by changing rightMargin, clamped to 0..mRightMaxPadding, with
	 * leftMargin mirrored.
	 */
	private void moveMainView_Right(int dx)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMainView.getLayoutParams();
		params.rightMargin += dx;
		int range = mRightMaxPadding;
		if(params.rightMargin > range) params.rightMargin = range;
		if(params.rightMargin < 0) params.rightMargin = 0;
		params.leftMargin = -params.rightMargin;
		mMainView.setLayoutParams(params);
	}

	private void moveMainView_right(int begin, int end)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMainView.getLayoutParams();
		// Pane codes here are 3 for centre and 2 for the right pane: 32 adds 80 to rightMargin up
		// to mRightMaxPadding, 23 removes 80 down to 0, and other pairs change nothing.
		int step = begin*10+end;
		switch(step) {
		case 32://从中间到出现右侧栏
			params.rightMargin += SCROLL_SPEED;
			if(params.rightMargin > mRightMaxPadding) params.rightMargin = mRightMaxPadding;
			break;
		case 23://从出现右侧栏回到中间
			params.rightMargin -= SCROLL_SPEED;
			if(params.rightMargin < 0) params.rightMargin = 0;
			break;

		default:
			return;
		}
		
		params.leftMargin = -params.rightMargin;
		mMainView.setLayoutParams(params);
	}
	/**
	 * Starts an AsynMoveRight over mRightMaxPadding pixels; sliding out clears the new-chat badge.
	 */
	private void AniScrollMainView_Right(boolean scrollout) {
		if(scrollout){
			new AsynMoveRight().execute(3,2,mRightMaxPadding);
			SetNewChatState(false);
		}else{
			new AsynMoveRight().execute(2,3,mRightMaxPadding);
		}
		
	}
	/**
	 * Same stepping as AsynMove, applied through moveMainView_right.
	 */
	class AsynMoveRight extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			int range = params[2];
			int times = range/SCROLL_SPEED;
			times += range%SCROLL_SPEED > 0 ? 1 : 0;
			for(int i = 0; i < times; i++) {
				publishProgress(params[0],params[1]);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e){
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			 moveMainView_right(values[0],values[1]);
		}
	}
	/**
	 * Appends a row stamped with the current time as kk:mm:ss, hours 1 to 24, and scrolls to it;
	 * bLeft marks a received message and sender is null for this user's own ones.
	 */
	private void UpdateChat(String chat, boolean bLeft, String sender) {
		SimpleDateFormat fmt = new SimpleDateFormat("kk:mm:ss",Locale.getDefault());
		String time = fmt.format(new Date());
		mChatEntities.add(new ChatEntity(chat, time, bLeft, sender));
		mChatAdapter.notifyDataSetChanged();
		mChatListView.setSelection(mChatEntities.size() - 1);
	}

	/**
	 * Posted to the main looper, so the keyboard is shown or hidden after the current event
	 * finishes.
	 */
	private void ShowSoftInput(boolean bShow) {
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(bShow) imm.showSoftInput(mChatInput, InputMethodManager.SHOW_FORCED);
				else imm.hideSoftInputFromWindow(mChatInput.getWindowToken(), 0);
			}
		};
		handler.post(r);
	}

	/**
	 * Clears earlier timer state through StopReqVideoTimer, creates a daemon Timer and a task that
	 * posts message 1 to mReqVideoHandler when run, and starts mRunnableDraw, which drives the
	 * periodic frame updates.
	 */
	private void StartReqVideoTimer() {

		StopReqVideoTimer();

        mReqVideoTimer = new Timer(true);
        mReqVideoTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
                message.what = 1;
                mReqVideoHandler.sendMessage(message);
			}
        };
        
        mRunnableDraw.Start();
	}
	
	/**
	 * Cancels timer and task when present and stops the draw thread, blocking until it exits.
	 */
	private void StopReqVideoTimer() {
        if(mReqVideoTimer != null)
        	mReqVideoTimer.cancel();
        if(mReqVideoTimerTask != null)
        	mReqVideoTimerTask.cancel();
        
        mRunnableDraw.Stop();
	}
	private void SendChat(String chat) {
		// Empty text is ignored. Otherwise the field is cleared, the keyboard hidden, the message
		// shown locally as sent, and command 36 posted with receiver_id 0, the text and its
		// String.length.
		if(!chat.isEmpty()) {
			mChatInput.setText("");
			ShowSoftInput(false);
			UpdateChat(chat, false, null);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					JSONObject json = new JSONObject();
					json.put("receiver_id", 0);
					json.put("text", chat);
					json.put("length",chat.length());
					SendCommand(36, JSONValue.toJSONString(json));
				}
			});
		}
	}
	
	private void ReceiveChat(String chat, String sender) {
		// Empty messages are dropped; others are shown as received and raise the new-chat badge
		// when the chat pane is covered.
		if(!chat.isEmpty()) {
			UpdateChat(chat, true, sender);
			SetNewChatState(true);
		}
	}
	
	private void EnablePresentButton(boolean bEnable) {
		mPresentBB.setEnabled(bEnable);
	}

	private void UpdatePresentButton(boolean bEnable) {
		mPresentBB.setEnabled(bEnable);
	}
	
	private void PresenterChanged(int UserId, int status) {
	    
		// For this user, status 1 enables the layout button and disables Present, and any other
		// status does the reverse. For another user, the reverse applies unless this user is still
		// presenter.
		if(UserId == GetMyId())
		{
			if(status == 1)
			{
			    mLayoutBB.setEnabled(true);
			    EnablePresentButton(false);
			}else
			{
			    mLayoutBB.setEnabled(false);
			    EnablePresentButton(true);
			}
		}else
		{
		    if(IsPresenter() ==false)
		    {
		    	mLayoutBB.setEnabled(false);
		    	EnablePresentButton(true);
		    }

		}
	}
	
	private void SpeakerChanged(int UserId, int status) {
		// Only this user's changes matter: status 1 enables the audio and video boxes and checks
		// the speaker box, any other status disables them and the present button. The speaker box
		// is re-enabled in both cases, undoing the disable from its click.
		boolean bMe = ((UserId==GetMyId())?true:false);
		if(bMe)
		{
			boolean bE = (status == 1?true:false);
		    mAudioCB.setEnabled(bE);
		    mVideoCB.setEnabled(bE);
		    
		    mSpeakerCB.setChecked(bE);
		    mSpeakerCB.setEnabled(true);
		    if(!bE) UpdatePresentButton(false);
		}
	}
	
	private void ShowDisconnectDlg() {
		// One-button notice whose OK only dismisses it.
		final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView title = (TextView)msg.findViewById(R.id.textTitle);
		TextView info = (TextView)msg.findViewById(R.id.textMessage);
		Button ok = (Button)msg.findViewById(R.id.btnDlgok);
		title.setText(R.string.app_name);
		info.setText(R.string.main_disconnect_dlg_msg);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
			}
		});
		msg.show();
	}
	
	private void ShowKickOutDlg() {
		// OK closes the dialog and finishes the activity; the caller has already left the
		// conference.
		final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView title = (TextView)msg.findViewById(R.id.textTitle);
		TextView info = (TextView)msg.findViewById(R.id.textMessage);
		Button ok = (Button)msg.findViewById(R.id.btnDlgok);
		title.setText(R.string.app_name);
		info.setText(R.string.main_kickout_dlg_msg);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
                MainActivity.this.finish();
			}
		});
		msg.show();
	}
	
	private void ShowInviteSpeakerDlg() {
		// With auto-accept on, command 14 is sent at once. Otherwise dlg_message is shown with OK
		// hidden, sending 14 on accept and nothing on refuse.
		if(ConferenceSession.m_confMediator.IsAutoAcceptInviting() == false) {
			final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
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
	        info.setText(R.string.main_invite_speaker_dlg_msg);
	        yes.setText(R.string.accept);
	        no.setText(R.string.refuse);

	        yes.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	SendCommand(14, "");
		        	msg.dismiss();
		        }
	        });
		
	        no.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	msg.dismiss();
		        }
	        });
	        msg.show();
		}else {
			SendCommand(14, "");
		}
	}
	
	private void ShowInvitePresenterDlg() {
		// Same flow as ShowInviteSpeakerDlg, with command 11 for presenter invitations.
		if(ConferenceSession.m_confMediator.IsAutoAcceptInviting() == false) {
			final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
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
	        info.setText(R.string.main_invite_presenter_dlg_msg);
	        yes.setText(R.string.accept);
	        no.setText(R.string.refuse);
	        
	        
	        yes.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	MainActivity.this.SendCommand(11, "");
		        	msg.dismiss();
		        }
	        });
		
	        no.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	msg.dismiss();
		        }
	        });
	        msg.show();
		}else {
			SendCommand(11, "");
		}
	}

	private void ShowConferenceEndedDlg(int reason) {
		// OK finishes the activity; the conference was left before the dialog was shown.
		final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView title = (TextView)msg.findViewById(R.id.textTitle);
		TextView info = (TextView)msg.findViewById(R.id.textMessage);
		Button ok = (Button)msg.findViewById(R.id.btnDlgok);
		title.setText(R.string.app_name);
		info.setText(R.string.main_exit_conference_reason0);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
                MainActivity.this.finish();
			}
		});
		msg.show();
	}
    
	private void ShowExitDlg() {
		// Yes leaves the conference and finishes; No only closes the dialog.
		final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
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
        info.setText(R.string.main_exit_dlg_msg);
        yes.setText(R.string.yes);
        no.setText(R.string.no);

        yes.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	msg.dismiss();
	        	MainActivity.this.ExitConference(false);       	
	        	MainActivity.this.finish();
	        	
	        }
        });
		
        no.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	msg.dismiss();
	        }
        });
        msg.show();
	}
	
	private void ShowTransHostExitDlg() {
		// Three choices built from dlg_message's buttons: btnDlgok becomes Yes, btnDlgyes No and
		// btnDlgno Cancel. Yes hands the moderator role to the first entry of the participant list
		// and leaves, No sends command 0 and leaves, Cancel stays.
		final Dialog msg = new Dialog(MainActivity.this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView title = (TextView)msg.findViewById(R.id.textTitle);
		TextView info = (TextView)msg.findViewById(R.id.textMessage);
		Button yes = (Button)msg.findViewById(R.id.btnDlgok);
		Button no = (Button)msg.findViewById(R.id.btnDlgyes);
		Button cancel = (Button)msg.findViewById(R.id.btnDlgno);
		yes.setMinWidth(80);
		no.setMinWidth(80);
		cancel.setMinWidth(80);
		no.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
        title.setText(R.string.app_name);
        info.setText(R.string.main_transfer_host_dlg_msg);
        yes.setText(R.string.yes);
        no.setText(R.string.no);
        cancel.setText(R.string.cancel);
        
        yes.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ParticipantEntity entity = mParticipantList.get(0);
	        	MainActivity.this.TransModerator(entity.id);
	        	
	        	MainActivity.this.ExitConference(false);
	        	MainActivity.this.finish();
	        }
        });
		
        no.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	MainActivity.this.SendCommand(0, "");
	        	MainActivity.this.ExitConference(false);
	        	MainActivity.this.finish();
	        }
        });
        
        cancel.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	msg.dismiss();
	        }
        });
        msg.show();
	}
	
	
	private void Exit(boolean bForce) {
		// Forced exits leave at once and finish. Otherwise a moderator with others present
		// (adapter count above 1) is asked whether to hand over the role, and everyone else gets
		// the plain exit dialog.
		if(bForce) {
			ExitConference(false);
		    this.finish();
			return;
		}
		
		if((mParticipantAdp.getCount() > 1) && (IsModerator() == true)){
		     ShowTransHostExitDlg();
		}else {
			ShowExitDlg();
	    }
	}
    
	private void SetAudioState(boolean bEnable) {
		// Enabled hides the warning indicator, disabled shows it; SetVideoState below follows the
		// same rule for video.
		if(bEnable) {
			mAudioState.setVisibility(View.INVISIBLE);
		} else {
			mAudioState.setVisibility(View.VISIBLE);
		}
	}

	private void SetVideoState(boolean bEnable) {
		if(bEnable) {
			mVideoState.setVisibility(View.INVISIBLE);
		} else {
			mVideoState.setVisibility(View.VISIBLE);
		}
		
	}

	private void SetNewChatState(boolean bEnable) {
		// The badge appears only while leftMargin is at most mLeftMaxWidth, that is while the chat
		// pane is still covered; clearing always hides it.
		if(bEnable) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMainView.getLayoutParams();
			if(params.leftMargin <= mLeftMaxWidth) {
				mNewChatState.setVisibility(View.VISIBLE);
			}
		} else {
			mNewChatState.setVisibility(View.INVISIBLE);
		}
	}
	
	private void SetNetState(int state) {
		
		switch(state) {
		case 1:mNetState.setImageResource(R.drawable.signal1);break;
		case 2:mNetState.setImageResource(R.drawable.signal2);break;
		default:mNetState.setImageResource(R.drawable.signal0);break;
		}
	}

	/**
	 * Recomputes screen and pane sizes, sizes the preview at a third of the screen's height in
	 * landscape or width in portrait (4:3 or 3:4), and binds the preview checkboxes, each a
	 * quarter of the preview height. A 1920x1080 landscape screen gives height 1042, a preview 347
	 * tall and 462 wide, and 86-pixel buttons.
	 */
	private void AdjustPreviewSize() {
	  DisplayMetrics dm =new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(dm);
	  mScreenWidth = dm.widthPixels;
	  mScreenHeight = dm.heightPixels - mStausBarHeight;
	  mLeftMaxWidth = mScreenWidth / 3;
	  mRightMaxPadding = mScreenWidth - mLeftMaxWidth * 2;
	
	  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLeftView.getLayoutParams();
	  params.width = mLeftMaxWidth;
	  params.leftMargin = 0;
	  mLeftView.setLayoutParams(params);
	
	  // The chat pane sits directly right of the participant pane, so both are uncovered once
	  // mMainView has moved two thirds across.
	  params = (RelativeLayout.LayoutParams)mRightView.getLayoutParams();
	  params.width = mLeftMaxWidth;
	  params.leftMargin = mLeftMaxWidth;
	  mRightView.setLayoutParams(params);
	
      LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)mPreview.getLayoutParams();
  	  
      if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
          params2.height = mScreenHeight / 3;
          params2.width = params2.height * 4 / 3;
      } else if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
     	  params2.height = mScreenWidth / 3;
          params2.width = params2.height * 3 / 4;
      }
			
      mPreview.setLayoutParams(params2);
	
      mPinCB = (CheckBox)findViewById(R.id.main_preview_button1);
	  mPinCB.setOnClickListener(OnPreviewBtnsClick);
	
  	  mAudioCB = (CheckBox)findViewById(R.id.main_preview_button2);
	  mAudioCB.setOnClickListener(OnPreviewBtnsClick);
	  
      mVideoCB = (CheckBox)findViewById(R.id.main_preview_button3);
	  mVideoCB.setOnClickListener(OnPreviewBtnsClick);
	
	  mSwitchCamCB = (CheckBox)findViewById(R.id.main_preview_button4);
	  mSwitchCamCB.setOnClickListener(OnPreviewBtnsClick);
	  
	  int cbsize = params2.height / 4;
	  LinearLayout.LayoutParams params3= (LinearLayout.LayoutParams)mPinCB.getLayoutParams();
	  params3.width = cbsize;
	  params3.height = cbsize;
	  mPinCB.setLayoutParams(params3);

	  params3= (LinearLayout.LayoutParams)mAudioCB.getLayoutParams();
	  params3.width = cbsize;
	  params3.height = cbsize;
	  mAudioCB.setLayoutParams(params3);
	  
	  params3= (LinearLayout.LayoutParams)mVideoCB.getLayoutParams();
	  params3.width = cbsize;
	  params3.height = cbsize;
	  mVideoCB.setLayoutParams(params3);
	  
	  params3= (LinearLayout.LayoutParams)mSwitchCamCB.getLayoutParams();
	  params3.width = cbsize;
	  params3.height = cbsize;
	  mSwitchCamCB.setLayoutParams(params3);
	}

	/**
	 * Names the common ImageFormat constants for logging; any other value yields Unknown.
	 */
	public static String Format2String(int format) {
		String ret = "Unknown";
		switch(format) {
		case ImageFormat.RGB_565:
			ret = "RGB565";
			break;
		case ImageFormat.NV21:
			ret = "NV21";
            break;
	    case ImageFormat.NV16:
			ret = "NV16";
            break;
	    case ImageFormat.YUY2:
			ret = "YUY2";
            break;
            
	    case ImageFormat.JPEG:
			ret = "JPEG";
            break;
            
        case ImageFormat.YV12:
			ret = "YV12";
            break;
		}
		return ret;
	}

	/**
	 * Logs the current picture and preview format and size, then every supported size and format;
	 * it only reads the parameters.
	 */
	public static void LogCameraInfo(Camera.Parameters parameters) {
		int picf = parameters.getPictureFormat();
		int pref = parameters.getPreviewFormat();
		Log.i("current pic format", "format = " + Format2String(picf));
		Log.i("current pre format", "format = " + Format2String(pref));

		Camera.Size size = parameters.getPictureSize();
		Log.i("current pic size", "" + size.width + "x" + size.height);
		size = parameters.getPreviewSize();
		Log.e("current pre size", "" + size.width + "x" + size.height);

		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
		List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
		parameters.getSupportedPreviewFpsRange();
		int i = 0;
		for (i = 0; i < pictureSizes.size(); i++) {
			Camera.Size psize = pictureSizes.get(i);
			Log.i("picture size", "" + psize.width + "x" + psize.height);
		}
		for (i = 0; i < previewSizes.size(); i++) {
			Camera.Size psize = previewSizes.get(i);
			Log.e("Preview Size", "" + psize.width + "x" + psize.height);
		}
		for (i = 0; i < pictureFormats.size(); i++) {
			picf = pictureFormats.get(i);
			Log.i("pictureFormats", "format(" + i + "):" + Format2String(picf));
		}
		for (i = 0; i < previewFormats.size(); i++) {
			pref = previewFormats.get(i);
			Log.i("previewformates", "format(" + i + "):" + Format2String(pref));
		}

	}

	private void SelectPreviewSize(Camera.Parameters parameters) {
		// Takes the preferred size from VideoConfig for the current network and encoder support.
		// If the camera offers it exactly, VideoConfig is told the preferred size is in use;
		// otherwise the size from CameraUtil.getBestSize is taken and VideoConfig told it is not,
		// which makes OpenCamera recompute frame rate and bitrate.
		boolean isFastNetwork = (isFastMobileNetwork(this) == NETWORK_TYPE_FAST_MOBILE);
		boolean isSupportHardwareEncode = VideoConfig.isSupportHardwareEncode();
		VideoConfig.VideoProperty vProp = VideoConfig.getVideoProp(isFastNetwork, isSupportHardwareEncode);
		mPreWidth = vProp.width;
		mPreHeight = vProp.height;
		
		if(CameraUtil.isSupportPreviewSize(mCamera, mPreWidth, mPreHeight))
		{
    		VideoConfig.EnablePreviewSize(true);
		}else {	
		    
		    Camera.Size sz = CameraUtil.getBestSize(mCamera, mPreWidth, mPreHeight);
		    mPreWidth = sz.width;
		    mPreHeight = sz.height;  
		    
		    VideoConfig.EnablePreviewSize(false);
		}
	}	
	
    private boolean HasGLES20() {
    	// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
    	// 2.0.
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	    ConfigurationInfo info = am.getDeviceConfigurationInfo();
    	    return (info.reqGlEsVersion >= 0x20000);
    }
    
    //////////////////////////////////
    public void SendVideo(byte[] buf, int buf_len, int width, int height, int color_space) {
    	
    	// Sends one preview frame. With a non-zero rotation the mediator rotates it and the
    	// rotated copy is sent; on camera 0 a rotation of 90 or 270 is turned a further 180, so 90
    	// becomes 270. Without rotation the buffer goes out directly. Either way it is sent raw,
    	// or with the hardware encoder running forwarded locally and fed to the encoder.
    	if(ConferenceSession.m_confMediator != null) {
    		int curr_degree = mCamerDegrees;
    		if(curr_degree > 0) {
				if(mCamId == 0) {
					if(curr_degree == 90 || curr_degree == 270)
						curr_degree = (curr_degree + 180) % 360;
				}
				  
				boolean is_ok = ConferenceSession.m_confMediator.RotateVideoFrame(
						buf, buf_len, width, height,
						color_space,
						curr_degree
						);
				 
				if(is_ok) {
					ConferenceMediator.PreviewVideoFrame v = ConferenceSession.m_confMediator.getPreviewVideoFramAfterRotation();
					// A failed rotation or an empty rotated frame drops this frame without sending
					// anything.
					if(v != null && v.getDataLen() > 0) {
						if(!m_avc_encoder_avaiable) {
							ConferenceSession.m_confMediator.SendVideo(
								v.getData(), v.getDataLen(), v.getWidth(), v.getHeight(), color_space);
						} else {
							ConferenceSession.m_confMediator.ForwardLocalRawVideo(
							        v.getData(), v.getDataLen(), v.getWidth(), v.getHeight(), color_space);
							mVideoEncoder.offerEncoderEx(v.getData());
						}
					}
				}
    		} else {
				if(!m_avc_encoder_avaiable) {
				    ConferenceSession.m_confMediator.SendVideo(buf, buf_len, width, height, color_space);
				}else {
					ConferenceSession.m_confMediator.ForwardLocalRawVideo(buf, buf_len, width, height, color_space);
					mVideoEncoder.offerEncoderEx(buf);
				}
    		}
    	}
    }
    
    ///////////////////////////////////
    public int GetVideoCount() {
    	// The mediator pass-throughs below all fall back when there is no mediator: 0 videos, null
    	// data, a failed command, id 0, a null name and no roles.
    	if(ConferenceSession.m_confMediator != null) {
        	return ConferenceSession.m_confMediator.GetVideoCount();
    	}
    	
    	return 0;
    }
    ////////////////////////////////////////
    public VideoData GetVideoData(int index) {
    	if(ConferenceSession.m_confMediator != null) {
        	return ConferenceSession.m_confMediator.GetVideoData(index);
    	}
    	
    	return null;
    }

    //////////////////////////////////////////////////////////////////////////
    public boolean SendCommand(int cmd_id, String json_str)
    {
    	if(ConferenceSession.m_confMediator != null) {
			return ConferenceSession.m_confMediator.SendCommand(cmd_id, json_str);
		}
		return false;
    }
    public int GetMyId()
    {
    	if(ConferenceSession.m_confMediator != null)
    		return ConferenceSession.m_confMediator.GetMyId();

        return 0;
    }
    public String GetUserNameById(int id)
    {
    	if(ConferenceSession.m_confMediator != null)
    		return ConferenceSession.m_confMediator.GetUserNameById(id);
    	
    	return null;
    }
    public boolean IsModerator()
    {
    	if(ConferenceSession.m_confMediator != null)
    		return ConferenceSession.m_confMediator.IsModerator();
    	
    	return false;
    }
    public boolean IsPresenter()
    {
    	if(ConferenceSession.m_confMediator != null)
    		return ConferenceSession.m_confMediator.IsPresenter();
    	
    	return false;
    }
    public void ExitConference(boolean send_end_cmmd)
    {
    	// Stops the hardware encoder, then the mediator, then leaves the conference passing
    	// send_end_cmmd on; nothing happens without a mediator.
    	if(ConferenceSession.m_confMediator != null) {
    		mVideoEncoder.Stop();
    		ConferenceSession.m_confMediator.Stop();
    		ConferenceSession.m_confMediator.ExitConference(send_end_cmmd);
		}
    }

    public void TransModerator(int id) {
		// Sent at once: the caller leaves the conference right after.
		JSONObject json = new JSONObject();
		json.put("user_id", id);
		SendCommand(1, JSONValue.toJSONString(json));
    }
    
    /////////////////////////////////
	private void SetContextMenu(final ParticipantEntity entity) {
		// Builds the menu from the mediator's JSON array for this participant: each entry's
		// menu_comm_id becomes the item id and menu_res_id picks the label.
		// {"menu_comm_id":13,"menu_res_id":11} adds item 13 labelled menu_item_kick_out, and
		// choosing it sends command 13 in onContextItemSelected.
		final OnCreateContextMenuListener OnParticipantCreateContextMenu = 
				new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("");
				String json_str = ConferenceSession.m_confMediator.GetMenuOption(entity.id);
				// An empty option string leaves the menu with only its blank header.
				if(!json_str.isEmpty())
				{
					JSONParser parser = new JSONParser();         
					try {
						Object jsnObj = parser.parse(json_str);
                    	if(jsnObj != null){
                    		JSONArray menuItems = (JSONArray)jsnObj;
    	                	for (Object o: menuItems) {
    	                		JSONObject item = (JSONObject) o;
    	                		int itemId = Integer.parseInt(item.get("menu_comm_id").toString());
    	                		int resId = Integer.parseInt(item.get("menu_res_id").toString());
    	                		// Resource ids outside 0 to 15 give an empty label, and that entry
    	                		// is skipped.
    	                		String label = getMenuLabelById(resId);
    	                		if(!label.isEmpty())
    	                			menu.add(Menu.NONE, itemId, Menu.NONE, label);
    	                	}
                    	}
                    } catch(ParseException e) {
                		e.printStackTrace();
                	} 
				}
            }
            private String getMenuLabelById(int resId) {
            	String label = "";
            	switch(resId) {
            	case 0:
            		label = MainActivity.this.getString(R.string.menu_item_invite_to_speak);
            		break;
            	case 1:
            		label = MainActivity.this.getString(R.string.menu_item_set_as_secretary);
            		break;
            	case 2:
            		label = MainActivity.this.getString(R.string.menu_item_set_as_host);
            		break;
            	case 3:
            		label = MainActivity.this.getString(R.string.menu_item_set_as_boss);
            		break;
            	case 4:
            		label = MainActivity.this.getString(R.string.menu_item_set_co_host);
            		break;
            	case 5:
            		label = MainActivity.this.getString(R.string.menu_item_take_presenter_control);
            		break;
            		
            	case 6:
            		label = MainActivity.this.getString(R.string.menu_item_set_as_presenter);
            		break;
            	case 7:
            		label = MainActivity.this.getString(R.string.menu_item_invite_to_presenter);
            		break;
            	case 8:
            		label = MainActivity.this.getString(R.string.menu_item_set_as_participant);
            		break;
            	case 9:
            		label = MainActivity.this.getString(R.string.menu_item_grant_speaking);
            		break;
            	case 10:
            		label = MainActivity.this.getString(R.string.menu_item_revoke_speaker);
            		break;
            	case 11:
            		label = MainActivity.this.getString(R.string.menu_item_kick_out);
            		break;
            	case 12:
            		label = MainActivity.this.getString(R.string.menu_item_lock);
            		break;
            	case 13:
            		label = MainActivity.this.getString(R.string.menu_item_unlock);
            		break;
            	case 14:
            		label = MainActivity.this.getString(R.string.menu_item_request_screen_share);
            		break;
            	case 15:
            		label = MainActivity.this.getString(R.string.menu_item_request_close_share);
            		break;
            	default:
            		break;
            	}
            	
            	return label;
            }
         };
        
         mParticipantListView.setOnCreateContextMenuListener(OnParticipantCreateContextMenu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// The row comes from the list's checked position, or the remembered tap when none is
		// checked. Participant id 0 is not acted on. The listed item ids go out unchanged as
		// command ids with the participant's user_id; other ids are ignored.
		int cur_sel = mParticipantListView.getCheckedItemPosition();
		if(cur_sel == ListView.INVALID_POSITION)
			cur_sel = mParticipantLongSel;
		
		if(cur_sel != -1) {
			ParticipantEntity entity = mParticipantList.get(cur_sel);
			if(entity == null || entity.id == 0)
				return false;
			
			JSONObject json = new JSONObject();
			json.put("user_id",entity.id);
			// the menu item id is the command id to send
			switch(item.getItemId()) {
			case 1:
				SendCommand(1, JSONValue.toJSONString(json));
				break;
			case 2:
				SendCommand(2, JSONValue.toJSONString(json));
				break;
			case 3:
				SendCommand(3, JSONValue.toJSONString(json));
				break;
			case 4:
				SendCommand(4, JSONValue.toJSONString(json));
				break;
			case 5:
				SendCommand(5, JSONValue.toJSONString(json));
				break;
			case 6:
				SendCommand(6, JSONValue.toJSONString(json));
				break;
			case 9:
				SendCommand(9, JSONValue.toJSONString(json));
				break;
			case 10:
				SendCommand(10, JSONValue.toJSONString(json));
				break;
			case 13:
				SendCommand(13, JSONValue.toJSONString(json));
				break;
			case 17:
				SendCommand(17, JSONValue.toJSONString(json));
				break;
			case 26:
				SendCommand(26, JSONValue.toJSONString(json));
				break;
			case 59:
				SendCommand(59, JSONValue.toJSONString(json));
				break;
			case 74:
				SendCommand(74, JSONValue.toJSONString(json));
				break;
			case 75:
				SendCommand(75, JSONValue.toJSONString(json));
				break;
			case 76:
				SendCommand(76, JSONValue.toJSONString(json));
				break;
			default:
				break;
			}
		}

		return super.onContextItemSelected(item);
	}
    
	/**
	 * Computes the camera's display rotation from its mounting angle and the screen rotation,
	 * applies it to the open camera and stores it in mCamerDegrees for SendVideo; the stored value
	 * changes even when no camera is open.
	 */
	private void SetOrientation2() {
		Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCamId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();            	
        int degrees = rotation*90; // 0, 90, 180 or 270
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        
		if(mCamera != null)
	        mCamera.setDisplayOrientation(result);

	    mCamerDegrees = result;
	}

	/**
	 * Requests an orientation from the device's tilt: readings of 60 to 120 degrees pick reverse
	 * landscape, 240 to 300 pick landscape, and other readings change nothing. mCurrentOrientation
	 * blocks repeat requests, and each change recomputes the camera rotation.
	 */
	private final void startOrientationChangeListener() {
	    mOrientationListener = new OrientationEventListener(this) {
	        @Override
	        public void onOrientationChanged(int rotation) {	        	
	            if ((rotation >= 60) && (rotation <= 120)) {
	            	if (mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) { 
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);      
	            		MainActivity.this.SetOrientation2();
	            		mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	}
	            }
	            else if ((rotation >= 240) && (rotation <= 300)) {
	            	if (mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            		MainActivity.this.SetOrientation2();
	            		mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            	}
	            }
	        }
	    };
	    mOrientationListener.enable();
	}
	
	/**
	 * Starts as SCREEN_ORIENTATION_LANDSCAPE, so the first reading in the 240–300 band causes no
	 * request.
	 */
	private int mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	
	/**
	 * Background frame pump: after a 1.5 s start delay it repeatedly queues a GL-thread task that
	 * copies every remote video into mRenderer and requests a render, then sleeps. mRunning is
	 * volatile so a Stop from the UI thread is seen by the loop.
	 */
	class RunnableDraw implements Runnable {
		
		private volatile boolean mRunning = false;
	    private Thread mThread = null;
	    
	    /**
	     * Creates a thread only while mThread is null, so repeated calls do not start a second
	     * one.
	     */
	    public void Start() {
	    	if(mThread == null) {
	    		mThread = new Thread(this);
	    		mThread.start();
	    	}
	    }
	    
	    /**
	     * Clears the flag and joins, so it returns only after the current sleep and loop pass have
	     * ended.
	     */
	    public void Stop() {
	    	mRunning = false;
	    	try {
	    		if(mThread != null)
	    			mThread.join();
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	}
	    }
		
	    @Override
		public void run() {
	    	mRunning = true;
	    	int sleep_time = 0;
	    	Random random = new Random();
	    	
	    	try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	while(mRunning) {
	    	
	    	    synchronized(mCurView) {
			        mGLView.queueEvent(new Runnable() {
				       @Override
				       public void run() {
						
			    	       int videocount = GetVideoCount();
	                       
			    	       
						   for (int i = 0; i < videocount; i++) {
							   VideoData video = GetVideoData(i);
							   if (video == null) {
									continue;
							   }
							   
									mRenderer.UpdateOneFrame(
									i,
									video.GetWidth(),
									video.GetHeight(),
									ColorSpaceCovert(video.GetColorSpace()),
									video.GetVideoData(),
									video.GetName(),
									video.IsActiveSpeaker()
								);
						     }
			    	       	if(mRenderer != null) {
			    	       		
			    	       	}
			    	       	// Needed because the GLSurfaceView draws only on request under
			    	       	// RENDERMODE_WHEN_DIRTY.
			    	       	mGLView.requestRender();
				        }
			        }); 
	    	    }
	            
	            try {
	            	
	            	// nextInt(99) yields 0 to 98, so each pause lasts 22 to 120 ms.
	            	sleep_time = random.nextInt(99) + 22;
					Thread.sleep(sleep_time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
	    		
	    	}
		}
		
	}
}
