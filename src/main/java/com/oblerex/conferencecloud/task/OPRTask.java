/*
 * Finds the conference servers for a session, probes them in parallel and picks one, running as an
 * Android AsyncTask. The background step fetches the server list as XML. It then starts one thread
 * per server that calls CheckServer after that server's delay, and polls until the inner handler
 * records the first server whose check passes, all servers fail, or 30 seconds pass. It next
 * requests gateway parameters for the chosen server's gateway IP and maps the returned gateway IP
 * back to a server address. Progress codes go to the caller's handler, and results land in the
 * public m_result, GetResult and GetError.
 */
package com.oblerex.conferencecloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.conferencecloud.R;
import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.OPRResult;
import com.oblerex.conferencecloud.data.RoomProperty;
import com.oblerex.conferencecloud.data.ServerProperty;
import com.oblerex.conferencecloud.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SetHandler and SetContext must be called before execute, because status reports and error
 * strings use them. The execute arguments are server host, user id and session name, in that
 * order.
 */
public class OPRTask extends AsyncTask<String, Integer, Long>   {
	private boolean m_bResult=false;
	
	private Handler m_handler=null;
	private Context m_context=null;
	private GrobalParams m_Params=null;
	private String m_sError;
	
	/**
	 * Filled in stages: GetServerList sets the session fields, AM, main AS and aslist; GetGWParams
	 * sets prefix, gwparam, mgwip and myStream; doInBackground finally sets miisip.
	 */
	public OPRResult m_result=new OPRResult(); 
	private List<ServerProperty> servers=new ArrayList<ServerProperty>();
	/**
	 * One flag per entry of servers, indexed by the id given to each ServerRunnable; only the
	 * inner handler sets them to true.
	 */
	private boolean bServerChecked[];
	/**
	 * Volatile because doInBackground polls it on the worker thread while the inner handler sets
	 * it on its looper thread. It becomes true on the first passing server or once every server
	 * has failed.
	 */
	private volatile boolean m_bGotServer=false;
	/**
	 * Index into servers of the first server whose check passed, or -1 when none passed.
	 */
	private int m_serverID=-1;
	
	@Override
	protected Long doInBackground(String... params) {
        String server=params[0];
        String user = params[1]; 
        String session=params[2];
		
        // Must be fetched before any request, since each request method reads ProtocolType from
        // it.
        m_Params=GrobalParams.GetInstance();
        // get server list
        m_bResult=this.GetServerList(server, user, session);
        if(m_bResult)
        {
        	ReportStatus(41); // get server list success
        	// add as to server list
        	servers.clear();
        	// servers mirrors aslist, so a server id equals its position in the list, including
        	// the AM entry that is appended last when AMStatus is 1.
        	for(int i=0;i<m_result.aslist.size();i++)
        	{
        		servers.add(m_result.aslist.get(i));
        	}
        	
        	// An empty list, for example no AS entries and an AM that is not open, ends with the
        	// no-server error and starts no threads.
        	if(servers.size()==0)
        	{
        		m_sError=m_context.getString(R.string.no_server_opr);
        		m_bResult=false;
        	}
        	else
        	{
        		// start thread to check all the servers
        		bServerChecked=new boolean[servers.size()];
        		// Each thread receives its index as id so its answer can be matched back to
        		// bServerChecked and servers. Threads are not joined and may still be running when
        		// this method moves on.
        		for(int i=0;i<servers.size();i++)
        		{
        			bServerChecked[i]=false;
        			Thread th=new Thread(new ServerRunnable(servers.get(i).iisip,
        					servers.get(i).type, servers.get(i).waittime, servers.get(i).delaytime, i));
            		th.start();
        		}
        		// wait for result from handler
        		boolean bTimeout=false;
        		long now=System.currentTimeMillis();
        		// Polls every 200 ms and an interrupt only logs, so with the 30000 ms limit the
        		// loop runs at most about 150 rounds.
        		while(!m_bGotServer && !bTimeout)
        		{
        			// wait
		        	try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        			if(System.currentTimeMillis()-now>1000*30) // wait for 30 seconds
        			{
        				bTimeout=true;
        			}
        			
        		}
    			// get gw params and resolve gwip to iisip
        		if(bTimeout || m_serverID==-1)
        		{
        			// Reached on timeout, or when the handler has concluded that every server
        			// failed and set the id to -1.
        			m_sError=m_context.getString(R.string.no_server_opr);
        			m_bResult=false;
        		}
        		else
        		{
        			ReportStatus(42); // choose main as success
    				// The chosen server's gateway IP is sent as the main AS; on success mgwip
    				// holds the gateway IP the server returns.
    				m_bResult=this.GetGWParams(server, session, servers.get(m_serverID).gwip);
    				if(m_bResult)
    				{
    					m_result.miisip="";
    					// Matches gateway IPs ignoring case, and the loop has no break, so the
    					// last match wins: with entries B and b and mgwip B, the later entry's
    					// iisip is kept.
    					for(int t=0;t<servers.size();t++)
    					{
    						if(servers.get(t).gwip.compareToIgnoreCase(m_result.mgwip)==0)  
    						{
    							m_result.miisip=servers.get(t).iisip;
    						}
    					}
    					// With no match, the main AS is used when its IP is non-empty, otherwise
    					// the AM, and mgwip is replaced along with miisip so both come from the
    					// same entry.
    					if(m_result.miisip.isEmpty()) // not found, fall back to main as or am
    					{
    						if(m_result.mas.iisip.isEmpty()) // no main as
    						{
    							m_result.miisip=m_result.am.iisip;
    							m_result.mgwip=m_result.am.gwip;
    						}
    						else
    						{
    							m_result.miisip=m_result.mas.iisip;
    							m_result.mgwip=m_result.mas.gwip;
    						}
    					}
    				}
        		}
        	}
        }
        
		// onPostExecute ignores this value; the outcome is read through GetResult, GetError and
		// m_result.
		return 0L;
	}

