/*
 * Draws several video streams with OpenGL ES 2.0. Fragment shaders convert each YUV frame to RGB
 * and overlay a flashing active-speaker border and a name label. UpdateOneFrame sends a frame to
 * its slot's Group. That group rebuilds its textures when the size or format changes; otherwise it
 * copies the frame's planes into direct buffers and uploads them. OnDraw picks the program for
 * each group's format, binds the planes, border and label to texture units, and draws a shared
 * rectangle with the view's matrix for that slot. OnCreated must run first on the thread that owns
 * the GL context, and both update and draw paths lock mGroups.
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

/**
 * Holds one linked program per supported YUV layout plus the locations looked up for whichever
 * program is currently drawing.
 */
public class GL20Renderer extends GLRenderer {
    /**
     * mProgram pairs the vertex shader with the plain sampling shader, and each mPrg_ field pairs
     * it with one YUV shader; a field still at 0 means InitShader stopped at or before that step.
     */
    private int mProgram;
    private int mPrg_NV12;
    private int mPrg_NV21;
    private int mPrg_YV12;
    private int mPrg_I420;
    /**
     * Shader object handles; InitShader deletes and zeroes the first one that fails to compile and
     * never compiles any after it.
     */
    private int mFS;
    private int mVS;
    private int mFS_NV12;
    private int mFS_NV21;
    private int mFS_YV12;
    private int mFS_I420;
    /**
     * Attribute and uniform locations, fetched again from the current group's program on every
     * draw, so they hold only the values of the last group drawn.
     */
    private int mIdxModelMat;
    private int mIdxVerPos;
    private int mIdxTexCoord;
    private int mIdxTex0;
    private int mIdxTex1;
    private int mIdxTex2;
    private int mIdxBorder;
    private int mIdxText;
    /**
     * Per-stream state: source size and format, up to three plane textures with matching staging
     * buffers, and the label bitmap with its texture. mSourFormat starts at 0, which matches no
     * case in OnDraw, so a group draws nothing until its first Update.
     */
    protected class Group {
        private int mSourWidth = 0;
        private int mSourHeight = 0;
        private int mSourFormat = 0;
        /**
         * Texture names for the planes: Y in slot 0, then either one interleaved chroma plane in
         * slot 1 or two separate chroma planes in slots 1 and 2.
         */
        private int[] mTexIds = { 0, 0, 0 };
        /**
         * Staging buffers, one per texture in mTexIds, sized by AllocTexMemory; direct buffers
         * because the GL bindings read native memory.
         */
        private ByteBuffer[] mChannels = new ByteBuffer[3];
        private String mName;
        private boolean mActiveSpeaker = false;
        private int[] mTextTexId = { 0 };
        /**
         * Field initializers run before the constructor body, so this bitmap already exists when
         * the constructor uploads it; its square size is the outer mTextTexSize.
         */
        private Bitmap mTextBmp = Bitmap.createBitmap( mTextTexSize, mTextTexSize, Bitmap.Config.ARGB_8888 );
        /**
         * Creates GL textures, so it must run on the thread where the GL context is current. The
         * shared outer mPaint is set again with the same values for every group. The label texture
         * gets its storage here from the bitmap, which later label updates overwrite in place.
         */
        public Group() {
            mPaint.setColor( mTxtForeColor );
            mPaint.setTypeface( mFont );
            mPaint.setTextSize( mFontSize );
            GLES20.glGenTextures( 3, mTexIds, 0 );
            GLES20.glGenTextures( 1, mTextTexId, 0 );
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTextTexId[0] );
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, mTextBmp, 0 );
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
        }
        /**
         * Sizes fresh buffers from mSourWidth, mSourHeight and mSourFormat, so Update sets those
         * first. Semi-planar formats get a Y plane and one interleaved chroma buffer of half that
         * size; planar formats get a Y plane and two quarter-size chroma buffers. For 640x480 that
         * is 307200 bytes of Y plus 153600 interleaved bytes, or 307200 plus 76800 twice.
         */
        protected void AllocTexMemory() {
            int YSize, UVSize, UorVSize;
            // Clearing all three slots first means a format with no case here, RGB_565 included,
            // keeps no buffers from the previous format.
            mChannels[0] = mChannels[1] = mChannels[2] = null;
            switch( mSourFormat ) {
            case ImageFormat.NV21:    //Y + V + U
            case NV12:    //Y + U + V
                YSize = mSourWidth * mSourHeight;
                UVSize = YSize >> 1;
                mChannels[0] = ByteBuffer.allocateDirect( YSize );
                mChannels[1] = ByteBuffer.allocateDirect( UVSize );
                break;
            case ImageFormat.YV12:    //Y + V + U
            case I420:    //Y + U + V
                YSize = mSourWidth * mSourHeight;
                UorVSize = YSize >> 2;
                mChannels[0] = ByteBuffer.allocateDirect( YSize );
                mChannels[1] = ByteBuffer.allocateDirect( UorVSize );
                mChannels[2] = ByteBuffer.allocateDirect( UorVSize );
                break;
            default:
                break;
            }
        }
        /**
         * Defines each plane texture at full size so that later frames can use glTexSubImage2D.
         * The data comes from buffers just made by AllocTexMemory, which allocateDirect fills with
         * zeros. A group therefore shows all-zero YUV until its next frame; the shaders turn that
         * into green, since r and b clamp to 0 and g is 0.53005. The RGB_565 case only reserves an
         * empty texture, and neither Update nor OnDraw has a case for that format.
         */
        protected void InitTextures( int width, int height, int format ) {
            switch( format ) {
            case ImageFormat.RGB_565:
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[0] );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                break;
            case ImageFormat.NV21:
            case NV12: {
                GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, mTexIds[0]);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // Y plane: one byte per texel, width x height texels.
                GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0,
                        GLES20.GL_LUMINANCE, width, height, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                        mChannels[0]);

                GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, mTexIds[1]);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // Interleaved chroma as two-byte LUMINANCE_ALPHA texels: the first byte of each
                // pair lands in .r and the second in .a. w/2 x h/2 texels of two bytes cover
                // exactly the w*h/2 chroma bytes; 640x480 gives 320x240 texels, 153600 bytes.
                GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0,
                        GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0,
                        GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE,
                        mChannels[1]);
                break;
            }
            case ImageFormat.YV12:
            case I420:
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[0] );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[0] );


                // Slot 1 gets whichever chroma plane follows Y in memory, V for YV12 and U for
                // I420, and the matching shaders read it that way.
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[1] );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[1] );


                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[2] );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[2] );
                break;
            }
        }
        /**
         * Called for each frame by UpdateOneFrame while it holds the mGroups lock. A change in
         * width, height or format rebuilds buffers and textures, so the new geometry shows from
         * the next call on. Otherwise a non-null frame is split into its planes and uploaded into
         * the existing textures. A null frame still updates the speaker flag and label.
         */
        public void Update( int width, int height, int format, byte[] data, String name, boolean bActiveSpeaker ) {
            mActiveSpeaker = bActiveSpeaker;
            if( width != mSourWidth || height != mSourHeight || format != mSourFormat ) {
                // geometry or format changed: reallocate, this frame is not uploaded
                mSourWidth = width;
                mSourHeight = height;
                mSourFormat = format;
                AllocTexMemory();
                InitTextures( width, height, format );
            } else if( data != null ) {
                try {
                    int YSize, UVSize, UorVSize;
                    switch( mSourFormat ) {
                    case ImageFormat.NV21:    //Y + V + U
                    case NV12:    //Y + U + V
                        // Plane offsets in data: Y at 0 with w*h bytes, then w*h/2 interleaved
                        // chroma bytes, so data must hold at least 1.5*w*h bytes; 640x480 needs
                        // 460800.
                        YSize = mSourWidth * mSourHeight;
                        UVSize = YSize >> 1;
                    
                        // 纹理图像绑定
                        mChannels[0].clear();
                        mChannels[0].put(data, 0, YSize);
                        // Rewinding after put matters because glTexSubImage2D reads from the
                        // buffer's current position, which put left at the end.
                        mChannels[0].position(0);
                        mChannels[1].clear();
                        mChannels[1].put(data, YSize, UVSize);
                        mChannels[1].position(0);

                        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, mTexIds[0]);
                        GLES20.glTexSubImage2D (GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[0]);
                        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, mTexIds[1]);
                        // The sub-image sizes must match those given to glTexImage2D in
                        // InitTextures, which uses the same halves of width and height.
                        GLES20.glTexSubImage2D (GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth / 2, mSourHeight / 2, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, mChannels[1]);
                        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);
                        break;
                    case ImageFormat.YV12:    //Y + V + U
                    case I420:    //Y + U + V
                        // Y at 0, first chroma plane at w*h, second at w*h*5/4, each chroma plane
                        // w*h/4 bytes; 640x480 places them at 0, 307200 and 384000, 460800 bytes
                        // in all.
                        YSize = mSourWidth * mSourHeight;
                        UorVSize = YSize >> 2;

                        mChannels[0].clear();
                        mChannels[0].put( data, 0, YSize );
                        mChannels[0].position(0);
                        mChannels[1].clear();
                        mChannels[1].put( data, YSize, UorVSize );
                        mChannels[1].position(0);
                        mChannels[2].clear();
                        mChannels[2].put( data, YSize + UorVSize, UorVSize );
                        mChannels[2].position(0);

                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[0] );
                        GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[0] );
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[1] );
                        GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth / 2, mSourHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[1] );
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexIds[2] );
                        GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth / 2, mSourHeight / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mChannels[2] );
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                        break;
                    }
                                    
                } catch( BufferOverflowException boe ) {
                    // skip this frame
                }
            }
            // Reference comparison, not equals: a new String with the same text still triggers a
            // redraw, and a null name while mName is still null skips it.
            if( mName != name ) {
                mName = name;
                // Redraws the whole label bitmap. The background fill comes first so that the
                // previous name is erased before the new text is drawn.
                Canvas canvas = new Canvas( mTextBmp );
                canvas.drawColor( mTxtBackColor );
                mPaint.getTextBounds( mName, 0, mName.length(), mTxtBound );
                // Text is centred horizontally, and its baseline sits half the bound height above
                // the bottom edge; with a 256-pixel texture and a 100x20 bound, x = 78 and y =
                // 246.
                canvas.drawText( mName, ( mTextTexSize - mTxtBound.width() ) / 2, mTextTexSize - mTxtBound.height() / 2, mPaint );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTextTexId[0] );
                // Replaces pixels inside the storage the constructor created from this same
                // bitmap, so the size always matches and no reallocation is needed.
                GLUtils.texSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, 0, mTextBmp );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
            }
        }
    }
    /**
     * One group per video slot, filled by OnCreated; the array is also the lock that keeps
     * UpdateOneFrame and OnDraw from running at the same time.
     */
    public Group [] mGroups = new Group[GroupCount];
    /**
     * Vertex stage shared by all five programs: it transforms each vertex by the per-group model
     * matrix and passes the texture coordinate through. Positions arrive as 2 floats, so GL fills
     * z with 0 and w with 1 for the vec4 attribute.
     */
    private final String vs = 
            "uniform mat4 my_ModelMatrix;\n" + 
            "attribute vec4 ver_Position;\n" + 
            "attribute vec2 ver_TexCoord;\n" + 
            "varying vec2 TexCoord_out;\n" + 
            "void main() {\n" + 
            "  gl_Position = my_ModelMatrix * ver_Position;\n" + 
            "  TexCoord_out = ver_TexCoord;\n" + 
            "}";
    /**
     * Plain RGBA sampling of Tex0, linked only into mProgram.
     */
    private final String fs = 
            "precision mediump float;\n" + 
            "varying vec2 TexCoord_out;\n" + 
            "uniform sampler2D Tex0;\n" + 
            "void main() {\n" + 
            "  gl_FragColor = texture2D(Tex0, TexCoord_out);\n" + 
            "}";
    /**
     * Converts full-range YUV to RGB with chroma centred on 0.5. Each constant is a chroma weight
     * times 0.5: 0.7011 = 1.4022*0.5, 0.8855 = 1.771*0.5, and 0.53005 = 0.3456*0.5 + 0.7145*0.5.
     * The label's rgb is added to every channel and the border's green to green only. U comes from
     * .r and V from .a because NV12 stores U first in each pair.
     */
    private final String fs_nv12 = 
            "precision mediump float;\n" + 
            "varying vec2 TexCoord_out;\n" + 
            "uniform sampler2D border;\n" +
            "uniform sampler2D text;\n" +
            "uniform sampler2D Tex0;\n" + 
            "uniform sampler2D Tex1;\n" + 
            "void main() {\n" + 
            "  float Y = texture2D(Tex0, TexCoord_out).r;\n" + 
            "  float U = texture2D(Tex1, TexCoord_out).r;\n" + 
            "  float V = texture2D(Tex1, TexCoord_out).a;\n" +
            "  float G1 = texture2D(border, TexCoord_out).g;\n" +
            "  float G2r = texture2D(text, TexCoord_out).r;\n" +
            "  float G2g = texture2D(text, TexCoord_out).g;\n" +
            "  float G2b = texture2D(text, TexCoord_out).b;\n" +
            "  vec4 color = vec4(1.0);\n" +
            "  color.r = Y + 1.4022 * V - 0.7011 + G2r;\n" +
            "  color.g = Y - 0.3456 * U - 0.7145 * V + 0.53005 + G1 + G2g;\n" +
            "  color.b = Y + 1.771 * U - 0.8855 + G2b;\n" +
            "  gl_FragColor = color;\n" + 
            "}";
    /**
     * Same math as fs_nv12 with .r and .a swapped, because NV21 pairs store V first.
     */
    private final String fs_nv21 = 
            "precision mediump float;\n" + 
            "varying vec2 TexCoord_out;\n" + 
            "uniform sampler2D border;\n" +
            "uniform sampler2D text;\n" +
            "uniform sampler2D Tex0;\n" + 
            "uniform sampler2D Tex1;\n" + 
            "void main() {\n" + 
            "  float Y = texture2D(Tex0, TexCoord_out).r;\n" + 
            "  float U = texture2D(Tex1, TexCoord_out).a;\n" + 
            "  float V = texture2D(Tex1, TexCoord_out).r;\n" + 
            "  float G1 = texture2D(border, TexCoord_out).g;\n" +
            "  float G2r = texture2D(text, TexCoord_out).r;\n" +
            "  float G2g = texture2D(text, TexCoord_out).g;\n" +
            "  float G2b = texture2D(text, TexCoord_out).b;\n" +
            "  vec4 color = vec4(1.0);\n" +
            "  color.r = Y + 1.4022 * V - 0.7011 + G2r;\n" +
            "  color.g = Y - 0.3456 * U - 0.7145 * V + 0.53005 + G1 + G2g;\n" +
            "  color.b = Y + 1.771 * U - 0.8855 + G2b;\n" +
            "  gl_FragColor = color;\n" + 
            "}";
    /**
     * Three-plane form: Tex1 holds the plane right after Y, which for YV12 is V, and Tex2 holds U.
     */
    private final String fs_yv12 = 
            "precision mediump float;\n" + 
            "varying vec2 TexCoord_out;\n" + 
            "uniform sampler2D border;\n" +
            "uniform sampler2D text;\n" +
            "uniform sampler2D Tex0;\n" + 
            "uniform sampler2D Tex1;\n" + 
            "uniform sampler2D Tex2;\n" + 
            "void main() {\n" + 
            "  float Y = texture2D(Tex0, TexCoord_out).r;\n" + 
            "  float V = texture2D(Tex1, TexCoord_out).r;\n" + 
            "  float U = texture2D(Tex2, TexCoord_out).r;\n" + 
            "  float G1 = texture2D(border, TexCoord_out).g;\n" +
            "  float G2r = texture2D(text, TexCoord_out).r;\n" +
            "  float G2g = texture2D(text, TexCoord_out).g;\n" +
            "  float G2b = texture2D(text, TexCoord_out).b;\n" +
            "  vec4 color = vec4(1.0);\n" +
            "  color.r = Y + 1.4022 * V - 0.7011 + G2r;\n" +
            "  color.g = Y - 0.3456 * U - 0.7145 * V + 0.53005 + G1 + G2g;\n" +
            "  color.b = Y + 1.771 * U - 0.8855 + G2b;\n" +
            "  gl_FragColor = color;\n" + 
            "}";
    /**
     * I420 keeps U before V, so U is read from Tex1 and V from Tex2.
     */
    private final String fs_i420 = 
            "precision mediump float;\n" +
            "varying vec2 TexCoord_out;\n" +
            "uniform sampler2D border;\n" +
            "uniform sampler2D text;\n" +
            "uniform sampler2D Tex0;\n" +
            "uniform sampler2D Tex1;\n" + 
            "uniform sampler2D Tex2;\n" + 
            "void main() {\n" + 
            "  float Y = texture2D(Tex0, TexCoord_out).r;\n" +
            "  float U = texture2D(Tex1, TexCoord_out).r;\n" +
            "  float V = texture2D(Tex2, TexCoord_out).r;\n" +
            "  float G1 = texture2D(border, TexCoord_out).g;\n" +
            "  float G2r = texture2D(text, TexCoord_out).r;\n" +
            "  float G2g = texture2D(text, TexCoord_out).g;\n" +
            "  float G2b = texture2D(text, TexCoord_out).b;\n" +
            "  vec4 color = vec4(1.0);\n" +
            "  color.r = Y + 1.4022 * V - 0.7011 + G2r;\n" +
            "  color.g = Y - 0.3456 * U - 0.7145 * V + 0.53005 + G1 + G2g;\n" +
            "  color.b = Y + 1.771 * U - 0.8855 + G2b;\n" +
            "  gl_FragColor = color;\n" + 
            "}";
    
    @Override
    protected void LogGLInfo() {
        String gl_info;
        gl_info = GLES20.glGetString( GLES20.GL_VENDOR );
        gl_info += " ";
        gl_info += GLES20.glGetString( GLES20.GL_RENDERER );
        Log.i("GLES Info(2.0)", "Hardware: " + gl_info );
        gl_info = GLES20.glGetString( GLES20.GL_VERSION );
        Log.i("GLES Info(2.0)", "Version: " + gl_info );
        int[] gl_sizei = new int[1];
        GLES20.glGetIntegerv( GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, gl_sizei, 0 );
        Log.i("GLES Info(2.0)", "Max Vertex Texture Unit: " + gl_sizei[0] );
        GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, gl_sizei, 0 );
        Log.i("GLES Info(2.0)", "Max Fragment Texture Unit: " + gl_sizei[0] );
        GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, gl_sizei, 0 );
        // GL_MAX_TEXTURE_SIZE is one value that bounds both dimensions, so the same number is
        // printed twice.
        Log.i("GLES Info(2.0)", "Max Texture Size: " + gl_sizei[0] + " x " + gl_sizei[0] );
        GLES20.glGetIntegerv( GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, gl_sizei, 0 );
        Log.i("GLES Info(2.0)", "Max Vertex Uniform Count: " + gl_sizei[0] );
        GLES20.glGetIntegerv( GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, gl_sizei, 0 );
        Log.i("GLES Info(2.0)", "Max Fragment Uniform Count: " + gl_sizei[0] );
    }
    @Override
    public void OnCreated() {
        InitShader();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        for( int i = 0; i < GroupCount; ++i ) {
            mGroups[i] = new Group();
        }
    }
    @Override
    public void OnDraw() {
    	synchronized( mGroups ) {
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
            int groupcount = mCurView.GetVideoCount();
            // k indexes mGroups, so the view's video count has to stay at or below GroupCount. A
            // group whose format has no case below, including the initial 0 before its first
            // Update, draws nothing.
            for( int k = 0; k < groupcount; ++k ) {
                switch( mGroups[k].mSourFormat ) {
                case ImageFormat.NV21:    //Y + V + U
                case NV12: {    //Y + U + V
                    // NV12 and NV21 share this path; only the program differs, and with it which
                    // channel holds U.
                    int prg = mGroups[k].mSourFormat == NV12 ? mPrg_NV12 : mPrg_NV21;
                    // Locations are looked up again for each group because the NV12 and NV21
                    // programs may assign different ones.
                    mIdxModelMat = GLES20.glGetUniformLocation( prg, "my_ModelMatrix" );
                    mIdxVerPos = GLES20.glGetAttribLocation( prg, "ver_Position" );
                    mIdxTexCoord = GLES20.glGetAttribLocation( prg, "ver_TexCoord" );
                    mIdxBorder = GLES20.glGetUniformLocation( prg, "border" );
                    mIdxText = GLES20.glGetUniformLocation( prg, "text" );
                    mIdxTex0 = GLES20.glGetUniformLocation( prg, "Tex0" );
                    mIdxTex1 = GLES20.glGetUniformLocation( prg, "Tex1" );

                    GLES20.glUseProgram( prg );
                    GLES20.glEnableVertexAttribArray( mIdxVerPos );
                    // Both arrays come from the shared rectangle, 2 floats per vertex with tight
                    // packing (stride 0).
                    GLES20.glVertexAttribPointer( mIdxVerPos, 2, GLES20.GL_FLOAT, false, 0, mRect.mVB );
                    GLES20.glEnableVertexAttribArray( mIdxTexCoord );
                    GLES20.glVertexAttribPointer( mIdxTexCoord, 2, GLES20.GL_FLOAT, false, 0, mRect.mTB );

                    // Unit layout for two-plane formats: 0 = Y, 1 = chroma, 2 = border, 3 = label.
                    // Each glUniform1i call points a sampler at its unit while the program is in
                    // use.
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTexIds[0] );
                    GLES20.glUniform1i( mIdxTex0, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTexIds[1] );
                    GLES20.glUniform1i( mIdxTex1, 1 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                    if( mGroups[k].mActiveSpeaker ) {
                        // border flashes every 20 frames
                        int tc = mFrameCounter / 20;
                        // Worked example: frames 0 to 19 give tc 0 (off), frames 20 to 39 give tc
                        // 1 (on), and frames 40 to 59 give tc 2 (off).
                        if( tc % 2 == 1 ) {
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mBorderTexId[0] );
                        } else {
                            // Texture 0 is incomplete, and sampling it in ES 2.0 returns black, so
                            // G1 adds nothing and the border disappears.
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                        }
                    } else {
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    }
                    GLES20.glUniform1i( mIdxBorder, 2 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE3 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTextTexId[0] );
                    GLES20.glUniform1i( mIdxText, 3 );
                    // Places this group's quad with the view's matrix for slot k.
                    GLES20.glUniformMatrix4fv( mIdxModelMat, 1, false, mCurView.mModelMats[k], 0 );
                    mRect.draw20();
                    // Unbinding every unit and disabling the arrays leaves no state from this
                    // group for the next one or for other GL code.
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE3 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glDisableVertexAttribArray( mIdxVerPos );
                    GLES20.glDisableVertexAttribArray( mIdxTexCoord );
                    GLES20.glUseProgram( 0 );
                    break;
                }
                case ImageFormat.YV12:    //Y + V + U
                case I420: {    //Y + U + V
                    // YV12 and I420 differ only in which program reads which chroma plane.
                    int prg = mGroups[k].mSourFormat == I420 ? mPrg_I420 : mPrg_YV12;
                    mIdxModelMat = GLES20.glGetUniformLocation( prg, "my_ModelMatrix" );
                    mIdxVerPos = GLES20.glGetAttribLocation( prg, "ver_Position" );
                    mIdxTexCoord = GLES20.glGetAttribLocation( prg, "ver_TexCoord" );
                    mIdxBorder = GLES20.glGetUniformLocation( prg, "border" );
                    mIdxText = GLES20.glGetUniformLocation( prg, "text" );
                    mIdxTex0 = GLES20.glGetUniformLocation( prg, "Tex0" );
                    mIdxTex1 = GLES20.glGetUniformLocation( prg, "Tex1" );
                    mIdxTex2 = GLES20.glGetUniformLocation( prg, "Tex2" );
                    
                    GLES20.glUseProgram( prg );
                    GLES20.glEnableVertexAttribArray( mIdxVerPos );
                    GLES20.glVertexAttribPointer( mIdxVerPos, 2, GLES20.GL_FLOAT, false, 0, mRect.mVB );
                    GLES20.glEnableVertexAttribArray( mIdxTexCoord );
                    GLES20.glVertexAttribPointer( mIdxTexCoord, 2, GLES20.GL_FLOAT, false, 0, mRect.mTB );
                    // Unit layout for three-plane formats: 0 = Y, 1 and 2 = chroma, 3 = border, 4
                    // = label, so the border and label each shift up one unit compared with the
                    // two-plane path.
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTexIds[0] );
                    GLES20.glUniform1i( mIdxTex0, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTexIds[1] );
                    GLES20.glUniform1i( mIdxTex1, 1 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTexIds[2] );
                    GLES20.glUniform1i( mIdxTex2, 2 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE3 );
                    if( mGroups[k].mActiveSpeaker ) {
                        // Same 20-frame on/off cycle as the two-plane path.
                        int tc = mFrameCounter / 20;
                        if( tc % 2 == 1 ) {
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mBorderTexId[0] );
                        } else {
                            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                        }
                    } else {
                        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    }
                    GLES20.glUniform1i( mIdxBorder, 3 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE4 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mGroups[k].mTextTexId[0] );
                    GLES20.glUniform1i( mIdxText, 4 );
                    GLES20.glUniformMatrix4fv( mIdxModelMat, 1, false, mCurView.mModelMats[k], 0 );
                    mRect.draw20();
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE3 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE4 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
                    GLES20.glDisableVertexAttribArray( mIdxVerPos );
                    GLES20.glDisableVertexAttribArray( mIdxTexCoord );
                    GLES20.glUseProgram( 0 );
                    break;
                }
                }
            }
    	}
    }
    @Override
    public void OnSize( int width, int height ) {
        // Maps GL output onto the whole surface; per-group placement comes only from the model
        // matrices.
        GLES20.glViewport( 0, 0, width, height );
    }
    /**
     * Compiles the one vertex shader and five fragment shaders, then links five programs, each
     * pairing that vertex shader with one fragment shader. The steps run as a fixed chain that
     * stops at the first failure; the failing step is logged, its object deleted and its field set
     * to 0. Programs after the failure stay 0. Returns true only when every compile and every link
     * succeeds.
     */
    public boolean InitShader() {
        boolean ret = false;
        int[] status = new int[1];
        
        // All six shader objects are created and given source up front; they are compiled later,
        // one at a time.
        mVS = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
        mFS = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        mFS_NV12 = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        mFS_NV21 = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        mFS_YV12 = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        mFS_I420 = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
        
        GLES20.glShaderSource( mVS, vs );
        GLES20.glShaderSource( mFS, fs );
        GLES20.glShaderSource( mFS_NV12, fs_nv12 );
        GLES20.glShaderSource( mFS_NV21, fs_nv21 );
        GLES20.glShaderSource( mFS_YV12, fs_yv12 );
        GLES20.glShaderSource( mFS_I420, fs_i420 );
        
        GLES20.glCompileShader( mVS );
        GLES20.glGetShaderiv( mVS, GLES20.GL_COMPILE_STATUS, status, 0 );
        // Any status other than GL_TRUE is a failure.
        if( status[0] != GLES20.GL_TRUE ) {
            Log.e("Error", "Vertex Shader Compile Error");
            GLES20.glDeleteShader( mVS );
            mVS = 0;
        } else {
            GLES20.glCompileShader( mFS );
            GLES20.glGetShaderiv( mFS, GLES20.GL_COMPILE_STATUS, status, 0 );
            if( status[0] != GLES20.GL_TRUE ) {
                Log.e("Error", "Fragment Shader Compile Error");
                GLES20.glDeleteShader( mFS );
                mFS = 0;
            } else {
                GLES20.glCompileShader( mFS_NV12 );
                GLES20.glGetShaderiv( mFS_NV12, GLES20.GL_COMPILE_STATUS, status, 0 );
                if( status[0] != GLES20.GL_TRUE ) {
                    Log.e("Error", "NV12 Fragment Shader Compile Error");
                    GLES20.glDeleteShader( mFS_NV12 );
                    mFS_NV12 = 0;
                } else {
                    GLES20.glCompileShader( mFS_NV21 );
                    GLES20.glGetShaderiv( mFS_NV21, GLES20.GL_COMPILE_STATUS, status, 0 );
                    if( status[0] != GLES20.GL_TRUE ) {
                        Log.e("Error", "NV21 Fragment Shader Compile Error");
                        GLES20.glDeleteShader( mFS_NV21 );
                        mFS_NV21 = 0;
                    } else {
                        GLES20.glCompileShader( mFS_YV12 );
                        GLES20.glGetShaderiv( mFS_YV12, GLES20.GL_COMPILE_STATUS, status, 0 );
                        if( status[0] != GLES20.GL_TRUE ) {
                            Log.e("Error", "YV12 Fragment Shader Compile Error");
                            GLES20.glDeleteShader( mFS_YV12 );
                            mFS_YV12 = 0;
                        } else {
                            GLES20.glCompileShader( mFS_I420 );
                            GLES20.glGetShaderiv( mFS_I420, GLES20.GL_COMPILE_STATUS, status, 0 );
                            if( status[0] != GLES20.GL_TRUE ) {
                                Log.e("Error", "I420 Fragment Shader Compile Error");
                                GLES20.glDeleteShader( mFS_I420 );
                                mFS_I420 = 0;
                            } else {
                                mProgram = GLES20.glCreateProgram();
                                // The same vertex shader object is attached to every program; GL
                                // allows one shader to be attached to several programs.
                                GLES20.glAttachShader( mProgram, mVS );
                                GLES20.glAttachShader( mProgram, mFS );
                                GLES20.glLinkProgram( mProgram );
                                GLES20.glGetProgramiv( mProgram, GLES20.GL_LINK_STATUS, status, 0 );
                                if( status[0] != GLES20.GL_TRUE ) {
                                    Log.e("Error", "Shader VS+FS Link Error");
                                    GLES20.glDeleteProgram( mProgram );
                                    mProgram = 0;
                                } else {
                                    mPrg_NV12 = GLES20.glCreateProgram();
                                    GLES20.glAttachShader( mPrg_NV12, mVS );
                                    GLES20.glAttachShader( mPrg_NV12, mFS_NV12 );
                                    GLES20.glLinkProgram( mPrg_NV12 );
                                    GLES20.glGetProgramiv( mPrg_NV12, GLES20.GL_LINK_STATUS, status, 0 );
                                    if( status[0] != GLES20.GL_TRUE ) {
                                        Log.e("Error", "Shader VS+FS_NV12 Link Error");
                                        GLES20.glDeleteProgram( mPrg_NV12 );
                                        mPrg_NV12 = 0;
                                    } else {
                                        mPrg_NV21 = GLES20.glCreateProgram();
                                        GLES20.glAttachShader( mPrg_NV21, mVS );
                                        GLES20.glAttachShader( mPrg_NV21, mFS_NV21 );
                                        GLES20.glLinkProgram( mPrg_NV21 );
                                        GLES20.glGetProgramiv( mPrg_NV21, GLES20.GL_LINK_STATUS, status, 0 );
                                        if( status[0] != GLES20.GL_TRUE ) {
                                            Log.e("Error", "Shader VS+FS_NV21 Link Error");
                                            GLES20.glDeleteProgram( mPrg_NV21 );
                                            mPrg_NV21 = 0;
                                        } else {
                                            mPrg_YV12 = GLES20.glCreateProgram();
                                            GLES20.glAttachShader( mPrg_YV12, mVS );
                                            GLES20.glAttachShader( mPrg_YV12, mFS_YV12 );
                                            GLES20.glLinkProgram( mPrg_YV12 );
                                            GLES20.glGetProgramiv( mPrg_YV12, GLES20.GL_LINK_STATUS, status, 0 );
                                            if( status[0] != GLES20.GL_TRUE ) {
                                                Log.e("Error", "Shader VS+FS_YV12 Link Error");
                                                GLES20.glDeleteProgram( mPrg_YV12 );
                                                mPrg_YV12 = 0;
                                            } else {
                                                mPrg_I420 = GLES20.glCreateProgram();
                                                GLES20.glAttachShader( mPrg_I420, mVS );
                                                GLES20.glAttachShader( mPrg_I420, mFS_I420 );
                                                GLES20.glLinkProgram( mPrg_I420 );
                                                GLES20.glGetProgramiv( mPrg_I420, GLES20.GL_LINK_STATUS, status, 0 );
                                                if( status[0] != GLES20.GL_TRUE ) {
                                                    Log.e("Error", "Shader VS+mPrg_I420 Link Error");
                                                    GLES20.glDeleteProgram( mPrg_I420 );
                                                    mPrg_I420 = 0;
                                                } else {
                                                    Log.i("Succeed", "All Shader Initialized Successfully");
                                                    ret = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
    @Override
    protected void InitBorderTexture() {
        GLES20.glGenTextures( 1, mBorderTexId, 0 );
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap border = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.activespeaker, opt );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mBorderTexId[0] );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, border, 0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
        border.recycle();
    }
    @Override
    public void UpdateOneFrame( int idx, int width, int height, int format, byte[] data, String name, boolean bActiveSpeaker ) {
    	synchronized( mGroups ) {
            if( mGroups != null && idx < mGroups.length ) {
                int groupcount = mCurView.GetVideoCount();
                if( idx < groupcount && mGroups[idx] != null ) {
                    mGroups[idx].Update( width, height, format, data, name, bActiveSpeaker );
                    mCurView.SetScale(idx, width, height);
                }
            }
    	}
    }
}
