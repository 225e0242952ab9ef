/*
 * Holds one course record with its id, name, section format, start date and folders; InitCourse
 * blanks the strings and empties the folder list.
 */
package com.oblerex.conferencecloud.data;

import java.util.ArrayList;
import java.util.List;

public class LMSCourse 
{
	public String CourseId;
	public String CourseName;
	public String SectionFormat;
	public String StartDate;
	public List<LMSFolder> Folders = new ArrayList<LMSFolder>();
	
	public void InitCourse()
	{
		CourseId = "";
		CourseName = "";
		SectionFormat = "";
		StartDate = "";
		Folders.clear();
	}
}
