/*
 * Checks a user's LMS credentials against the IDM service on a background thread and reports
 * completion to a handler. doInBackground takes server, author id, LMS user, password and module
 * name in that order, and passes them to DoLoginLMS. DoLoginLMS builds the request, parses the XML
 * reply and sets m_bResult and m_sError. SetContext and SetHandler must be called before execute,
 * since DoLoginLMS reads strings from the context and onPostExecute posts to the handler.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class LoginLMSTask extends AsyncTask<String, Integer, Long> {
	private String m_sError;
	private boolean m_bResult;
	private Handler m_handler;
	private Context m_context;
	
	private GrobalParams m_Params = null;
	
	public int m_RoomIndex = 0;
	public LoginLMSTask() {
		m_bResult = false;
		m_sError = "";
		m_handler = null;
		m_context = null;
	}
	@Override
    protected Long doInBackground(String... params) {
		String server = params[0];
		String authorid = params[1];
		String user = params[2];
		String password = params[3];
		String session = params[4];
		m_Params = GrobalParams.GetInstance();
		m_bResult = DoLoginLMS(server, authorid, user, password, session);
		return 0L;
	}
	
	@Override
    protected void onPreExecute() {
		
	}
	
	public void SetHandler(Handler h) {
		m_handler = h;
	}
	public void SetContext(Context c) {
		m_context = c;
	}
	@Override
    protected void onPostExecute(Long result) {
		// Sends what=0 whatever the outcome; callers learn success through GetResult and the
		// reason through GetError.
		Message msg = m_handler.obtainMessage();
		msg.what = 0;
		m_handler.sendMessage(msg);
	}
	public boolean GetResult() {
		return m_bResult;
	}
	public String GetError() {
		return m_sError;
	}
	
	public boolean DoLoginLMS(String server, String authorid, String user, String password, String session) {
		String url = "http://";
		 // Here ProtocolType 1 or 3 selects HTTPS, whereas GetUserConfConfigTask switches to HTTPS
		 // only on 3.
		 if( m_Params.ProtocolType==1 || m_Params.ProtocolType==3) {
			 url = "https://";
		 }
		 url += server;
		 url += "/oblerex-idm/v7/ci/default.asp";
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("functionid", "check_lms_content_user_right");
		params.put("userid", authorid);
		// User and password are URL-encoded with the single-argument overload, which uses the
		// platform default charset.
		params.put("lmsuser", URLEncoder.encode(user));
		params.put("lmspwd", URLEncoder.encode(password));
		params.put("modulename", session);
		params.put("moduletype", "acuconference");
		
		String params_str = Tools.paramsToString(params);
		
		// Kept if the request returns no stream or parsing throws.
		m_sError = m_context.getString(R.string.connect_failed);
		
		m_bResult = false;
		InputStream result = Tools.sendGetRequestStream(url, params_str);
		
		if( result == null )
			return m_bResult;
		
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		domfac.setExpandEntityReferences(false);
		try {
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(result);
			Element root = doc.getDocumentElement();
    		
			boolean bOK = false;
			Node node = root.getFirstChild();
    		// Children are handled in document order, so when both RetCode and LoginErrorCode set
    		// a message, whichever comes later wins. A LoginErrorCode other than 0, 1 or 2 leaves
    		// the earlier message.
    		while (node != null) {
				if (node.getNodeName().compareToIgnoreCase("RetCode") == 0) {
			       String code = node.getTextContent();
			       if( code.compareToIgnoreCase("1") == 0 ) {
						bOK = true;
			       } else if( code.compareToIgnoreCase("2") == 0 ) {
					   m_sError = m_context.getString(R.string.error_wrongcompany);
			       } else {
					   m_sError = m_context.getString(R.string.error_login);
			       }
				} else if (node.getNodeName().compareToIgnoreCase("LoginErrorCode") == 0) {
				   if( node.getTextContent().compareToIgnoreCase("0") == 0 ) {
					   m_sError = m_context.getString(R.string.error_login);
				   } else if( node.getTextContent().compareToIgnoreCase("1") == 0 ) {
					   m_sError = m_context.getString(R.string.error_user1);
				   }else if( node.getTextContent().compareToIgnoreCase("2") == 0 ) {
					   m_sError = m_context.getString(R.string.error_password1);
				   }
				}
				node = node.getNextSibling();
			}

			// On success m_sError is not cleared and still holds the last message set, so it is
			// meaningful only when GetResult is false.
			if( bOK ) {
				m_bResult = bOK;
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return m_bResult;
	}
}
