/*
 * Holds a folder's name and section; InitFolder sets both to empty strings.
 */
package com.oblerex.conferencecloud.data;

public class LMSFolder 
{
	public String Name;
	public String Section;
	
	public void InitFolder()
	{
		Name = "";
		Section = "";
	}
}
