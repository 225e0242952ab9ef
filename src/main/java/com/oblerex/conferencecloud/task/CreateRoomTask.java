/*
 * Runs a room-creation request on a background thread and reports back through a Handler.
 * doInBackground passes the server host and a prepared query string to DoCreate, which sends a GET
 * over HTTP or HTTPS, parses the XML reply, and records success, an error text and the returned
 * ModuleName. Call SetContext and SetHandler before execute: the background step reads string
 * resources from the context, and onPostExecute posts message 3 to the handler, after which
 * GetResult, GetError and m_SessionID hold the outcome.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreateRoomTask extends AsyncTask<String, Integer, Long>{
	
	private boolean m_bResult = false;
	private String m_sError;
	private Handler m_handler = null;
	private Context m_context = null;
	private GrobalParams m_Params = null;
	/**
	 * Holds the last ModuleName found under Records/Record in the reply, and stays empty when the
	 * reply has none.
	 */
	public String m_SessionID = "";
	
	/**
	 * params[0] is the server host placed after the scheme, and params[1] is the query string sent
	 * unchanged; an array shorter than two throws.
	 */
	@Override
    protected Long doInBackground(String... params) {
		
		String server = params[0];
		String reqparams = params[1];
		
		m_Params = GrobalParams.GetInstance();
		
		m_bResult = DoCreate(server, reqparams);
		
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
		Message msg = m_handler.obtainMessage();
		msg.what = 3;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult() {
		return m_bResult;
	}
	
	public String GetError() {
		return m_sError;
	}
	
	public boolean DoCreate(String server, String reqparams) {
		
		InputStream result;
		
		String url = "http://";
		// ProtocolType 3 selects HTTPS, and any other value falls back to plain HTTP.
		if (m_Params.ProtocolType == 3) {
			url = "https://";
		}
		url = url + server;
		url = url + "/oblerex-idm/v7/ci/default.asp";
		
		// This default error remains when the request returns no stream, parsing throws, or the
		// reply has no RetCode element.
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
				   // Any RetCode other than 1 ends the scan at once, so Records after it are
				   // skipped, though a ModuleName from Records before it may already be stored.
				   if (sValue.compareToIgnoreCase("1") == 0)
				   {
					   bOK = true;
				   }
				   else
				   {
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
						   for (int j = 0; j < subs.getLength(); j++)
						   {
							   
							   if (subs.item(j).getNodeName().compareToIgnoreCase("ModuleName") == 0)
							   {
								   m_SessionID = subs.item(j).getTextContent();
							   }
						   }
					   }
				   }
			   }
		   }
		   
		   // Parser exceptions are only printed, which leaves m_bResult false from the reset
		   // above.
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
