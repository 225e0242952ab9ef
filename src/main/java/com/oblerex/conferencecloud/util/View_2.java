package com.oblerex.conferencecloud.util;

public class View_2 extends BaseView {
    View_2(int SurfaceWidth, int SurfaceHeight){
        mView = VIEWS.VIEW_2V;
        mVideoCount = 2;

        Init();
        OnSurfaceChanged(SurfaceWidth, SurfaceHeight);
    }

    /**
     * Two tiles side by side, each letterboxed in its half.
     */
    protected void CalcScaleMatrices(){
        mModelMats[0] = CalcCellMatrix(0.0f, 0.0f, 0.5f, 1.0f, mScales[0]);
        mModelMats[1] = CalcCellMatrix(0.5f, 0.0f, 0.5f, 1.0f, mScales[1]);
    }
}
