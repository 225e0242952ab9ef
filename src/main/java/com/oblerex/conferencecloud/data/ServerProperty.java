/*
 * Holds one server entry as strings, each starting with a default value.
 */
package com.oblerex.conferencecloud.data;

public class ServerProperty {
	public String iisip = "";
	public String gwip = "";
	public String type = "am";
	public String waittime = "0";
	public String delaytime = "0";
	public String priority = "0";
}
