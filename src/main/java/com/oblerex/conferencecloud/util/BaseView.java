/*
 * Base for video layouts that keep one aspect ratio and one column-major 4x4 model matrix per
 * video. A subclass sets mVideoCount, calls Init, and rebuilds the matrices in CalcScaleMatrices
 * after any frame size or surface size change.
 */
package com.oblerex.conferencecloud.util;

public abstract class BaseView {
	public enum VIEWS {
		VIEW_UNKNOWN,
		VIEW_1V,
		VIEW_2V,
		VIEW_4V,
		VIEW_1V_S,
		VIEW_2V_S
	}
	
	protected int mVideoCount = 0;
	protected float[]   mScales;
	protected VIEWS     mView        = VIEWS.VIEW_UNKNOWN;
	
	protected int       mSurfaceWidth;
	protected int       mSurfaceHeight;
	
	public    float[][] mModelMats;
	public static float[] 	  IdentityMatrix = {
		1.0f, 0.0f, 0.0f, 0.0f,
	    0.0f, 1.0f, 0.0f, 0.0f,
	    0.0f, 0.0f, 1.0f, 0.0f,
	    0.0f, 0.0f, 0.0f, 1.0f
	};
	
	
	protected void Init()
	{
		// mVideoCount must be set first; at zero both arrays are empty.
		mScales = new float[mVideoCount];
		mModelMats = new float[mVideoCount][16];
		for (int i = 0; i < mVideoCount; i ++) {
			mScales[i] = 1.333333f;
			// Scale starts at 4:3, and every row is the one shared static IdentityMatrix array,
			// not a copy.
			mModelMats[i] = IdentityMatrix;
		}
	}
	
	public int GetVideoCount()
	{
		return mVideoCount;
	}
	
	public void SetScale(int idx, int framewidth, int frameheight) {
		// A height of zero or less counts as 1, so 640x480 gives 1.3333 and 640x0 gives 640. idx
		// must be below mVideoCount.
		float scale = ((float)framewidth) / (frameheight <= 0 ? 1 : frameheight);
		mScales[idx] = scale;
		
		CalcScaleMatrices();
	}
	
	protected abstract void  CalcScaleMatrices();
	
	public void OnSurfaceChanged(int SurfaceWidth, int SurfaceHeight) {
		mSurfaceWidth = SurfaceWidth;
		mSurfaceHeight = SurfaceHeight;
		CalcScaleMatrices();			
	}
	
	protected static float[] CalcScaleMatrix(float width, float height, float scale) {
		float[] mat = new float[]{
				1.0f, 0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 1.0f
		};
		float scalex = 1.0f;
		float scaley = 1.0f;
		float cur = width / height;
		// The axis that is too long is shrunk. On an 800x400 surface (cur 2), scale 4/3 gives
		// scalex 0.6667 and scale 3 gives scaley 0.6667.
		if (scale < cur) {
			scalex = scale * height / width;
		}
		else if (scale > cur) {
			scaley = width / scale / height;
		}
		
		mat[0] = scalex;
		mat[5] = scaley;
		
		return mat;
	}

	/**
	 * Letterboxes a frame in one cell of the surface and moves it there. The cell is given in
	 * fractions of the surface, with top 0 at the upper edge.
	 */
	protected float[] CalcCellMatrix(float left, float top, float width, float height, float scale) {
		float[] mat = CalcScaleMatrix(mSurfaceWidth * width, mSurfaceHeight * height, scale);
		mat[0] *= width;
		mat[5] *= height;
		// Maps the cell centre from 0..1 to -1..1 with y flipped. Left 0.5 and width 0.5 give x
		// 0.5; top 0 and height 0.5 give y 0.5.
		mat[12] = (left + width / 2) * 2 - 1;
		mat[13] = 1 - (top + height / 2) * 2;
		return mat;
	}
	
}
