/*
 * Keeps one ConfVideoDecoder per stream index and routes each incoming frame to it, creating that
 * decoder on the first frame seen for the index.
 */
package com.oblerex.conferencecloud.service;

import android.util.SparseArray;

public class VideoDecoderMgr 
{
	private SparseArray<ConfVideoDecoder>  mDecoderMap;
	
	public VideoDecoderMgr()
	{
	    // The capacity of 4 is only a starting size; SparseArray grows as more indexes arrive.
	    mDecoderMap = new SparseArray<ConfVideoDecoder>(4);	    
	}

	public void Decode(byte[] in, int width, int height, boolean is_key_frame, int color_space, int user_id, int index, int videoType, ConferenceMediator cm)
	{
		ConfVideoDecoder decoder = mDecoderMap.get(index);
		if ( decoder == null )
		{
			CreateDecoder( index );
			decoder = mDecoderMap.get(index);
		}
		decoder.offerDecoder(in, width, height, is_key_frame, color_space, user_id, videoType, cm);
	}
	
	public void Release( )
	{
	    int size = mDecoderMap.size();
	    for ( int index = 0; index < size; ++index )
	    {
	    	// Calls releaseCodec on every decoder created so far.
	    	mDecoderMap.valueAt( index ).releaseCodec();
	    }	    
	}
	
	protected void CreateDecoder( int key )
	{
		mDecoderMap.put(key, new ConfVideoDecoder());
	}
	
}
