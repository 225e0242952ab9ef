/*
 * Carries one frame's bytes with its dimensions, key-frame flag, colour space, user, index and
 * video type as public fields.
 */
package com.oblerex.conferencecloud.service;

public class VideoPack
{
    public VideoPack( byte[] data, int w, int h, boolean keyFrame, int color_space, int uId, int index, int vType) {
    	// Copies data so later changes to the caller's array do not reach this pack; null data
    	// throws NullPointerException.
    	mVideoData = new byte[data.length];
    	System.arraycopy(data, 0, mVideoData, 0, data.length);
        mWidth = w;
        mHeight = h;
        mColorSpace = color_space;
        mIsKeyFrame = keyFrame;
        mUserId = uId;
        mIndex = index;
        mVideoType = vType;
    }
    public int mWidth;
    public int mHeight;
    public int mColorSpace;
    public byte[] mVideoData;
    public boolean mIsKeyFrame;
    public int mUserId;
    public int mIndex;
    public int mVideoType;
}
