package com.oblerex.conferencecloud.service;

import android.media.MediaCodecInfo;

/**
 * Turns an NV21 camera frame into the layout a hardware encoder asks for: planar (Y, U, V) for the
 * planar MediaCodec formats, semi-planar (Y, then interleaved U and V) for the others. Each row is
 * padded to the stride and the Y plane to the slice height.
 */
public class NV21Convertor {
	private int mWidth;
	private int mHeight;
	private int mStride;
	private int mSliceHeight;
	private boolean mPlanar;

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		mStride = width;
		mSliceHeight = height;
	}

	public void setEncoderColorFormat(int colorFormat) {
		mPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
	}

	public void setStride(int stride) {
		mStride = stride;
	}

	public void setSliceHeigth(int sliceHeight) {
		mSliceHeight = sliceHeight;
	}

	public byte[] convert(byte[] nv21) {
		byte[] out = new byte[mStride * mSliceHeight * 3 / 2];
		for (int row = 0; row < mHeight; row++)
			System.arraycopy(nv21, row * mWidth, out, row * mStride, mWidth);

		int chroma = mStride * mSliceHeight;
		int vuBase = mWidth * mHeight;
		for (int row = 0; row < mHeight / 2; row++) {
			for (int col = 0; col < mWidth / 2; col++) {
				byte v = nv21[vuBase + row * mWidth + col * 2];
				byte u = nv21[vuBase + row * mWidth + col * 2 + 1];
				if (mPlanar) {
					out[chroma + row * mStride / 2 + col] = u;
					out[chroma + chroma / 4 + row * mStride / 2 + col] = v;
				} else {
					out[chroma + row * mStride + col * 2] = u;
					out[chroma + row * mStride + col * 2 + 1] = v;
				}
			}
		}
		return out;
	}
}
