/*
 * Shows and edits the user's display name and six on/off options held in the shared GrobalParams
 * instance. onResume copies the current values into the controls while m_bSkip is raised, so those
 * programmatic changes don't trigger saving. After that, each switch change and each name accepted
 * in the dialog calls Save. Save writes every value back to GrobalParams and to the private
 * preferences file named by HomeActivity.CONFIG_NAME, so both hold the same values after each
 * edit.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.oblerex.conferencecloud.data.GrobalParams;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private GrobalParams m_Params=null;
	
	private TextView	m_ErrorCtrl;
	private Button		m_NameButtonCtrl;
	private Switch		m_UdpCtrl;
	private Switch		m_3gCtrl;
	private Switch		m_AECCtrl;
	private Switch		m_EncodeCtrl;
	private Switch		m_DecodeCtrl;
	private Switch		m_CameraCtrl;
	/**
	 * True only while onResume fills the switches, so the setChecked calls made there don't each
	 * call Save.
	 */
	private boolean		m_bSkip;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		m_ErrorCtrl=(TextView)findViewById(R.id.textSettingError);
		m_NameButtonCtrl=(Button)findViewById(R.id.buttonDisplayName);
		m_UdpCtrl=(Switch)findViewById(R.id.switchUDP);
		m_3gCtrl=(Switch)findViewById(R.id.switch3G);
		m_AECCtrl=(Switch)findViewById(R.id.switchAEC);
		m_EncodeCtrl=(Switch)findViewById(R.id.switchEncode);
		m_DecodeCtrl=(Switch)findViewById(R.id.switchDecode);
		m_CameraCtrl=(Switch)findViewById(R.id.switchCamera);
		
		m_UdpCtrl.setOnCheckedChangeListener(this);
		m_3gCtrl.setOnCheckedChangeListener(this);
		m_AECCtrl.setOnCheckedChangeListener(this);
		m_EncodeCtrl.setOnCheckedChangeListener(this);
		m_DecodeCtrl.setOnCheckedChangeListener(this);
		m_CameraCtrl.setOnCheckedChangeListener(this);
		
		// Fetched once; onResume, Save and the name dialog all read and write this same instance.
		m_Params=GrobalParams.GetInstance();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		
		m_NameButtonCtrl.setText(m_Params.DisplayName);
		// Raised before the setChecked calls and lowered after them. Without it, the first switch
		// that changes state would call Save, which copies the other switches' still-old states
		// back into m_Params and overwrites the values about to be shown.
		m_bSkip=true;
		m_UdpCtrl.setChecked(m_Params.bUDP);
		m_3gCtrl.setChecked(m_Params.bLowIn3G);
		m_AECCtrl.setChecked(m_Params.bAEC);
		m_EncodeCtrl.setChecked(m_Params.bEncode);
		m_DecodeCtrl.setChecked(m_Params.bDecode);
		m_CameraCtrl.setChecked(m_Params.bFront);
		m_bSkip=false;
		m_ErrorCtrl.setText("");
	}
	
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
	{
		// Any single switch change saves every setting, not only the one toggled.
		if(m_bSkip==false)
			Save();
	}
	
	/**
	 * Nothing to save here, because every change was already saved when it was made.
	 */
	public void OnBack(View theButton)
	{
		finish();
	}
	
	public void Save()
	{
		String text;
		
		// Red is set first and kept by the empty-name branch; otherwise the error label is made
		// white, hidden and cleared.
		m_ErrorCtrl.setTextColor(0xFFB00000);
		text=m_NameButtonCtrl.getText().toString().trim();
		if(text.isEmpty()==true)
		{
			m_ErrorCtrl.setVisibility(View.VISIBLE);
	        m_ErrorCtrl.setText(getString(R.string.error_displayname));
		}
		else
		{
			m_ErrorCtrl.setTextColor(0xFFFFFFFF);
			m_ErrorCtrl.setVisibility(View.INVISIBLE);
			m_ErrorCtrl.setText("");
		}
		// The trimmed name is stored even when it is empty, while the error above is only shown.
		m_Params.DisplayName=text;
		m_Params.bLowIn3G=m_3gCtrl.isChecked();
		m_Params.bUDP=m_UdpCtrl.isChecked();
		m_Params.bAEC=m_AECCtrl.isChecked();
		m_Params.bEncode=m_EncodeCtrl.isChecked();
		m_Params.bDecode=m_DecodeCtrl.isChecked();
		m_Params.bFront=m_CameraCtrl.isChecked();
		
		SharedPreferences config=getSharedPreferences(HomeActivity.CONFIG_NAME,MODE_PRIVATE);
		SharedPreferences.Editor editor=config.edit();
		editor.putString("displayname",m_Params.DisplayName);
		editor.putBoolean("lowin3g",m_Params.bLowIn3G);
		editor.putBoolean("udp",m_Params.bUDP);
		editor.putBoolean("aec",m_Params.bAEC);
		editor.putBoolean("encode",m_Params.bEncode);
		editor.putBoolean("decode",m_Params.bDecode);
		editor.putBoolean("front",m_Params.bFront);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}
	
	public void OnName(View theButton)
	{
		GetDisplayName();
	}

	public void GetDisplayName()
	{
		final Dialog dialog=new Dialog(this,R.style.AppThemeDialog);
		dialog.setContentView(R.layout.dlg_displayname);
		dialog.setTitle(getString(R.string.displayname_title));
		
		final TextView error=(TextView)dialog.findViewById(R.id.textDisplayNameDlgError);
		final EditText name=(EditText)dialog.findViewById(R.id.editDisplayNameDlg);
		Button ok=(Button)dialog.findViewById(R.id.btnDisplayNameDlgok);
		Button cancel=(Button)dialog.findViewById(R.id.btnDisplayNameDlgcancel);
		
		name.setText(m_Params.DisplayName);
		error.setText("");
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String text=name.getText().toString();
				// Only an exactly empty string is rejected here. A name of spaces passes, and Save
				// then trims it to empty and shows its own error.
				if(text.isEmpty()==false)
				{
					// Save re-reads the name from the button and trims it, so e.g. " Ann " set
					// here ends up stored as "Ann".
					m_Params.DisplayName=text;
					m_NameButtonCtrl.setText(text);
					dialog.dismiss();
					Save();
				}
				else
					error.setText(getString(R.string.error_displayname));
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
