/*
 * A decoder thread for one video stream: Decode queues incoming packs, and run polls the queue
 * every 15 ms and passes each pack with the mediator to its own ConfVideoDecoder. Both sides lock
 * the queue, so a caller of Decode waits while a frame is decoded. Packs are dropped until the
 * first key frame, and Stop or an interrupt ends the loop, after which the codec is released on
 * this thread.
 */
package com.oblerex.conferencecloud.service;

import java.util.LinkedList;

public class DecoderRunnable extends Thread
{
	/**
	 * volatile, so a Stop call from another thread is seen by run.
	 */
	private volatile boolean mRunning = true;
	private LinkedList<VideoPack> mQueue;
	private boolean mWaitKeyFrame;
	
	private ConfVideoDecoder mDecoder = new ConfVideoDecoder();
	private ConferenceMediator mMediator;

	public DecoderRunnable(ConferenceMediator cm)
	{
		mMediator = cm;
		mWaitKeyFrame = true;
		mQueue = new LinkedList<VideoPack>();
	}
	
	@Override
	public void run()
	{		
		VideoPack vp;
		if(mQueue == null || mMediator == null)
			return;	
		
		while(mRunning)
		{
			try	{
				synchronized (mQueue) 
				{
					if(mQueue.size() > 0)
					{
						// One pack per pass plus the 15 ms sleep limits the thread to about 66
						// packs a second, and the queue grows when frames arrive faster.
						vp = mQueue.poll();			
						if( vp != null && vp.mVideoData != null)
						{
							mDecoder.offerDecoder(vp.mVideoData, 
												vp.mWidth, vp.mHeight, vp.mIsKeyFrame, vp.mColorSpace, 
												vp.mUserId, vp.mVideoType,
												mMediator);
						}
					}
				}
				Thread.sleep(15);
				
			} catch (InterruptedException e) {
				mRunning = false;
			}
		}
		mDecoder.releaseCodec();
	}
	
	public void Stop()
	{
		mRunning = false;
	}
	
	public void Decode(byte[] in, int width, int height, boolean is_key_frame, int color_space, int user_id, int index, int videoType)
	{
		synchronized (mQueue) 
		{
			// drop frames until a key frame arrives
			if(mWaitKeyFrame)
			{
				if(is_key_frame == false)
					return ;
				mWaitKeyFrame = false;
			}
			
			// If the queue refuses the pack, frames are dropped again until the next key frame.
			if(!mQueue.offer(new VideoPack(in, width, height, is_key_frame, color_space, user_id, index, videoType)))
				mWaitKeyFrame = true;
		}
	}
}