	protected void onPreExecute() {
	}

	
	public void SetHandler(Handler h)
	{
		m_handler=h;
	}
	public void SetContext(Context c)
	{
		m_context=c;
	}
	protected void onPostExecute(Long result) {
		// Runs after doInBackground whether or not it succeeded, so the receiver of code 40 must
		// check GetResult.
		ReportStatus(40); // get opr info finished
	}
    private void ReportStatus(int statusCode)
    {
    	Message msg = m_handler.obtainMessage();
    	msg.what=statusCode;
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
    /**
     * Returns true only when a RetCode of 1 is a direct child of the root. Any other RetCode
     * returns false at once with the login error. A null stream or a parse exception returns false
     * with the connect error.
     */
    public boolean GetServerList(String server, String user, String session)
    {
		String sUrl="http://";
		// ProtocolType 3 selects https; any other value keeps http.
		if(m_Params.ProtocolType==3)
		{
			sUrl="https://";
		}
		sUrl+=server;
		sUrl+="/oblerex-idm/v7/ci/default.asp";
		
		Hashtable<String , String> params=new Hashtable<String, String>();
		params.put("functionid","opr_conf");
		params.put("userid",user);
		params.put("modulename",session);
		String params_str=Tools.paramsToString(params);
		
		// Preset so every early exit below reports a connect failure unless a later step replaces
		// the message.
		m_sError=m_context.getString(R.string.connect_failed);
		m_bResult=false;
		InputStream stream=Tools.sendGetRequestStream(sUrl, params_str);
		if(stream==null)
		{
			return m_bResult;
		}
		// start resolving xml
		boolean bOK=false;
		// get the factory
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		try {
			// get the document builder
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();

			Document doc=dombuilder.parse(stream);
			// get the root elememt
			Element root=doc.getDocumentElement();
			// Only direct children of the root are examined; whitespace text nodes carry names
			// such as #text and fall through every branch.
			Node node=root.getFirstChild();
			while (node != null) {
				if(node.getNodeName().compareToIgnoreCase("RetCode")==0)
				{
					if(node.getTextContent().compareToIgnoreCase("1")==0) // request success
					{
						bOK=true;
						// The list is reset here, so only AS entries that follow the RetCode
						// element in the document are kept.
						m_result.aslist.clear();
					}
					else
					{
						m_sError=m_context.getString(R.string.error_login);
						return false;
					}
				}
				else if(node.getNodeName().compareToIgnoreCase("Records")==0)
				{
					NodeList nods=node.getChildNodes();
					for (int i = 0; i < nods.getLength(); i++) {
						if(nods.item(i).getNodeName().compareToIgnoreCase("Record")==0)
						{
							NodeList subNods=nods.item(i).getChildNodes();
							RoomProperty room=new RoomProperty();
							room.InitRoom();
							for (int j = 0; j < subNods.getLength(); j++) {
								if(subNods.item(j).getNodeName().compareToIgnoreCase("ModuleName")==0)
								{
									// These session-wide fields are overwritten for each Record,
									// so with several records the last one's values remain.
									m_result.session=subNods.item(j).getTextContent();
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("SessionStatus")==0)
								{
									m_result.sesisonStatus=subNods.item(j).getTextContent();
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("AMStatus")==0)
								{
									m_result.amstatus=subNods.item(j).getTextContent();
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("AM")==0)
								{
									NodeList subNods2=subNods.item(j).getChildNodes();
									for (int k = 0; k < subNods2.getLength(); k++) {
										if(subNods2.item(k).getNodeName().compareToIgnoreCase("IP")==0)
										{
											m_result.am.iisip=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("GatewayIP")==0)
										{
											m_result.am.gwip=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("AccessType")==0)
										{
											m_result.am.type=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("WaitTime")==0)
										{
											m_result.am.waittime=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("DelayTime")==0)
										{
											m_result.am.delaytime=subNods2.item(k).getTextContent();
										}
									}
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("MainAS")==0)
								{
									NodeList subNods2=subNods.item(j).getChildNodes();
									for (int k = 0; k < subNods2.getLength(); k++) {
										if(subNods2.item(k).getNodeName().compareToIgnoreCase("IP")==0)
										{
											m_result.mas.iisip=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("GatewayIP")==0)
										{
											m_result.mas.gwip=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("AccessType")==0)
										{
											m_result.mas.type=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("WaitTime")==0)
										{
											m_result.mas.waittime=subNods2.item(k).getTextContent();
										}
										else if(subNods2.item(k).getNodeName().compareToIgnoreCase("DelayTime")==0)
										{
											m_result.mas.delaytime=subNods2.item(k).getTextContent();
										}
									}
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("ASs")==0)
								{
									NodeList subNods2=subNods.item(j).getChildNodes();
									for (int k = 0; k < subNods2.getLength(); k++) {
										if(subNods2.item(k).getNodeName().compareToIgnoreCase("AS")==0)
										{
											// Fields absent from an AS element are not assigned
											// and keep their initial values.
											ServerProperty as=new ServerProperty();
											NodeList subNods3=subNods2.item(k).getChildNodes();
											for (int l = 0; l < subNods3.getLength(); l++) {
												if(subNods3.item(l).getNodeName().compareToIgnoreCase("IP")==0)
												{
													as.iisip=subNods3.item(l).getTextContent();
												}
												else if(subNods3.item(l).getNodeName().compareToIgnoreCase("GatewayIP")==0)
												{
													as.gwip=subNods3.item(l).getTextContent();
												}
												else if(subNods3.item(l).getNodeName().compareToIgnoreCase("AccessType")==0)
												{
													as.type=subNods3.item(l).getTextContent();
												}
												else if(subNods3.item(l).getNodeName().compareToIgnoreCase("WaitTime")==0)
												{
													as.waittime=subNods3.item(l).getTextContent();
												}
												else if(subNods3.item(l).getNodeName().compareToIgnoreCase("DelayTime")==0)
												{
													as.delaytime=subNods3.item(l).getTextContent();
												}
												else if(subNods3.item(l).getNodeName().compareToIgnoreCase("Priority")==0)
												{
													as.priority=subNods3.item(l).getTextContent();
												}
											}
											m_result.aslist.add(as);
										}
									}
								}
							}
						}
					}
				}
				node=node.getNextSibling();
			}
			if(bOK) // add am to as list
			{
				// The AM joins the candidate list only when AMStatus is exactly 1, and it is added
				// last; its priority is not copied.
				if(m_result.amstatus.equals("1")) // am is open
				{
					ServerProperty as=new ServerProperty();
					as.iisip=m_result.am.iisip;
					as.gwip=m_result.am.gwip;
					as.type=m_result.am.type;
					as.waittime=m_result.am.waittime;
					as.delaytime=m_result.am.delaytime;
					m_result.aslist.add(as);
				}
			}
			m_bResult=bOK;
		} catch (ParserConfigurationException e) {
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
    /**
     * Probes one server: the path depends on whether type equals am ignoring case, and waittime is
     * forwarded as a request parameter. Each Status inside a Record posts message 50 to the inner
     * handler with arg2 set to id. Returns true when RetCode 1 was seen, even if no Status was
     * present.
     */
    public boolean CheckServer(String server, String type, String waittime, int id)
    {
		String sUrl="http://";
		if(m_Params.ProtocolType==3)
		{
			sUrl="https://";
		}
		sUrl+=server;
		if(type.compareToIgnoreCase("am")==0)
			sUrl+="/oblerex-idm/v7/ci/default.asp";
		else
			sUrl+="/oblerex-me/v7/ci/default.asp";
		
		Hashtable<String , String> params=new Hashtable<String, String>();
		params.put("functionid","opr_conf_image");
		params.put("waittime",waittime);
		String params_str=Tools.paramsToString(params);
		
		InputStream stream=Tools.sendGetRequestStream(sUrl, params_str);
		if(stream==null)
		{
			return false;
		}
		// start resolving xml
		boolean bOK=false;
		// get the factory
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		try {
			// get the document builder
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();

			Document doc=dombuilder.parse(stream);
			// get the root elememt
			Element root=doc.getDocumentElement();
			Node node=root.getFirstChild();
			while (node != null) {
				if(node.getNodeName().compareToIgnoreCase("RetCode")==0)
				{
					if(node.getTextContent().compareToIgnoreCase("1")==0) // request success
					{
						bOK=true;
					}
					else
					{
						// Returns before any later Records are read, so nothing is posted from
						// them; the runnable then reports this server as failed.
						return false;
					}
				}
				else if(node.getNodeName().compareToIgnoreCase("Records")==0)
				{
					NodeList nods=node.getChildNodes();
					for (int i = 0; i < nods.getLength(); i++) {
						if(nods.item(i).getNodeName().compareToIgnoreCase("Record")==0)
						{
							NodeList subNods=nods.item(i).getChildNodes();
							for (int j = 0; j < subNods.getLength(); j++) {
								if(subNods.item(j).getNodeName().compareToIgnoreCase("Status")==0)
								{
									String status=subNods.item(j).getTextContent();
									// The pipe is escaped because split takes a regular
									// expression. For example, 1|a|b|c|d yields five fields with 1
									// first and sets arg1 to 1, while 1|a|b yields three and
									// leaves 0.
									String sa[]=status.split("\\|");
									Message msg = handler.obtainMessage();
									msg.what=50; // server check result
									msg.arg1=0;
									msg.arg2=id;
									if(sa.length==5 && sa[0].compareToIgnoreCase("1")==0)
									{
										msg.arg1=1; // got one
									}
									handler.sendMessage(msg);
								}
							}
						}
					}
				}
				node=node.getNextSibling();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bOK;
    }

	/**
	 * Tells the server which gateway acts as main AS for the session. mainas is stored in myStream
	 * only when RetCode was 1, and mgwip is left unchanged if the reply has no GatewayIP under
	 * MainAS.
	 */
	public boolean GetGWParams(String server, String session, String mainas)
	{
		String sUrl="http://";
		if(m_Params.ProtocolType==3)
		{
			sUrl="https://";
		}
		sUrl+=server;
		sUrl+="/oblerex-idm/v7/ci/default.asp";
		
		Hashtable<String , String> params=new Hashtable<String, String>();
		params.put("functionid","choose_main_as");
		params.put("modulename",session);
		params.put("mainas",mainas);
		String params_str=Tools.paramsToString(params);
		
		m_sError=m_context.getString(R.string.connect_failed);
		m_bResult=false;
		InputStream stream=Tools.sendGetRequestStream(sUrl, params_str);
		if(stream==null)
		{
			return m_bResult;
		}
		// start resolving xml
		boolean bOK=false;
		// get the factory
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		try {
			// get the document builder
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();

			Document doc=dombuilder.parse(stream);
			// get the root elememt
			Element root=doc.getDocumentElement();
			Node node=root.getFirstChild();
			while (node != null) {
				if(node.getNodeName().compareToIgnoreCase("RetCode")==0)
				{
					if(node.getTextContent().compareToIgnoreCase("1")==0) // request success
					{
						bOK=true;
					}
					else
					{
						m_sError=m_context.getString(R.string.error_login);
						return false;
					}
				}
				else if(node.getNodeName().compareToIgnoreCase("Records")==0)
				{
					NodeList nods=node.getChildNodes();
					for (int i = 0; i < nods.getLength(); i++) {
						if(nods.item(i).getNodeName().compareToIgnoreCase("Record")==0)
						{
							NodeList subNods=nods.item(i).getChildNodes();
							for (int j = 0; j < subNods.getLength(); j++) {
								if(subNods.item(j).getNodeName().compareToIgnoreCase("Prefix")==0)
								{
									m_result.prefix=subNods.item(j).getTextContent();
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("Gateway")==0)
								{
									m_result.gwparam=subNods.item(j).getTextContent();
								}
								else if(subNods.item(j).getNodeName().compareToIgnoreCase("MainAS")==0)
								{
									NodeList subNods2=subNods.item(j).getChildNodes();
									for (int k = 0; k < subNods2.getLength(); k++) {
										if(subNods2.item(k).getNodeName().compareToIgnoreCase("GatewayIP")==0)
										{
											m_result.mgwip=subNods2.item(k).getTextContent();
										}
									}
								}
							}
						}
					}
				}
				node=node.getNextSibling();
			}
			m_bResult=bOK;
			if(bOK)
			{
				m_result.myStream=mainas;
			}
		} catch (ParserConfigurationException e) {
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
	/**
	 * Holds one server's probe settings; delaytime is parsed to an int and used as a sleep in
	 * milliseconds to stagger the probe, while waittime is passed on as text.
	 */
	private final class ServerRunnable implements Runnable {
		private String m_server;
		private String m_type;
		private String m_waittime;
		private String m_delaytime;
		private int m_id;
		public ServerRunnable(String server, String type, String waittime, String delaytime, int id) {
			m_id=id;
			m_server=server;
			m_type=type;
			m_waittime=waittime;
			m_delaytime=delaytime;
        }
    	public void run() {
    		int delay=Integer.valueOf(m_delaytime);
        	try {
				// An interrupt only logs, and the check still runs.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	// check server; a failed check is reported as a server not right
        	if(!CheckServer(m_server, m_type, m_waittime, m_id))
        		handler.obtainMessage(50, 0, m_id).sendToTarget();
    	}
    }
	/**
	 * Created together with the task object, so handleMessage runs on that thread's Looper one
	 * message at a time, which serialises updates to bServerChecked, m_bGotServer and m_serverID.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==50) // got one server
			{
				// checked once its answer is handled here, so all-checked follows every answer
				bServerChecked[msg.arg2]=true;
				if(msg.arg1==1) // server is right
				{
					// Only the first passing answer selects the server; later passes are ignored,
					// and so are failures once a server is chosen.
					if(m_bGotServer==false)
					{
						m_bGotServer=true;
						m_serverID=msg.arg2;
					}
				}
				else // not right
				{
					// check all server
					boolean bAllChecked=true;
					// Example with three servers: if the first two have failed and the third now
					// fails, all flags are true and the search ends with id -1; if the third is
					// still pending, waiting continues.
					for(int i=0;i<servers.size();i++)
					{
						if(bServerChecked[i]==false)
						{
							bAllChecked=false;
						}
					}
					if(bAllChecked && m_bGotServer==false)
					{
		        		// Setting the flag with id -1 releases the polling loop at once instead of
		        		// letting it run to the 30 second timeout.
		        		m_bGotServer=true;
		        		m_serverID=-1;
					}
				}
			}
		}
	};
}
