/*
 * Loads the list of conference rooms on a background thread and reports back through a Handler
 * with message 1. Before the list request, doInBackground fills an unknown ProtocolType (-1) in
 * the GrobalParams object by probing the server with GetProtocol, first over HTTP and then over
 * HTTPS, so DoGet and the other room tasks can choose the scheme. DoGet then parses the XML reply
 * and builds one RoomProperty per Record, including an access rule decoded from its Authorization
 * element. Callers set context and handler before execute, then read GetResult, GetError and
 * m_Rooms after the message.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.util.PasswordEncryption;
import com.oblerex.conferencecloud.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetRoomListTask extends AsyncTask<String, Integer, Long>{
	
	private boolean m_bResult = false;
	private String m_sError;
	private Handler m_handler = null;
	private Context m_context = null;
	private GrobalParams m_Params = null;
	/**
	 * Cleared at the start of each run and again when RetCode 1 is seen, so it holds only rooms
	 * parsed after that point.
	 */
	public List<RoomProperty> m_Rooms = new ArrayList<RoomProperty>();
	
	@Override
    protected Long doInBackground(String... params) {
		
		String server = params[0];
		String reqparams = params[1];
		
		m_Params = GrobalParams.GetInstance();
		
		// Probing happens only while ProtocolType is -1. For example, if the HTTP probe gets no
		// stream it returns -1; if the HTTPS probe then reads RetCode 3, ProtocolType becomes 3
		// and DoGet uses HTTPS. If neither probe connects, 0 is stored, which selects HTTP and
		// stops later probing.
		if (m_Params.ProtocolType == -1) {
			m_Params.ProtocolType = GetProtocol(server, false);
			if (m_Params.ProtocolType == -1) {
				// HTTPS is tried only when the HTTP probe could not connect at all; an HTTP answer
				// without a numeric code gives 0, and that value is kept.
				m_Params.ProtocolType = GetProtocol(server, true);
			}
			if (m_Params.ProtocolType == -1) {
				m_Params.ProtocolType = 0;
			}
		}
		
		m_Rooms.clear();
		
		m_bResult = DoGet(server, reqparams);
		
		return 0L;
	}
	
	@Override
    protected void onPreExecute() {
		
	}
	public void SetHandler(Handler h)
	{
		m_handler = h;
	}
	
	public void SetContext(Context c)
	{
		m_context = c;
	}
	
	@Override
    protected void onPostExecute(Long result) {
		// what 1 identifies this completion to the handler; the message is built on m_handler
		// here, so SetHandler must come before execute.
		Message msg = m_handler.obtainMessage();
		msg.what = 1;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult() {
		return m_bResult;
	}
	
	public String GetError() {
		return m_sError;
	}
	
	// Returns -1 when the server can't be reached, 0 when it answers without a usable protocol code.
	private int GetProtocol(String server, boolean https) {
		int nRet = -1;
		
		// An empty server yields -1 without sending anything.
		if (!server.isEmpty())
		{
			String url = "http://";
			if (https) {
				url = "https://";
			}
			url = url + server;
				
			url = url + "/oblerex-idm/v7/ci/default.asp";
			// The probe sends its own function id rather than the caller's query string.
			String params_str = "functionid=get_protocol_type";
			InputStream result = Tools.sendGetRequestStream(url, params_str);
			
			if (result != null)
			{
				DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
				try {
				   DocumentBuilder dombuilder = domfac.newDocumentBuilder();
				   Document doc = dombuilder.parse(result);
				   Element root = doc.getDocumentElement();
				   
				   for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
				   {
					   if (node.getNodeName().compareToIgnoreCase("RetCode") == 0)
					   {
						   String sValue = node.getTextContent();
						   try {
							   // The first RetCode that parses as an integer is returned as it is;
							   // a non-numeric one is printed and the scan moves on to later
							   // siblings.
							   return Integer.parseInt(sValue);
						   } catch (NumberFormatException e) {
							   e.printStackTrace();
						   }
					   }
				   }
				}catch(ParserConfigurationException e) {
				   e.printStackTrace();
				} catch (FileNotFoundException e) {
				   e.printStackTrace();
				} catch (SAXException e) {
				   e.printStackTrace();
				} catch (IOException e) {
				  e.printStackTrace();
				}
				// Reached when the server answered but no RetCode parsed, or when the reply failed
				// to parse.
				nRet = 0;
			}
		}
		
		return nRet;
	}
	
	public boolean DoGet(String server, String reqparams) {
		
		InputStream result;
		
		// The scheme depends on the ProtocolType settled in doInBackground: 3 means HTTPS, and
		// anything else means HTTP.
		String url = "http://";
		if (m_Params.ProtocolType == 3) {
			url = "https://";
		}
		
		url += server;
		url += "/oblerex-idm/v7/ci/default.asp";
		
		m_sError = m_context.getString(R.string.connect_failed);
		m_bResult = false;
		
		result = Tools.sendGetRequestStream(url, reqparams);
		if (result == null)
		{
			return m_bResult;
		}
		
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try {
		   DocumentBuilder dombuilder = domfac.newDocumentBuilder();
		   Document doc = dombuilder.parse(result);
		   Element root = doc.getDocumentElement();
		   
		   boolean bOK = false;
		   for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		   {
			   if (node.getNodeName().compareToIgnoreCase("RetCode") == 0)
			   {
				   String sValue = node.getTextContent();
				   if (sValue.compareToIgnoreCase("1") == 0)
				   {
					   bOK = true;
					   // Clearing here drops any rooms parsed from a Records element that came
					   // before RetCode.
					   m_Rooms.clear();
				   }
				   else
				   {
					   // A RetCode other than 1 ends parsing immediately with the wrong-parameters
					   // message.
					   m_sError = m_context.getString(R.string.wrong_params);
					   return false;
				   }
			   }
			   else if (node.getNodeName().compareToIgnoreCase("Records") == 0)
			   {
				   NodeList nodes = node.getChildNodes();
				   for (int i = 0; i < nodes.getLength(); i++)
				   {
					   if (nodes.item(i).getNodeName().compareToIgnoreCase("Record") == 0)
					   {
						   NodeList subs = nodes.item(i).getChildNodes();
						   // Fields whose element is missing from the Record keep whatever
						   // InitRoom left in them.
						   RoomProperty room = new RoomProperty();
						   room.InitRoom();
						   for (int j = 0; j < subs.getLength(); j++)
						   {
							   if (subs.item(j).getNodeName().compareToIgnoreCase("Title") == 0)
							   {
								   room.Title = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("ModuleName") == 0)
							   {
								   room.SessionID  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("ModuleType") == 0)
							   {
								   room.SessionType  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("Description") == 0)
							   {
								   room.Description  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("CreatedDate") == 0)
							   {
								   room.CreatedDate  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("UserID") == 0)
							   {
								   room.HostID  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("UserName") == 0)
							   {
								   room.HostAccount  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("Email") == 0)
							   {
								   room.Email  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxUser") == 0)
							   {
								   room.MaxParticipant  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxSpeaker") == 0)
							   {
								   room.MaxSpeaker  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("MaxSpeed") == 0)
							   {
								   room.MaxSpeed  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("VBRMode") == 0)
							   {
								   room.VBRMode  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("ConfMode") == 0)
							   {
								   room.ConfMode  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("ClearTOC") == 0)
							   {
								   room.ClearToc  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("AVMode") == 0)
							   {
								   room.AVMode  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("StartMode") == 0)
							   {
								   room.StartMode  = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("CallOut") == 0)
							   {
								   room.CallOut = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("CallYou") == 0)
							   {
								   room.CallYou = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("CallMe") == 0)
							   {
								   room.CallMe = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("Active") == 0)
							   {
								   room.Active = subs.item(j).getTextContent();
							   }
							   
							   // A second if chain starts here, so LMSType and Authorization are
							   // tested even after a match above. Because all the names differ, at
							   // most one branch across both chains runs for each child.
							   if (subs.item(j).getNodeName().compareToIgnoreCase("LMSType") == 0)
							   {
								   room.LMSType = subs.item(j).getTextContent();
							   }
							   else if (subs.item(j).getNodeName().compareToIgnoreCase("Authorization") == 0)
							   {
								   // The text is the access code, the group list or a marker,
								   // depending on the Type attribute; without a Type attribute,
								   // AuthType keeps its InitRoom value.
								   String value = subs.item(j).getTextContent();
								   if (subs.item(j).hasAttributes())
								   {
									   for (int k = 0; k < subs.item(j).getAttributes().getLength(); k++)
									   {
										   Node nd = subs.item(j).getAttributes().item(k);
										   if (nd.getNodeName().compareToIgnoreCase("Type") == 0)
										   {
											   String type = nd.getNodeValue();
											   if (type.compareToIgnoreCase("accesscode") == 0)
											   {
												   // An empty access code gives AuthType 0, the value
												   // also used for the all-users marker and unknown
												   // types; a non-empty code gives AuthType 1 and is
												   // stored decrypted in AccessCode.
												   if (value.isEmpty())
												   {
													   room.AuthType = "0";
												   }
												   else
												   {
													   room.AuthType = "1";
													   room.AccessCode = PasswordEncryption.PasswordDecrypt(value);
												   }
											   }
											   else if (type.compareToIgnoreCase("domain") == 0)
											   {
												   // This exact text, compared ignoring case, maps to
												   // AuthType 0; any other value is treated as a list
												   // of allowed groups.
												   if (value.compareToIgnoreCase("aclpubliccontent|Access by all users") == 0)
												   {
													   room.AuthType = "0";
												   }
												   else
												   {
													   room.AuthType = "2";
													   // The pipe is escaped because split takes a regex;
													   // for example, sales|support adds sales and support
													   // to Groups, which must be non-null after InitRoom.
													   String[] companys = value.split("\\|");
													   for (int l = 0; l < companys.length; l++)
													   {
														   room.Groups.add(companys[l]);
													   }
												   }
											   }
											   else if (type.compareToIgnoreCase("courseuseronly") == 0)
											   {
												   // AuthType 3 carries no extra data, and any
												   // unrecognised Type falls to 0 below.
												   room.AuthType = "3";
											   }
											   else {
												   room.AuthType = "0";
											   }
										   }
									   }
								   }
							   }
						   }
						   m_Rooms.add(room);
					   }
				   }
			   }
		   }
		   
		   // Zero rooms counts as a failure even when RetCode was 1, and is reported with the
		   // no-room message.
		   if (m_Rooms.size() == 0)
		   {
			   m_sError = m_context.getString(R.string.error_no_room);
			   return false;
		   }
		   
		   // If no RetCode element appeared, m_bResult stays false with the connection error, even
		   // though m_Rooms may be filled.
		   m_bResult = bOK;
		}catch(ParserConfigurationException e) {
		   e.printStackTrace();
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
