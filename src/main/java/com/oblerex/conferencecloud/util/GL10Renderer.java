/*
 * Renders up to GroupCount video tiles through the OpenGL ES 1.0 fixed-function pipeline, with one
 * Group per tile. Each Group holds that tile's luminance texture and a name-label texture.
 * UpdateOneFrame passes each incoming frame to its Group, which uploads only the Y plane as a
 * grayscale texture. OnDraw then draws every tile of the current view in two passes: the video
 * first, then the name labels added on top. Groups are built in OnCreated because their
 * constructor needs the GL context the base class stores. Tile placement comes from the current
 * view's model matrices.
 */
package com.oblerex.conferencecloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.oblerex.conferencecloud.R;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GL10Renderer extends GLRenderer{
    /**
     * Per-tile state: the last frame's size and format, a direct buffer for the Y plane, the video
     * texture, the active-speaker flag, and the label bitmap with its texture.
     */
    protected class Group {
        /**
         * These start at zero, so the first real frame always differs and triggers allocation.
         */
        private int mSourWidth=0, mSourHeight=0, mSourFormat=0;
        private ByteBuffer mData;
        private int[] mTexIds = {0};
        private boolean mActiveSpeaker = false;
        private int[] mTextTexId = {0};
        /**
         * A 512x512 ARGB bitmap that holds the name. It is uploaded once in the constructor and
         * later overwritten whole with texSubImage2D, so its size must stay equal to the
         * texture's.
         */
        private Bitmap mTextBmp = Bitmap.createBitmap(mTextTexSize, mTextTexSize, Bitmap.Config.ARGB_8888);
        private String mName;

        /**
         * Uses mGL, so a Group can only be built after onSurfaceCreated has stored the context. It
         * sets the shared paint's color, typeface and size, generates both textures, and allocates
         * the label texture from the still-empty bitmap.
         */
        public Group(){
            mPaint.setColor(mTxtForeColor);
            mPaint.setTypeface(mFont);
            mPaint.setTextSize(mFontSize);

            // The video texture gets no storage here; InitTextures allocates it once the first
            // frame's size and format are known.
            mGL.glGenTextures(1, mTexIds, 0);
            mGL.glGenTextures(1, mTextTexId, 0);
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTextTexId[0]);
            mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
            mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mTextBmp, 0);
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        }

        /**
         * Sizes mData for one luminance plane at one byte per pixel; a 640x480 frame gives 307200
         * bytes. For the packed formats and any other format, mData stays null.
         */
        protected void AllocTexMemory(){
            mData = null;
            switch(mSourFormat){
                case YUYV:
                    break;
                case UYVY:
                    break;
                case ImageFormat.NV21:
                case ImageFormat.YV12:
                case I420:
                case NV12:
                    // only the Y plane is uploaded
                    int YSize = mSourWidth * mSourHeight;
                    mData = ByteBuffer.allocateDirect(YSize);
                    break;
                default:
                    break;
            }
        }

        /**
         * Allocates storage for the video texture at the given size. The YUV branches upload
         * mData, which AllocTexMemory has just sized to width*height, as a single-channel
         * luminance image. RGB_565 allocates an RGB texture with no initial pixels.
         */
        protected void InitTextures(int width, int height, int format){

            switch(format){
                case YUYV:
                    break;
                case UYVY:
                    break;
                case ImageFormat.RGB_565:
                    mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
                    mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, width, height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
                    mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    break;
                case ImageFormat.YV12:
                case I420:
                    mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
                    mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, width, height, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, mData);
                    break;
                case ImageFormat.NV21:
                case NV12:
                    mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
                    mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
                    mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, width, height, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, mData);
                    break;
                default:
                    break;
            }
        }
        /**
         * A change in width, height or format only reallocates the buffer and texture; that
         * frame's pixels and name are not uploaded, so content appears from the next call with the
         * same geometry. Otherwise, when data is non-null, the first width*height bytes (the Y
         * plane) replace the texture contents, and the label is redrawn if the name changed. The
         * active-speaker flag is updated on every call.
         */
        protected void Update(int width, int height, int format, byte[] data, String name, boolean bActiveSpeaker){
            mActiveSpeaker = bActiveSpeaker;
            if(width!=mSourWidth || height!=mSourHeight || format!=mSourFormat){
                mSourWidth = width;
                mSourHeight = height;
                mSourFormat = format;

                AllocTexMemory();
                InitTextures(width, height, format);
            }else if(data != null){
                try{
                    switch(mSourFormat){
                        case ImageFormat.NV21:
                        case ImageFormat.YV12:
                        case NV12:
                        case I420:
                            // Y plane, 8 bits per pixel
                            int YSize = mSourWidth*mSourHeight;
                            // clear resets the position so put writes from the start of the
                            // buffer; position(0) afterwards makes GL read from the first byte
                            // rather than the end.
                            mData.clear();
                            mData.put(data, 0, YSize);
                            mData.position(0);

                            mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
                            mGL.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, mData);
                            mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                            break;
                        case YUYV:
                            break;
                        case UYVY:
                            break;
                    }
                }
                catch(BufferOverflowException e){
                    // frame is dropped
                }

                // This compares references, so the label is redrawn whenever a different String
                // object arrives, even if its text is equal.
                if(mName != name){
                    mName = name;
                    // Filling the whole bitmap with the background color erases the previous name
                    // before the new one is drawn.
                    Canvas canvas = new Canvas(mTextBmp);
                    canvas.drawColor(mTxtBackColor);
                    mPaint.getTextBounds(mName, 0, mName.length(), mTxtBound);
                    // Centers the text horizontally and places its baseline half a text height
                    // above the bottom edge. For example, bounds of 100x24 give x = (512-100)/2 =
                    // 206 and baseline y = 512-12 = 500.
                    canvas.drawText(mName, (mTextTexSize-mTxtBound.width())/2, mTextTexSize-mTxtBound.height()/2, mPaint);

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextTexId[0]);
                    GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mTextBmp);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
            }
        }
    };

    /**
     * One Group per possible tile, filled in OnCreated; the array index is the tile index used
     * with the view's model matrices.
     */
    public Group mGroups[] = new Group[GroupCount];

    @Override
    protected void LogGLInfo(){
        // Logs the vendor, renderer name, version and texture limits; tmpInt is reused for both
        // integer queries.
        String rendererInfo = mGL.glGetString(GL10.GL_VENDOR);
        rendererInfo += " " + mGL.glGetString(GL10.GL_RENDERER);
        Log.i("GLES Info(1.0)", "Hardware: " + rendererInfo);

        rendererInfo = mGL.glGetString(GL10.GL_VERSION);
        Log.i("GLES Info(1.0)", "Version: " + rendererInfo);

        int[] tmpInt = new int[1];
        mGL.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, tmpInt, 0);
        Log.i("GLES Info(1.0)", "Max Vertex Texture Unit: " + tmpInt[0]);

        mGL.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, tmpInt, 0);
        Log.i("GLES Info(1.0)", "Max Texture Size: " + tmpInt[0] + " x " + tmpInt[0]);

    }
    @Override
    public void OnCreated(){
        // Blending is enabled once here, and each draw pass in OnDraw sets its own blend function.
        mGL.glEnable(GL10.GL_BLEND);
        mGL.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        for(int i=0; i<GroupCount; i++){
            mGroups[i] = new Group();
        }
    }

    @Override
    public void OnDraw(){
        // Positions and texture coordinates come from the shared Rectangle. Both texture units
        // read the same coordinates, so the border on unit 1 is stretched over the tile exactly
        // like the video on unit 0.
        mGL.glClear(GL10.GL_COLOR_BUFFER_BIT);
        mGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        mGL.glVertexPointer(2, GL10.GL_FLOAT, 0, mRect.mVB);
        mGL.glClientActiveTexture(GL10.GL_TEXTURE0);
        mGL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        mGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRect.mTB);
        mGL.glClientActiveTexture(GL10.GL_TEXTURE1);
        mGL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        mGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRect.mTB);

        // Only as many groups as the current view shows are drawn, in index order.
        int groupcount = mCurView.GetVideoCount();
        //Draw camera frames
        mGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        for(int i=0; i<groupcount; i++){
            mGL.glActiveTexture(GL10.GL_TEXTURE0);
            mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            mGL.glEnable(GL10.GL_TEXTURE_2D);
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, mGroups[i].mTexIds[0]);

            // For the active speaker, unit 1 adds its texture to the video. The border is bound
            // only when mFrameCounter/20 is odd, so it blinks every 20 frames: frame 25 gives 1
            // and shows it, while frame 45 gives 2 and hides it.
            if(mGroups[i].mActiveSpeaker == true){
                mGL.glActiveTexture(GL10.GL_TEXTURE1);
                mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
                mGL.glEnable(GL10.GL_TEXTURE_2D);
                int loopnum = mFrameCounter/20;
                if(loopnum%2 == 1){
                    mGL.glBindTexture(GL10.GL_TEXTURE_2D, mBorderTexId[0]);
                }
            }

            mGL.glPushMatrix();
            // Each model matrix is read as a column-major 4x4. Elements 12 and 13 are the x and y
            // translation, elements 0 and 5 are the x and y scale, and no other element is
            // applied.
            float modelmat[][] = mCurView.mModelMats;

            float tx = modelmat[i][12];
            float ty = modelmat[i][13];

            mGL.glTranslatef(tx, ty, 0.0f);
            float sx = modelmat[i][0];
            float sy = modelmat[i][5];
            mGL.glScalef(sx, sy, 1.0f);
            mRect.draw(mGL);

            mGL.glPopMatrix();
            // Unbinding and disabling after each tile keeps a unit-1 texture from carrying over
            // into the next, non-speaker tile.
            mGL.glActiveTexture(GL10.GL_TEXTURE0);
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            mGL.glDisable(GL10.GL_TEXTURE_2D);

            if(mGroups[i].mActiveSpeaker == true){
                mGL.glActiveTexture(GL10.GL_TEXTURE1);
                mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                mGL.glDisable(GL10.GL_TEXTURE_2D);
            }
        }

        //draw texts
        mGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        // ONE, ONE adds each label onto the video, so the black label background leaves the
        // picture unchanged and only the text shows.
        for(int i=0; i<groupcount; i++){
            mGL.glActiveTexture(GL10.GL_TEXTURE0);
            mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            mGL.glEnable(GL10.GL_TEXTURE_2D);
            // The label texture is stretched over the same quad as the video. The text lands near
            // the tile's bottom because it is drawn near the bitmap's bottom edge.
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, mGroups[i].mTextTexId[0]);

            mGL.glPushMatrix();
            float modelmat[][] = mCurView.mModelMats;

            float tx = modelmat[i][12];
            float ty = modelmat[i][13];
            mGL.glTranslatef(tx, ty, 0.0f);
            float sx = modelmat[i][0];
            float sy = modelmat[i][5];
            mGL.glScalef(sx, sy, 1.0f);
            mRect.draw(mGL);

            mGL.glPopMatrix();
            mGL.glActiveTexture(GL10.GL_TEXTURE0);
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            mGL.glDisable(GL10.GL_TEXTURE_2D);
        }

        // Turns off the client arrays enabled at the start of the method, so later drawing starts
        // without them.
        mGL.glClientActiveTexture(GL10.GL_TEXTURE0);
        mGL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        mGL.glClientActiveTexture(GL10.GL_TEXTURE1);
        mGL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        mGL.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @Override
    public void OnSize(int width, int height){
        // Maps the drawing area to the whole surface; the base class has already clamped the
        // height to at least 1.
        mGL.glViewport(0, 0, width, height);
    }

    @Override
    protected void InitBorderTexture(){
        // Runs once per surface creation. Setting inScaled=false keeps the image at its stored
        // pixel size instead of scaling it to screen density. The bitmap is recycled after
        // texImage2D because GL keeps its own copy.
        mGL.glGenTextures(1, mBorderTexId, 0);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.activespeaker, opt);

        mGL.glBindTexture(GL10.GL_TEXTURE_2D, mBorderTexId[0]);

        mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);

        mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        b.recycle();
    }

    @Override
    public void UpdateOneFrame(int idx, int width, int height, int format, byte[] data, String name, boolean bActiveSpeaker){
        // Frames for tiles beyond the current view's video count are dropped. Accepted frames also
        // pass their size to the view's SetScale.
        int groupcount = mCurView.GetVideoCount();
        if(idx < groupcount){
            mGroups[idx].Update(width, height, format, data, name, bActiveSpeaker);
            mCurView.SetScale(idx, width, height);
        }
    }


}
