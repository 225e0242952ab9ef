/*
 * Holds result fields as public values with defaults, including a list of ServerProperty rows that
 * getIIS searches by gateway address.
 */
package com.oblerex.conferencecloud.data;

import java.util.ArrayList;
import java.util.List;

public class OPRResult {
	public ServerProperty am = new ServerProperty();
	public ServerProperty mas = new ServerProperty();
	public List<ServerProperty> aslist = new  ArrayList<ServerProperty>();
	public String session = "";
	public String sesisonStatus = "0";
	public String amstatus = "0";
	public String prefix = "-";
	
	public String mgwip = "";
	public String miisip = "";
	
	public String gwparam = "";
	
	public String myStream = "";
	
	// Returns the IIS address paired with the given gateway IP, or "" if none matches.
	public String getIIS(String gatewayIpOfStream) {
		String iisIp = "";
		if (!aslist.isEmpty()) {
			for (ServerProperty sp : aslist) {
				// A null argument matches only a row whose gwip is null, and the first matching
				// row wins, so two rows with the same gwip return the first row's iisip.
				if (sp.gwip == null ? gatewayIpOfStream == null : sp.gwip.equals(gatewayIpOfStream)) {
					iisIp = sp.iisip;
					break;
				}
			}
		} 
		return iisIp;		
	}
}
