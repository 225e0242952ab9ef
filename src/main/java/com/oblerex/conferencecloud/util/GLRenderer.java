/*
 * Base renderer for GLSurfaceView that handles the GL callbacks and leaves drawing to subclasses.
 * onSurfaceCreated stores the context, then calls LogGLInfo, InitBorderTexture and OnCreated in
 * that order. onSurfaceChanged resizes the current view before calling OnSize, and onDrawFrame
 * draws, then advances the frame counter and FPS text. The current layout is a BaseView replaced
 * by SwitchViews, which subclasses read for tile count and placement.
 */
package com.oblerex.conferencecloud.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLRenderer implements GLSurfaceView.Renderer {
    /**
     * Format codes that subclasses test alongside android ImageFormat constants in their format
     * switches.
     */
    public static final int YUYV = 0x56595559;
    public static final int UYVY = 0x59565955;
    public static final int NV12 = 0x3231564e;
    public static final int I420 = 0x30323449;
    /**
     * Upper bound on tiles; it sizes the subclass's group array.
     */
    public static final int GroupCount = 4;
    /**
     * Side length, in pixels, of the square bitmap each name label is drawn into.
     */
    public static final int mTextTexSize = 512;

    protected GL10 mGL;
    public boolean mSurfaceCreated = false;
    protected Context mContext;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    protected boolean mFirstDraw = true;
    /**
     * Incremented after each draw; it drives FPS sampling and the border blink.
     */
    protected int mFrameCounter = 0;
    protected String mFPS="FPS:0";
    protected long mStartTime=0;

    protected Rectangle mRect = new Rectangle();
    /**
     * Built without a surface size; onSurfaceChanged supplies one later.
     */
    protected BaseView mCurView = new View_1();
    protected Typeface mFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    protected int mTxtForeColor = Color.rgb(255, 201, 14);
    protected int mTxtBackColor = Color.BLACK;
    protected int mFontSize = 32;
    protected Rect mTxtBound = new Rect();
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int[] mBorderTexId = {0};
    public void setContext(Context c){
        mContext = c;
    }

    /**
     * Replaces the layout with a new view sized to the last known surface. Unknown values fall
     * back to a single tile.
     */
    public void SwitchViews(BaseView.VIEWS view){
        switch(view){
            case VIEW_1V:
                mCurView = new View_1(mSurfaceWidth, mSurfaceHeight);
                break;
            case VIEW_2V:
                mCurView = new View_2(mSurfaceWidth, mSurfaceHeight);
                break;
            case VIEW_4V:
                mCurView = new View_4(mSurfaceWidth, mSurfaceHeight);
                break;
            case VIEW_1V_S:
                mCurView = new View_1_S(mSurfaceWidth, mSurfaceHeight);
                break;
            case VIEW_2V_S:
                mCurView = new View_2_S(mSurfaceWidth, mSurfaceHeight);
                break;
            default:
                mCurView = new View_1(mSurfaceWidth, mSurfaceHeight);
                break;
        }
    }
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // mGL must be set first because the three calls after it use it; mSurfaceCreated becomes
        // true only after the groups exist.
        mGL = gl;
        LogGLInfo();
        InitBorderTexture();
        OnCreated();
        mSurfaceCreated = true;
    }

    abstract public void UpdateOneFrame(int idx, int width, int height, int format, byte[] data, String name, boolean bActiveSpeaker);
    abstract protected void LogGLInfo();
    abstract protected void InitBorderTexture();
    abstract protected void OnCreated();
    abstract protected void OnDraw();
    abstract protected void OnSize(int width, int height);

    @Override
    public void onDrawFrame(GL10 unused) {
        OnDraw();
        mFirstDraw = false;
        mFrameCounter++;
        UpdateFPS();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        // A zero or negative height becomes 1, so 1080x0 is handled as 1080x1.
        mSurfaceHeight = (height > 0) ? height : 1;
        mCurView.OnSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
        OnSize(mSurfaceWidth, mSurfaceHeight);
    }

    public void UpdateFPS(){
        // Every fifth frame, computes frames per second from the time since the last sample, using
        // integer division: 5 frames in 250 ms give 5*1000/250 = 20.
        if(mFrameCounter%5 == 0){
            long curTime = System.currentTimeMillis();
            mFPS = "FPS=" + 5 * 1000 / (curTime - mStartTime);
            mStartTime = curTime;
        }
    }
}
