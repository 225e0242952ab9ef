/*
 * Holds one video frame for a user with its size, colour space, slot index and active-speaker
 * flag; Set fills everything except the user name, which SetUserName supplies separately.
 */
package com.oblerex.conferencecloud.service;

public class VideoData {
    private int m_user_id = 0;
    private int m_width = 0;
    private int m_height = 0;
    private int m_len = 0;
    private int m_color_space = 0;
    private int m_index = 0;
    private boolean m_is_active_speaker = false;
    private byte[] m_video_data_bytes = null;
    private String m_user_name = "";
    
    public void Set(int index, int user_id, byte[] videoBytes, int len, int width, int height, int color_space, boolean is_active_speaker)
    {
    	m_index = index;
    	m_user_id = user_id;
    	// Clones the array so the caller may reuse its buffer; a null videoBytes throws
    	// NullPointerException here, after index and user_id have already changed.
    	m_video_data_bytes = videoBytes.clone();
    	m_len = len;
    	m_width = width;
    	m_height = height;
    	m_color_space = color_space;
    	m_is_active_speaker = is_active_speaker;
    }
    public int GetIndex()
    {
    	return m_index;
    }
    public int GetWidth()
    {
    	return m_width;
    }
    public int GetHeight()
    {
    	return m_height;
    }
    public int GetColorSpace()
    {
    	return m_color_space;
    }
    /**
     * Returns the stored array itself, not a copy, so a caller's writes show up in this frame.
     */
    public byte[] GetVideoData()
    {
    	return m_video_data_bytes;
    }
    public int GetVideoDataLen()
    {
    	return m_len;
    }
    public int GetUserId()
    {
    	return m_user_id;
    }
    public void SetUserId(int id) {
    	m_user_id = id;
    }
    public boolean IsActiveSpeaker()
    {
    	return m_is_active_speaker;
    }
    public void SetUserName(String name)
    {
    	m_user_name = name;
    }
    public String GetName()
    {
    	return m_user_name;
    }
}
