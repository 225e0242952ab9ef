/*
 * Fetches the folder list of one LMS course in two requests on a background thread. For the two
 * accepted LMS types, DoGetKey first obtains a key from GetKeyURL. DoGetFolderList then sends that
 * key, the URL-encoded course id and the AM unique code, and turns each Course/Folder/Item element
 * of the XML reply into an LMSFolder in m_Folders. onPostExecute posts message 55, after which
 * GetResult, GetError and m_Folders hold the outcome.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.LMSFolder;
import com.oblerex.conferencecloud.data.UserProperty;
import com.oblerex.conferencecloud.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetCourseFolderTask extends AsyncTask<String, Integer, Long>{
	
	private boolean m_bResult = false;
	private String m_sError;
	private Handler m_handler = null;
	private Context m_context = null;
	private GrobalParams m_Params = null;
	
	private String m_LMSKey;
	public String m_CourseID;
	public UserProperty m_user = new UserProperty();
	public String m_CourseSectionFormat;
	public String m_CourseStartDate;
	public int m_CourseIndex;
	public List<LMSFolder> m_Folders = new ArrayList<LMSFolder>();
	
	/**
	 * params[0] is used as the complete folder-list URL, not as a host, because DoGetFolderList
	 * sends to it directly; params[1] is the raw course id.
	 */
	@Override
    protected Long doInBackground(String... params) {
		
		String server = params[0];
		String courseid = params[1];
		m_CourseID = courseid;
		
		m_Params = GrobalParams.GetInstance();
		
		// Any other LMS type makes no request, so GetResult stays false.
		if ((m_Params.LMSType.compareToIgnoreCase("blackboard") == 0) || 
			(m_Params.LMSType.compareToIgnoreCase("moodle") == 0))
		{
			m_bResult = DoGetKey(m_Params.GetKeyURL);
			if (m_bResult)
			{
				Hashtable<String, String> folder_params = new Hashtable<String, String>();
				folder_params.put("key", m_LMSKey);
				// The course id is URL-encoded here before paramsToString joins the parameters;
				// the key and unique code are handed over as they are.
				folder_params.put("courseid", URLEncoder.encode(courseid));
				folder_params.put("common_am_unique", m_Params.AMUniqueCode);
				
				String params_str = Tools.paramsToString(folder_params);
				m_bResult = DoGetFolderList(server, params_str);
			}
		}
		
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
		msg.what = 55;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult() {
		return m_bResult;
	}
	
	public String GetError() {
		return m_sError;
	}
	
	public boolean DoGetKey(String url) {
		m_sError = m_context.getString(R.string.connect_failed);
		m_bResult = false;
		String result;
		// This reply is plain text, not XML. A reply such as 1|abc contains 1| and yields the key
		// abc, which is everything after the first two characters.
		result = Tools.sendGetRequest(url, "");
		if (result.contains("1|"))
		{
			m_LMSKey = result.substring(2);
			m_bResult = true;
		}
		return m_bResult;
	}
	
	public boolean DoGetFolderList(String url, String params_str) {
		
		String error = "";
		
		InputStream result;
		
		// This default error is kept if the request returns no stream or parsing throws.
		m_sError = m_context.getString(R.string.connect_failed);
		m_bResult = false;
		
		result = Tools.sendGetRequestStream(url, params_str);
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
				   // Unlike the room tasks, a RetCode other than 1 does not stop the scan: folders
				   // are still collected, and the Desc text becomes the error.
				   if (sValue.compareToIgnoreCase("1") == 0) {
					   bOK = true;
				   }
			   }
			   else if (node.getNodeName().compareToIgnoreCase("Desc") == 0)
			   {
				 error = node.getTextContent();
			   }
			   else if (node.getNodeName().compareToIgnoreCase("Course") == 0)
			   {
				   NodeList nodes = node.getChildNodes();
				   for (int i = 0; i < nodes.getLength(); i++)
				   {
					   if (nodes.item(i).getNodeName().compareToIgnoreCase("Folder") == 0)
					   {
						   NodeList items = nodes.item(i).getChildNodes();
						   for (int j = 0; j < items.getLength(); j++)
						   {
							   if ((items.item(j).getNodeName().compareToIgnoreCase("Item") == 0))
							   {
								   NamedNodeMap folderAttrs = items.item(j).getAttributes();
								   LMSFolder folder = new LMSFolder();
								   folder.InitFolder();
								   folder.Name = folderAttrs.getNamedItem("Folder_Name").getTextContent();
								   
								   // Section is optional and read only when the attribute is
								   // present.
								   Node sNode = folderAttrs.getNamedItem("Section");
								   if (sNode != null)
								   {
									   folder.Section = sNode.getTextContent();
								   }
								   
								   // isEmpty needs Section to be non-null after InitFolder when
								   // the attribute is missing. An empty Section takes the name, so
								   // Name Week 1 with no Section gives Section Week 1. Otherwise
								   // an empty name is built from the section, using
								   // m_CourseSectionFormat and m_CourseStartDate, which the caller
								   // must set before execute.
								   if (folder.Section.isEmpty())
								   {
									  folder.Section = folder.Name; 
								   }
								   else if (folder.Name.isEmpty())
								   {
									   folder.Name = Tools.GetMoodelFolderName(m_context, m_CourseSectionFormat, m_CourseStartDate, folder.Section);
								   }
								   m_Folders.add(folder);
							   }
							   
						   }
					   }
				   }
			   }
		   }
		   
		   // On failure the error becomes the Desc text, which is empty when the reply had no Desc
		   // element.
		   if (bOK)
		   {
			   m_bResult = bOK;
		   }
		   else
		   {
			   m_sError = error;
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
		
		return m_bResult;
	}
}
