/*
 * Popup that shows connection progress with a spinner, a status text that grows line by line, and
 * a cancel button that dismisses the popup. The status and error methods all write to one
 * TextView, so each colour change recolours all of its text, not just the newest line.
 */
package com.oblerex.conferencecloud;

import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ConnectDlg extends PopupWindow {
	private View m_content;
    private TextView m_StatusCtrl;
    private ProgressBar m_progressCtrl;
    private Button m_CancelCtrl;
    
    
	/**
	 * content must contain the progressStartDlg, textStartDlgStatus and btnStartDlgcancel views.
	 * Otherwise the lookups return null and setting the click listener fails.
	 */
	public ConnectDlg(View content) {
		super(content);
		
		m_content = content;
		setTouchable(true);
		// Touches outside the popup do not dismiss it; only the cancel button does.
		setOutsideTouchable(false);

		m_progressCtrl = (ProgressBar) m_content.findViewById(R.id.progressStartDlg);
		m_StatusCtrl = (TextView) m_content.findViewById(R.id.textStartDlgStatus);
		m_CancelCtrl = (Button) m_content.findViewById(R.id.btnStartDlgcancel);
		
		m_CancelCtrl.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}			
        });
	}

	public void BeginQuery() {
		m_progressCtrl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE keeps the spinner's layout space, unlike the GONE used in SetErrorMsg.
	 */
	public void EndQuery() {
		m_progressCtrl.setVisibility(View.INVISIBLE);
	}
	
	public String GetStatus() {
		return m_StatusCtrl.getText().toString();
	}
	
    /**
     * Puts a newline before each line, so text that starts empty gains a leading blank line. The
     * whole text then turns white.
     */
    public void AddStatus(String line)
    {
    	String msg = m_StatusCtrl.getText().toString();
    	msg += "\n";
    	msg += line;
   		m_StatusCtrl.setTextColor(android.graphics.Color.WHITE);
    	m_StatusCtrl.setText(msg);
    	
    	// Scrolls down by the view's height so that the newest lines stay in view.
    	m_StatusCtrl.scrollTo(0, m_StatusCtrl.getHeight());
    }
    
    /**
     * Same as AddStatus, but the caller's colour is used, and it again applies to every line
     * shown.
     */
    public void AddStatusEx(String line, int TextColor)
    {
    	String msg = m_StatusCtrl.getText().toString();
    	msg += "\n";
    	msg += line;
   		m_StatusCtrl.setTextColor(TextColor);
    	m_StatusCtrl.setText(msg);
    	
    	m_StatusCtrl.scrollTo(0, m_StatusCtrl.getHeight());
    }
  
    public void ClearStatus() {
    	m_StatusCtrl.setText("");
    }
    
    /**
     * Replaces the whole status instead of appending to it. It also relabels the cancel button as
     * close and removes the spinner from the layout.
     */
    public void SetErrorMsg(String msg) {
		m_StatusCtrl.setTextColor(android.graphics.Color.RED);
		m_StatusCtrl.setText(msg);
		m_CancelCtrl.setText(m_content.getContext().getString(R.string.close));
		m_progressCtrl.setVisibility(View.GONE);		
	}
}
