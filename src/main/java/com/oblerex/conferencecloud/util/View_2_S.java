package com.oblerex.conferencecloud.util;

public class View_2_S extends BaseView {
    View_2_S(int SurfaceWidth, int SurfaceHeight){
        mView = VIEWS.VIEW_2V_S;
        mVideoCount = 2;

        Init();
        OnSurfaceChanged(SurfaceWidth, SurfaceHeight);
    }

    /**
     * Two tiles stacked in the left third; the rest of the surface is left for shared content.
     */
    protected void CalcScaleMatrices(){
        for (int i = 0; i < mVideoCount; i++)
            mModelMats[i] = CalcCellMatrix(0.0f, i * 0.5f, 1.0f / 3, 0.5f, mScales[i]);
    }
}
