/*
 * Runs one HTTP or HTTPS GET on a background thread to start or join a conference session, parses
 * the XML reply, and fills the caller's session object. The caller must assign session and call
 * SetContext and SetHandler before execute, because DoStart writes into session and session.room,
 * reads strings from the context, and onPostExecute posts to the handler. When the task ends, the
 * handler gets message 6 whether the start succeeded or not, and it then reads GetResult and
 * GetError. The global params singleton chooses the URL scheme and whether the join or the start
 * return codes apply.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.SessionProperty;
import com.oblerex.conferencecloud.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StartSessionTask extends AsyncTask<String, Integer, Long> {
	/**
	 * Written on the background thread by DoStart and read through GetResult after message 6
	 * arrives. It becomes true only when a RetCode of 1 is parsed and no exception follows.
	 */
	private boolean m_bResult = false;
	/**
	 * Localized text for the last failure. Each DoStart resets it to the connect-failed text, and
	 * only a known error RetCode replaces it.
	 */
	private String  m_sError;
	private Handler m_handler = null;
    private Context m_context = null;
	/**
	 * Must be assigned before execute. Parsed fields are written straight into it and its room
	 * member, so a null here throws NullPointerException on the background thread.
	 */
	public  SessionProperty session = null;
	private GrobalParams m_Params = null;
	
	@Override
	protected Long doInBackground(String... params) {
		// params[0] is placed after the scheme in the URL, and params[1] is passed unchanged to
		// Tools.sendGetRequestStream. Fewer than two params throws ArrayIndexOutOfBoundsException.
		String server = params[0];
		String reqparams = params[1];
		
		// DoStart reads ProtocolType and bJoin from this, so a direct call to DoStart without
		// execute still finds it null.
		m_Params = GrobalParams.GetInstance();
		
		m_bResult = DoStart(server, reqparams);
		
		// The Long result carries nothing; the outcome is held in m_bResult and m_sError.
		return 0l;
	}

	@Override
	protected void onPreExecute() { }
	
	public void SetHandler(Handler h) {
		m_handler = h;
	}
	
	public void SetContext(Context c) {
		m_context = c;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		// Runs on the UI thread and sends what 6 for success and failure alike, so the receiver
		// must check GetResult.
		Message msg = m_handler.obtainMessage();
		msg.what = 6;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult() {
		return m_bResult;
	}
	
	public String GetError() {
		return m_sError;
	}
	
	public boolean DoStart(String server, String reqparams) {
		String url = "http://";
		// protocol type 3 uses SSL
		if (m_Params.ProtocolType == 3) {
			url = "https://";
		}
		url += server;
		url += "/oblerex-idm/v7/ci/default.asp";
		
		
		// These defaults cover every exit that sets no specific error. No stream, a parse
		// exception, no RetCode, or a RetCode outside the known codes all end with false and the
		// connect-failed text.
		m_sError = m_context.getString(R.string.connect_failed);
		m_bResult = false;
		InputStream result = Tools.sendGetRequestStream(url, reqparams);
		// A null stream counts as a connection failure, and no parsing is tried.
		if (result == null) {
			return m_bResult;
		}
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the server response
		try {
			// A parser that does not support either feature throws ParserConfigurationException
			// here; it is only printed, and parsing goes on.
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Any exception from here on skips the assignment after the loop, so m_bResult stays false
		// and m_sError keeps the connect-failed text even if a RetCode of 1 was already read.
		// Runtime exceptions other than NumberFormatException, such as one from a null session,
		// are not caught.
		try {
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(result);
			Element root = doc.getDocumentElement();
			
			boolean bOK = false;
			// Only direct children of the root are scanned, so RetCode and Records must sit one
			// level below it. Text and whitespace nodes match neither name and are skipped, and
			// names compare case-insensitively.
			Node node = root.getFirstChild();
			while(node != null) {
				if(node.getNodeName().compareToIgnoreCase("RetCode") == 0) {
					// bJoin picks the code table: joining knows codes 1 to 8 and starting knows
					// codes 1 to 4, and codes 3 and 4 mean different errors in each. The whole
					// text is compared, so "1" padded with whitespace matches nothing and leaves
					// bOK false.
					if (m_Params.bJoin) {
						if (node.getTextContent().compareToIgnoreCase("1") == 0) {
							bOK = true;
						}
						else if (node.getTextContent().compareToIgnoreCase("2") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_session);
							// An error code returns at once, and m_bResult keeps the false set
							// before parsing. Records fields parsed before this RetCode stay in
							// session.
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("3") == 0) {
							m_sError = m_context.getString(R.string.error_disabled_session);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("4") == 0) {
							m_sError = m_context.getString(R.string.error_not_started);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("5") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_user);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("6") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_host);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("7") == 0) {
							m_sError = m_context.getString(R.string.error_duplicated_id);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("8") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_accesscode);
							return false;
						}
					}
					else {
						if (node.getTextContent().compareToIgnoreCase("1") == 0) {
							bOK = true;
						}
						else if (node.getTextContent().compareToIgnoreCase("2") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_session);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("3") == 0) {
							m_sError = m_context.getString(R.string.error_wrong_privilege);
							return false;
						}
						else if (node.getTextContent().compareToIgnoreCase("4") == 0) {
							m_sError = m_context.getString(R.string.error_duplicated_id);
							return false;
						}
					}
				}
				else if (node.getNodeName().compareToIgnoreCase("Records") == 0) {
					// Module Info
					NodeList nodes = node.getChildNodes();
					// Every Record child is read, and a later Record overwrites an earlier one
					// field by field. Unknown child names are ignored, and Records are copied
					// whatever the RetCode and wherever it sits.
					for (int i = 0; i < nodes.getLength(); i ++) {
						if (nodes.item(i).getNodeName().compareToIgnoreCase("Record") == 0) {
							NodeList subs = nodes.item(i).getChildNodes();
							for (int j = 0; j < subs.getLength(); j ++) {
								if (subs.item(j).getNodeName().compareToIgnoreCase("Title") == 0) {
									// Each field is stored as raw text, with no trimming or
									// conversion; Version below is the only one parsed.
									session.room.Title = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("ModuleName") == 0) {
									session.room.SessionID = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("ModuleType") == 0) {
									session.room.SessionType = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("Description") == 0) {
									session.room.Description = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("UserID") == 0) {
									session.room.HostID = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("UserName") == 0) {
									session.room.HostAccount = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("UserDisplayName") == 0) {
									session.HostDisplayName = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("CompanyID") == 0) {
									session.HostCompany = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("IsModerator") == 0) {
									session.IsModerator = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AMHost") == 0) {
									session.AcuManager = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("GatewayPort") == 0) {
									session.Port = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("StandAlone") == 0) {
									session.IsStandalone = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("BasePath") == 0) {
									session.BasePath = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("HasContent") == 0) {
									session.HasContent = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxUser") == 0) {
									// Settings
									session.room.MaxParticipant = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxSpeaker") == 0) {
									session.room.MaxSpeaker = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxSpeed") == 0) {
									session.room.MaxSpeed = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("VBRMode") == 0) {
									session.room.VBRMode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("ConfMode") == 0) {
									session.room.ConfMode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("ConfQuality") == 0) {
									session.room.ConfQuality = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("QualityPower") == 0) {
									session.room.QualityPower = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AVMode") == 0) {
									session.room.AVMode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("StartMode") == 0) {
									session.room.StartMode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("ClearTOC") == 0) {
									session.room.ClearToc = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AllowAllRecord") == 0) {
									session.room.AllowRecording = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("CallOut") == 0) {
									session.room.CallOut = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("CallYou") == 0) {
									session.room.CallYou = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("CallMe") == 0) {
									session.room.CallMe = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("HDMode") == 0) {
									session.HDMode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AutoAccept") == 0) {
									session.AutoAccept = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AlreadyStarted") == 0) {
									session.room.Active = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("AccessCode") == 0) {
									// Kept as received: a restart's join_conf encrypts it again.
									session.room.AccessCode = subs.item(j).getTextContent();
								}
								else if (subs.item(j).getNodeName().compareToIgnoreCase("Version") == 0) {
									// A non-numeric or empty Version fails the start (caught below).
									session.AMVersion = Integer.parseInt(subs.item(j).getTextContent());
								}
							}
						}
					}
				}
				node = node.getNextSibling();
			}
			// bOK is never cleared once set, so the result is true when some RetCode was 1 and no
			// listed error code came before or after it.
			m_bResult = bOK;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return m_bResult;
	}
}
