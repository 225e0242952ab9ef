/*
 * Holds a quad spanning -1 to 1 as direct, native-order buffers for positions, texture coordinates
 * and strip indices, and draws it with either GL API. Callers must point the vertex and texture
 * arrays at mVB and mTB first, because draw only issues the indexed strip.
 */
package com.oblerex.conferencecloud.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Rectangle {
    public FloatBuffer mVB;
    public FloatBuffer mTB;
    protected ByteBuffer mIB;

    private static float[] mVertices = {// x y
            -1, 1,// [left, top]
            1, 1,// [right, top]
            -1,-1,// [left, bottom]
            1,-1 // [right, bottom]
    };
    /**
     * v is 0 at the top, so the first row of uploaded image data appears at the top of the quad.
     */
    private static float[] mTexcoords={// u v
            0, 0,// [left, top]
            1, 0,// [right, top]
            0, 1,// [left, bottom]
            1, 1 // [right, bottom]
    };

    /**
     * As a triangle strip, these give the triangles 0-2-1 and 2-1-3, which together cover the
     * square.
     */
    private static byte[] mIndices = {
            0, 2, 1, 3// [left-top ,left-bottom ,right-top ,right-bottom]
    };

    public Rectangle(){
        // vertex buffer.
        ByteBuffer vbb = ByteBuffer.allocateDirect(mVertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVB = vbb.asFloatBuffer();
        mVB.put(mVertices);
        mVB.position(0);

        // texture coordinate buffer.
        ByteBuffer tbb = ByteBuffer.allocateDirect(mTexcoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTB = tbb.asFloatBuffer();
        mTB.put(mTexcoords);
        mTB.position(0);

        // indices.
        mIB = ByteBuffer.allocateDirect(mIndices.length);
        mIB.put(mIndices);
        mIB.position(0);
    }

    public void draw(GL10 gl){
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIB);
    }

    public void draw20(){
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mIndices.length, GLES20.GL_UNSIGNED_BYTE, mIB);
    }
}
