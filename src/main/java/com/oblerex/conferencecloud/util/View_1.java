/*
 * Single-tile layout: one video whose model matrix is computed from the whole surface size and the
 * scale stored for tile 0.
 */
package com.oblerex.conferencecloud.util;

public class View_1 extends BaseView {
    View_1(){
        mView = VIEWS.VIEW_1V;
        mVideoCount = 1;

        Init();
    }

    View_1(int SurfaceWidth, int SurfaceHeight){
        mView = VIEWS.VIEW_1V;
        mVideoCount = 1;

        Init();
        OnSurfaceChanged(SurfaceWidth, SurfaceHeight);
    }

    protected void CalcScaleMatrices(){
        mModelMats[0] = CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[0]);
    }
}
