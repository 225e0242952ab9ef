/*
 * Keeps one DecoderRunnable thread per stream index, creating and starting it on the first frame
 * for that index and routing each frame to it. Release stops and joins every thread and then
 * empties the map, so a later Decode starts fresh threads.
 */
package com.oblerex.conferencecloud.service;

import android.os.SystemClock;
import android.util.SparseArray;

public class ThreadDecoderMgr 
{
	private SparseArray<DecoderRunnable> mThreadMap = new SparseArray<DecoderRunnable>(4);
	private long m_lastFrameVideoTime = 0;
	private ConferenceMediator mMediator;

	public ThreadDecoderMgr (ConferenceMediator cm)
	{
		mMediator = cm;
	}
	public void Decode(byte[] in, int width, int height, boolean is_key_frame, int color_space, int user_id, int index, int videoType)
	{
		if(mMediator != null)
		{
			DecoderRunnable decoder = mThreadMap.get(index);
			if(decoder == null)
			{
				// The new thread starts at once and waits for a key frame before queueing
				// anything.
				mThreadMap.put(index, new DecoderRunnable(mMediator));
				decoder = mThreadMap.get(index);
				decoder.start();
			}
			
			if(m_lastFrameVideoTime > 0)
			{
				long time_diff = SystemClock.uptimeMillis() - m_lastFrameVideoTime;
				// Records the uptime of the latest frame in both branches.
				m_lastFrameVideoTime = SystemClock.uptimeMillis();
			}
			else
				m_lastFrameVideoTime = SystemClock.uptimeMillis();
			
			decoder.Decode(in, width, height, is_key_frame, color_space, user_id, index, videoType);
		}
	}

	public void Release() 
	{
		for(int index = 0; index < mThreadMap.size();index++)
		{
			DecoderRunnable decoder = mThreadMap.valueAt(index);
			decoder.Stop();
			try {
				// Waits until run finishes its current sleep or decode and releases its codec.
				decoder.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
		}
		mThreadMap.clear();
		
	}
}
