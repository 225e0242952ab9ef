/*
 * Fetches a user's conference settings from the IDM service on a background thread. For the two
 * LMS types checked in doInBackground, it also fetches an LMS key and the user's course list.
 * doInBackground chains DoGet, DoGetKey and DoGetCourseList, and each runs only if the one before
 * succeeded. Each step overwrites m_bResult and m_sError, so the final values describe the last
 * step attempted. Parsed data lands in m_user and m_Courses. SetContext and SetHandler must be
 * called before execute, because the steps read strings from the context and onPostExecute posts
 * to the handler.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.LMSCourse;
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

public class GetUserConfConfigTask extends AsyncTask<String, Integer, Long> {
	public String      m_UserID;		
	public UserProperty m_user = new UserProperty();
	
	/**
	 * Courses are appended by DoGetCourseList and never cleared here, so running it again adds to
	 * the existing entries.
	 */
	public List<LMSCourse> m_Courses = new ArrayList<LMSCourse>();
	/**
	 * Key text taken from the DoGetKey reply and sent as the "key" parameter of the course-list
	 * request.
	 */
	private String m_LMSKey;
	
	private String m_sError;
	private boolean m_bResult = false;
	private Handler m_handler = null;
	private Context m_context = null;
	private GrobalParams m_Params = null;
	
	public GetUserConfConfigTask() {
	}
	
	@Override
    protected Long doInBackground(String... args) {
		// Expects at least two arguments, the server and the user id; fewer throw
		// ArrayIndexOutOfBoundsException.
		String server = args[0];
		String userid = args[1];
		
		m_Params = GrobalParams.GetInstance();
		
		m_bResult = DoGet(server, userid);
		
		if( m_bResult ) {
			// The key and course list are fetched only for these two LMS types, compared
			// case-insensitively; for any other type the result of DoGet stands.
			if( m_Params.LMSType.compareToIgnoreCase("blackboard")==0 ||
				m_Params.LMSType.compareToIgnoreCase("moodle")==0) {
				m_bResult = DoGetKey(m_Params.GetKeyURL);
				if( m_bResult ) {
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("key",	m_LMSKey);
					params.put("username",URLEncoder.encode(m_Params.User));
					params.put("common_am_unique",	m_Params.AMUniqueCode);
					String params_str = Tools.paramsToString(params);

					m_bResult = DoGetCourseList(m_Params.GetUserCourseListURL, params_str);
				}
			}
		}

		// The return value is fixed; success is read through GetResult and failure text through
		// GetError.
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
		// Sends what=2 whatever the outcome; m_handler must have been set or this throws
		// NullPointerException.
		Message msg = m_handler.obtainMessage();
		msg.what = 2;
		m_handler.sendMessage(msg);
	}
	
	public boolean GetResult() {
		return m_bResult;
	}
	public String GetError() {
		return m_sError;
	}	
	
	public boolean DoGet(String server, String userid) {
		m_UserID = userid;
		
		String url = "http://";
		 // ProtocolType 3 selects HTTPS; every other value uses plain HTTP.
		 if( m_Params.ProtocolType==3) {
			 url = "https://";
		 }
		 url += server;
		 url += "/oblerex-idm/v7/ci/default.asp";

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("functionid", "get_user_conf_config");
		params.put("userid", userid);
		
		String params_str = Tools.paramsToString(params);
		
		// Preset so that a null stream or a parse exception leaves the connection-failed message
		// in place.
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
    		
			// Scans only direct children of the root and matches tag names case-insensitively.
			Node node = root.getFirstChild();
			while (node != null) {
				if (node.getNodeName().compareToIgnoreCase("RetCode") == 0) {
			       // Any RetCode other than 1 ends parsing at once with the wrong-parameters
			       // message, even if Records were already read.
			       if( node.getTextContent().compareToIgnoreCase("1") != 0 ) {
			    	   m_sError = m_context.getString(R.string.wrong_params);
			    	   return false;					
			       }
			       bOK = true;
			       
			       m_user.InitUser();
				}else if (node.getNodeName().compareToIgnoreCase("Records") == 0) {
						NodeList nodes = node.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							// Every Record is read into the same m_user, so with several records a
							// later value of a tag replaces an earlier one, while group names
							// accumulate.
							if (nodes.item(i).getNodeName().compareToIgnoreCase("Record") == 0) {
								NodeList subs = nodes.item(i).getChildNodes();
								for (int j = 0; j < subs.getLength(); j++) {
									if ( subs.item(j).getNodeName().compareToIgnoreCase("MaxParticipants") == 0) {
										m_user.MaxParticipant = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("MaxSpeekers") == 0) {
										m_user.MaxSpeaker = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("MaxBandWidth") == 0) {
										m_user.MaxSpeed = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("VBRMode") == 0) {
										m_user.VBRMode = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("AVMode") == 0) {
										m_user.AVMode = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("StartMode") == 0) {
										m_user.StartMode = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("ConfQuality") == 0) {
										m_user.ConfQuality = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("Monitor") == 0) {
										m_user.Monitor = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("CallOut") == 0) {
										m_user.CallOut = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("CallYou") == 0) {
										m_user.CallYou = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("CallMe") == 0) {
										m_user.CallMe = subs.item(j).getTextContent();
									} else if ( subs.item(j).getNodeName().compareToIgnoreCase("ClientGroups") == 0) {
										NodeList groups = subs.item(j).getChildNodes();
										for (int k = 0; k < groups.getLength(); k++) {
											if (groups.item(k).getNodeName().compareToIgnoreCase("ClientGroup") == 0) {
												NodeList group = groups.item(k).getChildNodes();
												
												for (int l = 0; l < group.getLength(); l++) {
													if (group.item(l).getNodeName().compareToIgnoreCase("Name") == 0) {
														// Names are appended in the order they appear,
														// duplicates included.
														m_user.Groups.add(group.item(l).getTextContent());
													}
												}												
											}
										
										}												
									}
								}
							}
						}
						
				}
				node = node.getNextSibling();
			}

			// Without any RetCode element the call fails and keeps the connection-failed message.
			m_bResult =  bOK;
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

	public boolean DoGetKey(String url) {
		m_sError = m_context.getString(R.string.connect_failed);		
		m_bResult = false;
		String result = Tools.sendGetRequest( url, "");
		// A reply containing "1|" counts as success, and the key is everything after its first two
		// characters, so "1|AB12" yields "AB12"; any other reply leaves m_LMSKey unchanged.
		if( result.contains("1|")) {
			m_LMSKey = result.substring(2);
			m_bResult = true;
		}

		return m_bResult;
	}
	
	public boolean DoGetCourseList(String url, String params_str) {
		// Holds the Desc text, which becomes the error message when RetCode is not 1; it stays
		// empty if the reply has no Desc.
		String error = "";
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
			while (node != null) {
				if( node.getNodeName().compareToIgnoreCase("RetCode") == 0 ) {
					// Unlike DoGet, a RetCode other than 1 does not stop parsing, so courses are
					// still collected.
					if( node.getTextContent().compareToIgnoreCase("1")==0 ) {
						bOK = true;
					}
				} else if (node.getNodeName().compareToIgnoreCase("Desc") == 0) {
					error = node.getTextContent();
				} else if (node.getNodeName().compareToIgnoreCase("Courses") == 0) {
						NodeList nodes = node.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().compareToIgnoreCase("Course") == 0) {
								NamedNodeMap courseAttrs = nodes.item(i).getAttributes();
								
								LMSCourse course = new LMSCourse();
								course.InitCourse();
								
								// display_id and title are required: a Course lacking either makes
								// getNamedItem return null and this throws NullPointerException,
								// which is not among the caught exceptions.
								course.CourseId = courseAttrs.getNamedItem("display_id").getTextContent();
								course.CourseName = courseAttrs.getNamedItem("title").getTextContent();
								
								// format and start_date are optional; when absent, the values set
								// by InitCourse remain.
								if( courseAttrs.getNamedItem("format")!=null)
									course.SectionFormat = courseAttrs.getNamedItem("format").getTextContent();
								if( courseAttrs.getNamedItem("start_date")!=null)
									course.StartDate = courseAttrs.getNamedItem("start_date").getTextContent();

								NodeList subs = nodes.item(i).getChildNodes();
								for (int j = 0; j < subs.getLength(); j++) {
									if (subs.item(j).getNodeName().compareToIgnoreCase("Folder") == 0) {
										NodeList items = subs.item(j).getChildNodes();
										for (int k = 0; k < items.getLength(); k++) {
											if( items.item(k).getNodeName().compareToIgnoreCase("Item") == 0) {
												NamedNodeMap folderAttrs = items.item(k).getAttributes();
												
												LMSFolder folder = new LMSFolder();
												if(folder!=null) {
													folder.InitFolder();
												}
												
												// Folder_Name is required on each Item, while
												// Section is optional.
												folder.Name = folderAttrs.getNamedItem("Folder_Name").getTextContent();
												if( folderAttrs.getNamedItem("Section")!=null)
													folder.Section = folderAttrs.getNamedItem("Section").getTextContent();
												
												// A folder without a name gets one derived from its section
												if(folder.Section.isEmpty()) {
													// With an empty Section the name doubles as the
													// section, so Name "Intro" with Section "" gives
													// Section "Intro". Only when a Section exists but
													// the name is empty is a name built from the course
													// format, start date and section.
													folder.Section = folder.Name;
												}else if(folder.Name.isEmpty())
													folder.Name = Tools.GetMoodelFolderName(m_context, course.SectionFormat, course.StartDate, folder.Section);
												
												course.Folders.add(folder);											
											}
										}
									}
								}
								
								// Each parsed course is added even if the reply reports failure.
								m_Courses.add(course);									
							}
						}
				}
				node = node.getNextSibling();
			}
			
			// On failure the Desc text replaces the connection-failed message, so GetError returns
			// an empty string if no Desc came back.
			if( bOK ) {
				m_bResult = bOK;
			}else {
				m_sError = error;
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
