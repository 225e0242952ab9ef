/*
 * Captures microphone PCM on one thread and passes it to the mediator through SendAudio, while a
 * second thread pulls PCM from the mediator through GetAudioData and plays it through an
 * AudioTrack. Start and StartEx launch the record thread first, pause 600 ms, then launch the
 * playback thread. The playback thread reads the shared audioRecord field to take its audio
 * session id. StartEx also obtains the AudioManager and registers Bluetooth receivers that move
 * routing between normal mode with speakerphone and communication mode over SCO. Stop saves the
 * tuning profile to GrobalParams, clears each loop flag and joins that thread, and unregisters the
 * Bluetooth listeners.
 */
package com.oblerex.conferencecloud.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.oblerex.conferencecloud.MainActivity;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.service.ConferenceMediator;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioCommon {

	/**
	 * Loop condition of the record thread; set in RecordAudioThread.start and cleared by Stop,
	 * volatile so the running loop sees the change.
	 */
	private volatile boolean bIsRecording=false;
		
	/**
	 * Loop condition of the playback thread; set in TrackAudioThread.start and cleared by Stop or
	 * by a failed write.
	 */
	private volatile boolean bIsPlaying=false;
		
	/**
	 * Initial value only; the record thread replaces it with the first probed rate the device
	 * accepts and reports it to the mediator.
	 */
	int				inSampleRate=16000;		
	int	 			outSampleRate=16000;
	int				inChannelConfiguration=AudioFormat.CHANNEL_IN_MONO;
	int	 			outChannelConfiguration=AudioFormat.CHANNEL_OUT_MONO;
	int				audioEncoding=AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Start and StartEx do nothing unless both thread fields are null; Stop nulls them after
	 * joining.
	 */
	private RecordAudioThread pRecordThread=null;
	private TrackAudioThread pTrackThread=null;
		 
	private ConferenceMediator m_service=null;
	/**
	 * Written by the record thread and read unsynchronized by the playback thread; if the recorder
	 * does not exist yet, playback opens its track without a session id.
	 */
	private AudioRecord audioRecord = null;
	
	private BluetoothHeadset mBluetoothHeadset=null;
	private BluetoothAdapter mBluetoothAdapter=null;
	private BluetoothProfile.ServiceListener mProfileListener=null;
	private Context mMainContext=null;
	/**
	 * Passed to the mediator's EnableAEC; reloaded from GrobalParams just before recording starts.
	 */
	private boolean mbAEC=true;
	/**
	 * Playback chunk of 40*rate/1000 bytes, e.g. 640 bytes at 16000 Hz, which is 320 samples of
	 * 16-bit mono.
	 */
	private ByteBuffer byteBuffer;
	
	/**
	 * Created by Start or StartEx before the record thread runs, filled from GrobalParams there,
	 * and replaced by the mediator's profile in SaveAudioParam.
	 */
	private ConferenceMediator.AudioProfile ap=null;
	
	/**
	 * Does nothing while ap is null; otherwise copies the four tuning values into GrobalParams and
	 * asks MainActivity, when it exists, to persist them.
	 */
	private synchronized void OnSaveAudioParam()
	{
		if (ap==null)return;
		
		GrobalParams grobalParam=GrobalParams.GetInstance();
				
		grobalParam.fAGCGain=ap.agc_gain;
		grobalParam.fDefAGCGain=ap.agc_default;
		grobalParam.fAECRatio=ap.aec_ratio;		
		grobalParam.nDelay=ap.delay;
		
		if (MainActivity.GetInstance()!=null)
		{
			MainActivity.GetInstance().SaveAudioParam();
		}		
	}
	/**
	 * Requires ap to be non-null, which Start and StartEx ensure before the record thread can call
	 * this.
	 */
	private synchronized void OnGetAudioParam()
	{
		GrobalParams grobalParam=GrobalParams.GetInstance();
		
		ap.agc_gain=grobalParam.fAGCGain;
		ap.agc_default=grobalParam.fDefAGCGain;
		ap.aec_ratio=grobalParam.fAECRatio;
		ap.delay=grobalParam.nDelay;
	}
	private synchronized void OnGetAECParam()
	{
		GrobalParams grobalParam=GrobalParams.GetInstance();
		mbAEC=grobalParam.bAEC;
	}
	
	
	
	
	/**
	 * Set only by StartEx; while null, the Bluetooth, earphone and in-call queries return false
	 * and SetAudioInCallMode returns at once.
	 */
	private AudioManager audioManager=null;
	private boolean mIsHeadsetPlugged=false;
	private boolean mIsInCallMode=false;
	/**
	 * True only after a receiver has routed audio to SCO; disconnect events restore normal routing
	 * only while it is set.
	 */
	private boolean mBlueStarted=false;
	private AudioStateBroadcastReceiver mAudioStateBroadcastReceiver=null;
	private BlueToothBroadcastReceiver mBlueToothBroadcastReceiver=null;
	
	public AudioCommon(ConferenceMediator server)
	{
		m_service=server;
	}

	
	public boolean isBluetoothON(){
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
		return adapter.isEnabled(); 
	} 
	/**
	 * Asks the platform whether SCO can be used outside a telephony call.
	 */
	public boolean hasBluetooth(){
		if (audioManager==null)
			return false;
		
		return audioManager.isBluetoothScoAvailableOffCall();
	}

	public static boolean runningOnLollipopOrHigher(){ 
		  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; 
	} 

	public boolean isEarPhoneON(){
		if (audioManager==null)
			return false;
		
		return mIsHeadsetPlugged;
	}

	/**
	 * Records the flag that GetAudioInCallMode reports; the receivers call this when SCO routing
	 * changes.
	 */
	private void ChangeAcvitityAudioInCallMode(boolean bInCallMode)
	{
		mIsInCallMode=bInCallMode;
		if (MainActivity.GetInstance()!=null)
		{
		}
	}
	
	public boolean GetAudioInCallMode()
	{
		if (audioManager==null)
			return false;
		return mIsInCallMode;
	}
	
	/**
	 * Entering the call uses communication mode with the speaker off, and also re-asserts SCO when
	 * Bluetooth is available, enabled and SCO is on. Leaving returns to normal mode with
	 * speakerphone, except that active SCO keeps communication mode.
	 */
	public void SetAudioInCallMode(boolean bInCall)
	{
		if (audioManager==null)
			return;
		
		if (bInCall)
		{
			mIsInCallMode=true;
			
			if (hasBluetooth()&&isBluetoothON())
			{
				try
				{
					if ((audioManager!=null)&&(audioManager.isBluetoothScoOn()))
					{
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setSpeakerphoneOn(false);
						audioManager.setBluetoothScoOn(true);  //打开蓝牙SCO音路
						audioManager.startBluetoothSco();
					}
					else
					{
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setSpeakerphoneOn(false);
					}
				}
				catch(NullPointerException e)
				{
				}
			}
			else
			{
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setSpeakerphoneOn(false);
			}
		}
		else
		{
			mIsInCallMode=false;
	        int currentMode=audioManager.getMode();
	        // Leaving is skipped when the mode is already normal, so repeated calls do not
	        // re-route.
	        if(currentMode!=AudioManager.MODE_NORMAL) 
	        {
	        	if (hasBluetooth()&&isBluetoothON())
				{
					try
					{
						if ((audioManager!=null)&&(audioManager.isBluetoothScoOn()))
						{
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							audioManager.setSpeakerphoneOn(false);
							audioManager.setBluetoothScoOn(true);  //打开蓝牙SCO音路
							audioManager.startBluetoothSco();
						}
						else
						{
							audioManager.setMode(AudioManager.MODE_NORMAL);
							audioManager.setSpeakerphoneOn(true);
						}
					}
					catch(NullPointerException e)
					{
					}
				}
				else
				{
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setSpeakerphoneOn(true);
				}
	        }
		}
	}
	
	
	//对应系统是否连接蓝牙设备
	private class AudioStateBroadcastReceiver extends BroadcastReceiver  
	{  
		@Override  
		public void onReceive(Context context, Intent intent) 
		{  
			// The -1 default matches neither branch, so intents without the extra are ignored.
			int state=intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state)  
			{
				try
				{
					if (audioManager!=null)
					{
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setSpeakerphoneOn(false);
						audioManager.setBluetoothScoOn(true);  //打开SCO
						audioManager.startBluetoothSco();
						ChangeAcvitityAudioInCallMode(true);
						mBlueStarted=true;
					}
				}
				catch(NullPointerException e)
				{
					
				}
			}             
			else if (state==AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
			{
				try
				{
					if ((audioManager!=null)&&(mBlueStarted))
					{
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setSpeakerphoneOn(true);
						audioManager.setBluetoothScoOn(false);  //关闭SCO
						audioManager.stopBluetoothSco();
						ChangeAcvitityAudioInCallMode(false);
						mBlueStarted=false;
					}
					// Unregisters itself after the first disconnect, so later SCO updates are not
					// handled until StartEx registers again.
					if (mAudioStateBroadcastReceiver != null)
					{
						if (mMainContext != null)
						{
							mMainContext.unregisterReceiver(mAudioStateBroadcastReceiver);
						}
						mAudioStateBroadcastReceiver = null;
					}
				}
				catch(NullPointerException e)
				{
					
				}
			}

		}  
	}  
	
	//对应设备是否连接蓝牙耳机
	private class BlueToothBroadcastReceiver extends BroadcastReceiver 
	{  
		public void onReceive(Context context, Intent intent) 
		{  
			String action=intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) //如果本地蓝牙的状态发生变化  
			{
			}
			else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))//如果蓝牙的连接状态发生变化  
			{  
				// A missing extra defaults to disconnected; intermediate states such as connecting
				// match neither branch.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,BluetoothAdapter.STATE_DISCONNECTED);  
				if (state==BluetoothAdapter.STATE_CONNECTED) //连接成功  
				{  
					try
					{
						if (audioManager!=null)
						{
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							audioManager.setSpeakerphoneOn(false);
							audioManager.setBluetoothScoOn(true);  //打开SCO
							audioManager.startBluetoothSco();
							ChangeAcvitityAudioInCallMode(true);
							mBlueStarted=true;
						}
					}
					catch(NullPointerException e)
					{
						
					}
				}  
				else if(state==BluetoothAdapter.STATE_DISCONNECTED) //断开连接  
				{  
					try
					{
						if ((audioManager!=null)&&(mBlueStarted))
						{
							audioManager.setMode(AudioManager.MODE_NORMAL);
							audioManager.setSpeakerphoneOn(true);
							audioManager.setBluetoothScoOn(false);  //关闭SCO
							audioManager.stopBluetoothSco();
							ChangeAcvitityAudioInCallMode(false);
							mBlueStarted=false;
						}
					}
					catch(NullPointerException e)
					{
						
					}
				}
			}  
		}  
	}
	
	
	/**
	 * Same thread launch as Start, plus routing setup; needs a Context to obtain the AudioManager
	 * and to register the receivers.
	 */
	public void StartEx(Context context)
	{
		mMainContext=context;
		if (audioManager==null)
		{
			audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		if ((pRecordThread==null)&&(pTrackThread==null))
		{ 
			if (ap==null)
			{
				ap=m_service.new AudioProfile();
			}
			pRecordThread=new RecordAudioThread();
			pRecordThread.start(); 
			// Blocks the caller 600 ms; nothing else orders recorder creation before the playback
			// thread reads audioRecord.
			SystemClock.sleep(600);
			
			
			if (audioManager!=null)
			{
				// Sessions begin on speakerphone; the receivers switch to communication mode once
				// SCO or a headset connects.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
			}
			
			if (hasBluetooth())
			{
				// Registered at most once; Stop or a disconnect event clears the field.
				if (mAudioStateBroadcastReceiver == null)
				{
					mAudioStateBroadcastReceiver = new AudioStateBroadcastReceiver();
					IntentFilter intentFilter = new IntentFilter(
							AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
					mMainContext.registerReceiver(mAudioStateBroadcastReceiver,intentFilter);
				}
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
				// The headset proxy arrives asynchronously; only then is the connection-state
				// receiver registered.
				mProfileListener = new BluetoothProfile.ServiceListener() 
				{     
					//蓝牙已连接  
					public void onServiceConnected(int profile, BluetoothProfile proxy) 
					{   
						if (profile == BluetoothProfile.HEADSET) 
						{
							mBluetoothHeadset = (BluetoothHeadset) proxy;     
							mBlueToothBroadcastReceiver = new BlueToothBroadcastReceiver();  
							IntentFilter intentFilter=new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);  
							mMainContext.registerReceiver(mBlueToothBroadcastReceiver,intentFilter);  
						}   
					}   
					//蓝牙连接中断  
					public void onServiceDisconnected(int profile) 
					{  
						if(profile == BluetoothProfile.HEADSET) 
						{   
							mBluetoothHeadset = null;
							if (mBlueToothBroadcastReceiver != null)
							{
								if (mMainContext != null)
								{
									mMainContext.unregisterReceiver(mBlueToothBroadcastReceiver);
								}
								mBlueToothBroadcastReceiver = null;
							}
						}   
					}  
				};//END mProfileListener 

				if (mBluetoothAdapter!=null)
				{
					mBluetoothAdapter.getProfileProxy(mMainContext, mProfileListener,BluetoothProfile.HEADSET);    
				}
			}
			
			pTrackThread = new TrackAudioThread();
			pTrackThread.start();
		}
	} 
	
	
	/**
	 * Starts capture and playback without touching AudioManager routing or Bluetooth.
	 */
	public void Start()
	{
		if ((pRecordThread==null)&&(pTrackThread==null))
		{ 
			if (ap==null)
			{
				ap=m_service.new AudioProfile();
			}
			pRecordThread=new RecordAudioThread();
			pRecordThread.start(); 
			SystemClock.sleep(600);
			
			pTrackThread = new TrackAudioThread();
			pTrackThread.start();
		}
	}

    /**
     * If the mediator returns no profile, ap becomes null and nothing is saved.
     */
    public void SaveAudioParam()
    {
        ap=m_service.GetAudioProfile();
        
        OnSaveAudioParam();
    }
	/**
	 * Order: save tuning, stop and join recording, release Bluetooth, restore normal routing, then
	 * stop and join playback.
	 */
	public void Stop()
	{
        SaveAudioParam();
		
		// Cleared before finish so the join returns once the read loop sees it.
		bIsRecording=false;
		if (pRecordThread!=null)
		{
			pRecordThread.finish();		
			pRecordThread=null;
		}
				
		if (mBluetoothAdapter!=null)
		{
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);    
		}
		if (mBlueToothBroadcastReceiver != null)
		{
			if (mMainContext != null)
			{
				mMainContext.unregisterReceiver(mBlueToothBroadcastReceiver);
			}
			mBlueToothBroadcastReceiver = null;
		}
		
		if (mAudioStateBroadcastReceiver != null)
		{
			if (mMainContext != null)
			{
				mMainContext.unregisterReceiver(mAudioStateBroadcastReceiver);
			}
			mAudioStateBroadcastReceiver = null;
		}

		if (audioManager!=null)
		{
			mIsInCallMode=false;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			if (hasBluetooth())
			{
				try
				{
					audioManager.setBluetoothScoOn(false);  //关闭SCO
					audioManager.stopBluetoothSco();
				}
				catch(NullPointerException e)
				{
					
				}
			}
		}
		
		// Playback is stopped only after routing is restored, so it keeps running through the
		// change.
		bIsPlaying=false;
		if (pTrackThread!=null)
		{
			pTrackThread.finish();
			pTrackThread=null;
		}
	} 
	
	private class TrackAudioThread extends Thread{
		/**
		 * Set in start and cleared in run's finally block; finish joins only while it is set.
		 */
		private boolean mRunning = false;
		
		public TrackAudioThread(){	
		}

		public synchronized void start(){
			mRunning = true;
			// Set before the thread runs, so a Stop() during its setup is not undone.
			bIsPlaying = true;
			super.start();
		}
		
		public void run(){
			try 
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				int bufSize=0;
				// getMinBufferSize returns a non-positive error for unsupported settings, so the
				// first positive result picks the rate, trying 16000 first.
				int [] sampleRates = new int[] {16000,8000,22050, 32000, 44100,48000};
				for (int rate : sampleRates) 
				{					
					bufSize =AudioTrack.getMinBufferSize(rate, outChannelConfiguration,audioEncoding);
					if (bufSize>0)
					{
						outSampleRate=rate;
						m_service.SetOutputSampleRate(outSampleRate);
						break;
					}
				}
				
				// Playback gives up here, unlike recording, which continues with a clamped size.
				if (bufSize<=0)
				{
					Log.e("AudioTrackThread", "getMinBufferSize Failed");
					return;
				}
				
				// Bytes per write; the track buffer is raised to at least one chunk.
				int copysize=40*outSampleRate/1000;
				if (bufSize < copysize) 
					bufSize=copysize;  
				   
				byteBuffer = ByteBuffer.allocate(copysize);
				int length=byteBuffer.capacity();
				
				AudioTrack audioTrack=null;
				try
				{
					// Passing the recorder's session id puts playback in the same audio session as
					// the capture.
					if (audioRecord!=null)
					{
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outSampleRate, outChannelConfiguration, audioEncoding,
								bufSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
					}
					else
					{
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outSampleRate, outChannelConfiguration, audioEncoding,  
								bufSize, AudioTrack.MODE_STREAM);
					}
				}
				catch(Throwable t)
				{
					Log.e("AudioTrackThread", "Playback Failed");
					return;
				}
				
				if (audioTrack==null)return;
				try
				{
					audioTrack.flush();
					audioTrack.play();
					while(bIsPlaying) 
					{ 
						// Any positive result writes the whole buffer; zero or an error writes
						// nothing and asks again.
						int writelen=m_service.GetAudioData(byteBuffer.array(),length);
						if (writelen>0)
						{
							writelen = audioTrack.write(byteBuffer.array(), 0, length);
							// Short writes other than ERROR_INVALID_OPERATION are ignored.
							if (writelen != length)
							{
								// The track can no longer be written to; stop playback
								if (AudioTrack.ERROR_INVALID_OPERATION == writelen)
								{
									bIsPlaying = false;
								}
							}
							byteBuffer.rewind();
						}
					}
				
					// Reached on the normal exit; the catch below only releases the track.
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
				}
				catch(Throwable t)
				{
					Log.e("AudioTrackThread", "Playback Failed");
					audioTrack.release();
				}
			}
			finally {
				mRunning = false;
			}
		}
		
		/**
		 * Returns true once run has ended; after an interrupted join it may return false.
		 */
		public boolean finish() {
			if (mRunning) {
				try {
					this.join();
				} catch (InterruptedException e) {
					Log.e("TrackAudioThread", "thread possibly still running");
				}
			}
			return !mRunning;
		}	
	}
	
	
	private class RecordAudioThread extends Thread
	{
		private boolean mRunning= false;
		
		public synchronized void start()
		{
			mRunning=true;
			// Set before the thread runs, so a Stop() during its setup is not undone.
			bIsRecording=true;
			super.start();			
		}
			
		public RecordAudioThread()
		{
		}

		
		public void run()
		{
			try
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				int bufSize=0;
				int [] sampleRates = new int[] {16000,8000,22050, 32000, 44100,48000}; 
				for (int rate : sampleRates) 
				{					
					bufSize =AudioRecord.getMinBufferSize(rate, inChannelConfiguration,audioEncoding);
					if (bufSize>0)
					{
						inSampleRate=rate;
						m_service.SetInputSampleRate(inSampleRate);
						break;
					}
				}
				
				// Example: a minimum of 1280 bytes doubles to 2560, above the 640-byte chunk; an
				// error such as -2 becomes -4 and is raised to 640.
				if (bufSize<=0)
				{
					Log.e("AudioRecord", "getMinBufferSize Failed");
				}
				bufSize= bufSize*2;
				int copysize=40*inSampleRate/1000;
				if (bufSize < copysize) 
					bufSize=copysize;  				
			
		        // Releases any recorder a previous run left behind before creating a new one.
		        if (audioRecord!=null)
		        {
		            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
		            {
		            	if (audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_STOPPED)
		            	{
		            		audioRecord.stop(); 
		            	}
		                audioRecord.release();
		            }
		        }
		        
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, inSampleRate,
						inChannelConfiguration, audioEncoding, bufSize);
				
				// An uninitialized recorder is released and the thread ends, so the mediator
				// receives no audio.
				if (audioRecord.getState() ==AudioRecord.STATE_UNINITIALIZED)
				{
		            if (audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_STOPPED)
		            {
		            	audioRecord.stop(); 
		            }
		            if (audioRecord!=null)
		            {
		                audioRecord.release();
		                audioRecord=null;
		            }
					return;
				}
				
				if (audioRecord==null)
				{
					return;
				}
				
                //启动回音消除
				NoiseSuppressor ns = null;
				AutomaticGainControl agc = null;
				AcousticEchoCanceler aec = null;
				boolean bAECEnable =false;
                // The platform echo canceler is switched on for the session, while its gain
                // control and noise suppressor are switched off; the mediator gets its own
                // settings below.
                if (AcousticEchoCanceler.isAvailable()) 
                {  
                	aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());  
                    if (aec != null) 
                    {  
                    	bAECEnable = aec.getEnabled();
                        if (!bAECEnable) 
                        {  
                        	aec.setEnabled(true);  
                        	bAECEnable = aec.getEnabled();
                        }  
                    }  
                }  
	
				if (AutomaticGainControl.isAvailable()) 
				{ 
					agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());  
					if (agc != null) 
					{  
						boolean bAGCEnable = agc.getEnabled();
						if (bAGCEnable) 
						{  
							agc.setEnabled(false);  
						}  
					}  
				}  
				if (NoiseSuppressor.isAvailable()) 
				{  
					ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());  	
					if (ns != null) 
					{  
						boolean bNSEnable=ns.getEnabled();
						if (bNSEnable) 
						{  
							ns.setEnabled(false);  
						}  
					}  
				}  

				// Must come before SetAudioConfParam, which reads the values just loaded into ap.
				OnGetAudioParam();

				m_service.SetAudioConfParam(ap.agc_gain,ap.agc_default, ap.delay, ap.aec_ratio);
				// The mediator's gain control is always on; its echo canceler follows the stored
				// bAEC setting.
				m_service.EnableAGC(true);
				OnGetAECParam();
				m_service.EnableAEC(mbAEC);
				
				
				// Sized bufSize, which the clamp keeps at least copysize, so each read of copysize
				// bytes fits.
				byte[] buffers=new byte[bufSize];
				Arrays.fill(buffers, (byte)0); 				
				
				audioRecord.startRecording();
				while (bIsRecording) 
				{
					int bufferReadResult = audioRecord.read(buffers, 0, copysize);
					// A negative read result ends capture and falls through to cleanup.
					if (bufferReadResult<0)break;
					if (bufferReadResult<=copysize)
					{
						m_service.SendAudio(buffers,bufferReadResult);
					}
				}
								
				// Effects are disabled and released before the recorder they attach to.
				if (ns != null)
		    	{
		    		ns.setEnabled(false);  
	    			ns.release();
		    	}
		    	if (aec != null)
		    	{
		    		aec.setEnabled(false);  
	    			aec.release();
		    	}
		    	if (agc != null)
		    	{
		    		agc.setEnabled(false);  
	    			agc.release();
		    	}

				if (audioRecord!=null)
				{
					audioRecord.stop();
					audioRecord.release();				
				}
				// Cleared so a later playback thread opens its track without a stale session id.
				audioRecord=null;				
			}
			catch (Throwable t)
			{
				Log.e("AudioRecordThread", "Recording Failed");
			}
			finally
			{
				mRunning=false;
			}
		}	
		
		/**
		 * Joins the thread while it runs; Stop relies on this to release the recorder before
		 * touching routing.
		 */
		public boolean finish()
		{
			if (mRunning)
			{
				try
				{
					this.join();
				}
				catch (InterruptedException e)
				{
					Log.e("AudioRecordThread", "thread possibly still running");
				}
			}
			return !mRunning;
		}
	}
}
