/*
 * Logs a user in to a server on an AsyncTask background thread. doInBackground first asks the
 * server for a protocol type, over http and then over https, and stores it in the shared
 * GrobalParams instance. It then calls DoLogin, which picks http or https from that type, sends
 * the login fields as a GET request and walks the XML reply to set the result, the error text and
 * the returned user and LMS fields. SetContext must be called before the task runs, because
 * DoLogin reads strings from it. SetHandler must be called before the task finishes, because
 * onPostExecute sends a message with what 0 to that handler, after which the caller reads
 * GetResult, GetError and the public fields.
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

//Function: Login task class


public class LoginTask extends AsyncTask <String, Integer, Long> 
{
	/**
	 * Holds the message for the user; DoLogin presets it to connect_failed and may overwrite it
	 * with a more specific error from the reply.
	 */
	private String			m_sError;
	/**
	 * True only when the reply's RetCode is 1 and no Record refused the conference privilege.
	 */
	private boolean			m_bResult;
	
	/**
	 * These public fields are filled from the reply's Record element and stay empty strings when
	 * the reply lacks them.
	 */
	public 	String 			m_sUserID;
	public 	boolean			m_bConference;
	public 	String			m_LMSType;
	public 	String			m_sKeyURL;
	public 	String			m_sCourseURL;
	public 	String			m_sFolderURL;
	public 	String          m_sAMUniqueCode;
	
	/**
	 * Stays null until SetHandler is called, and onPostExecute dereferences it without a check.
	 */
	private Handler			m_handler;
	private Context			m_context;
	private GrobalParams	m_Params;
	
	/**
	 * Every string starts empty, so callers reading results after a failed login get empty strings
	 * rather than nulls.
	 */
	public LoginTask()
	{
		m_sError 		= "";
		m_bResult 		= false;
		
		m_sUserID		= "";
		m_bConference 	= false;
		m_LMSType 		= "";
		m_sKeyURL 		= "";
		m_sCourseURL 	= "";
		m_sFolderURL 	= "";
		m_sAMUniqueCode = "";
		
		m_handler 		= null;
		m_context 		= null;
		m_Params		= null;
	}
	
	@Override
	protected Long doInBackground(String... params) 
	{
		// Expects exactly this order: server, login type, company, user, password; fewer than five
		// arguments throws ArrayIndexOutOfBoundsException.
		String theServer 	= params[0];
    	String theLoginType = params[1];
    	String theCompanyID = params[2];
    	String theUserID 	= params[3];
    	String theUserPWD 	= params[4];
		
        m_Params = GrobalParams.GetInstance();
        
        // If the http probe gets no stream or no numeric RetCode it returns -1, so https is tried
        // next, and 0 is the fallback if both fail. For example, if http fails and https returns
        // 3, ProtocolType becomes 3 and DoLogin uses https.
        m_Params.ProtocolType = GetProtocol(theServer, false);
        if(m_Params.ProtocolType == -1)
        	m_Params.ProtocolType = GetProtocol(theServer, true);
    	if(m_Params.ProtocolType == -1)
    		m_Params.ProtocolType = 0;
    	
    	// The outcome travels through m_bResult; the returned 0L carries nothing.
    	m_bResult = DoLogin(theServer, theLoginType, theCompanyID, theUserID, theUserPWD);
    	
		return 0L;
	}
	
	@Override
	protected void onPreExecute() 
	{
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
	protected void onPostExecute(Long result) 
	{
		// Runs on the UI thread; what 0 is the only signal sent, on success and on failure alike,
		// so the receiver must call GetResult and GetError.
		Message msg = m_handler.obtainMessage();
		msg.what = 0;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult()
	{
		return m_bResult;
	}
	
	public String GetError()
	{
		return m_sError;
	}
	
	//return -1 if failed
	private int GetProtocol(String server, boolean bHttps)
	{
		// Stays -1 unless a RetCode element parses as an integer.
		int nRet = -1;
		
		String 		url 		= "http://";
		if(bHttps)
			url				= "https://";
		url 		= url + server + "/oblerex-idm/v7/ci/default.asp";
		String 		params_str 	= "functionid=get_protocol_type";
		
		// A null stream means the request failed, and that is reported as -1 so the caller can try
		// the other scheme.
		InputStream stream = Tools.sendGetRequestStream(url, params_str);
		if(stream == null)
			return -1;
		
		//init XML tools
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// keep external entities out where the parser supports it
		try {
			// If the parser rejects these features, the failure is only logged and parsing still
			// goes ahead.
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder 	dombuilder;
		try {
			
			dombuilder = domfac.newDocumentBuilder();
			Document 	doc  = dombuilder.parse(stream);
	        Element 	root = doc.getDocumentElement();

	        Node 	node = root.getFirstChild();
	        
	        // Only direct children of the root are scanned; the first RetCode that parses as an
	        // integer ends the loop, while a non-numeric one is logged and the scan moves on to
	        // later siblings.
	        while (node != null)
	        {
	        	if(node.getNodeName().compareToIgnoreCase("RetCode") == 0)
	        	{
	        		String str = node.getTextContent();
	        		try
					{
	        			nRet = Integer.parseInt(str);
	        			break;
					}
	        		catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
	        	}
	        	node = node.getNextSibling();
	        }//while
			
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		}catch (IOException e2) {
			e2.printStackTrace();
		}
		
		return nRet;
	}
	
    public boolean DoLogin(String theServer, String theLoginType, String theCompanyID, String theUserID, String theUserPWD)
    {
    	// Protocol types 1 and 3 select https; any other value, including the fallback 0, selects
    	// http.
    	String url = "http://";
    	if(m_Params.ProtocolType == 1 || m_Params.ProtocolType == 3)
    		url = "https://";
    	
    	url += theServer;
    	
    	url += "/oblerex-idm/v7/ci/default.asp";
    	Hashtable<String, String> params = new Hashtable<String, String>();
    	params.put("functionid", "login");
    	params.put("usertype", "author");
    	// The one-argument URLEncoder.encode uses the platform default charset; logintype is only
    	// lowercased, and a null login type would throw here.
    	params.put("groupid", URLEncoder.encode(theCompanyID));
    	params.put("username", URLEncoder.encode(theUserID));
    	params.put("password", URLEncoder.encode(theUserPWD));
    	params.put("logintype", theLoginType.toLowerCase());
    	params.put("nocourse", "1");
    	
    	String params_str = Tools.paramsToString(params);
    	
    	// The error is preset before the request, so a null stream returns false with
    	// connect_failed as the message.
    	m_sError = m_context.getString(R.string.connect_failed);
    	m_bResult = false;
    	
    	InputStream stream = Tools.sendGetRequestStream(url, params_str);
		if(stream == null)
			return m_bResult;
		
		//init XML tools
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// keep external entities out where the parser supports it
		try {
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder 	dombuilder;
		try {
			
			dombuilder = domfac.newDocumentBuilder();
			Document 	doc  = dombuilder.parse(stream);
	        Element 	root = doc.getDocumentElement();
	        String 		str;
	        
	        // Collects success across siblings; a Record can clear it again.
	        boolean 	bOK = false;
	        
	        Node 	node = root.getFirstChild();
	        
	        while (node != null)
	        {
	        	// Siblings are handled in document order, so messages can override each other. A
	        	// RetCode other than 1 sets the generic error_login, which a LoginErrorCode
	        	// appearing after it can refine. If LoginErrorCode comes first, a later failing
	        	// RetCode replaces its message with error_login.
	        	if(node.getNodeName().compareToIgnoreCase("RetCode") == 0)
	        	{
	        		str = node.getTextContent();
	        		if(str.compareToIgnoreCase("1") == 0)
	        			bOK = true;
	        		else
	        			m_sError = m_context.getString(R.string.error_login);
	        	}
	        	else if(node.getNodeName().compareToIgnoreCase("LoginErrorCode") == 0)
	        	{
	        		str = node.getTextContent();
	        		// Codes 0 to 3 each map to a message; any other value keeps whatever message
	        		// was set before.
	        		if(str.compareToIgnoreCase("0") == 0)
	        			m_sError = m_context.getString(R.string.error_login);
		        	else if(str.compareToIgnoreCase("1") == 0)
		        		m_sError = m_context.getString(R.string.error_company1);
		        	else if(str.compareToIgnoreCase("2") == 0)
		        		m_sError = m_context.getString(R.string.error_user1);
		        	else if(str.compareToIgnoreCase("3") == 0)
		        		m_sError = m_context.getString(R.string.error_password1);
		        	
	        	}
	        	else if(node.getNodeName().compareToIgnoreCase("Records") == 0)
	        	{
	        		// Walks Records, then each Record, then its fields; with several Record
	        		// elements, later values overwrite earlier ones.
	        		NodeList nodes = node.getChildNodes();
	        		for(int i=0; i<nodes.getLength(); i++)
	        		{
	        			if(nodes.item(i).getNodeName().compareToIgnoreCase("Record") == 0)
	        			{
	        				NodeList subs = nodes.item(i).getChildNodes();
	        				for(int j=0; j<subs.getLength(); j++)
	        				{
	        					if(subs.item(j).getNodeName().compareToIgnoreCase("IsAcuConference") == 0)
	        					{
	        						str = subs.item(j).getTextContent();
	        						// A value other than 1 clears bOK and sets the privilege
	        						// error. m_bConference is never reset to false here, and a
	        						// RetCode of 1 appearing later in the document would set bOK
	        						// back to true.
	        						if(str.compareToIgnoreCase("1") == 0)
	        							m_bConference = true;
	        						else
	        						{
	        							bOK = false;
	        							m_sError 	= m_context.getString(R.string.error_wrong_privilege);
	        						}
	        					}
	        					else if(subs.item(j).getNodeName().compareToIgnoreCase("UserID") == 0)
	        					{
	        						m_sUserID = subs.item(j).getTextContent();
	        					}
	        					else if(subs.item(j).getNodeName().compareToIgnoreCase("LMS") == 0)
	        					{
	        						// The LMS element's children supply the LMS type, the three
	        						// service URLs and the unique code, each matched by name
	        						// regardless of case.
	        						NodeList urls = subs.item(j).getChildNodes();
	        						for(int k=0; k<urls.getLength(); k++)
	        						{
	        							if(urls.item(k).getNodeName().compareToIgnoreCase("LMSType") == 0)
	        							{
	        								m_LMSType = urls.item(k).getTextContent();
	        							}
	        							else if(urls.item(k).getNodeName().compareToIgnoreCase("GetKeyURL") == 0)
	        							{
	        								m_sKeyURL = urls.item(k).getTextContent();
	        							}
	        							else if(urls.item(k).getNodeName().compareToIgnoreCase("GetUserCourseListURL") == 0)
	        							{
	        								m_sCourseURL = urls.item(k).getTextContent();
	        							}
	        							else if(urls.item(k).getNodeName().compareToIgnoreCase("GetCourseFolderListURL") == 0)
	        							{
	        								m_sFolderURL = urls.item(k).getTextContent();
	        							}
	        							else if(urls.item(k).getNodeName().compareToIgnoreCase("AMUniqueCode") == 0)
	        							{
	        								m_sAMUniqueCode = urls.item(k).getTextContent();
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
	        	node = node.getNextSibling();
	        }//while
			
	        // This can only raise the result to true; m_bResult was already reset to false before
	        // the request, and a parse exception skips this step.
	        if(bOK)
	        	m_bResult = bOK;
	        
	        
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		}catch (IOException e2) {
			e2.printStackTrace();
		}
    	
    	// Returns the same value stored in m_bResult, which doInBackground also assigns.
    	return m_bResult;
    }

}
