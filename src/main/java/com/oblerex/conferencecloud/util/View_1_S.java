package com.oblerex.conferencecloud.util;

public class View_1_S extends BaseView {
    View_1_S(int SurfaceWidth, int SurfaceHeight){
        mView = VIEWS.VIEW_1V_S;
        mVideoCount = 1;

        Init();
        OnSurfaceChanged(SurfaceWidth, SurfaceHeight);
    }

    /**
     * One tile at the top of the left third; the rest of the surface is left for shared content.
     */
    protected void CalcScaleMatrices(){
        mModelMats[0] = CalcCellMatrix(0.0f, 0.0f, 1.0f / 3, 0.5f, mScales[0]);
    }
}
