/*
 * Lays out four video tiles for the renderer in a 2x2 grid.
 */
package com.oblerex.conferencecloud.util;

public class View_4 extends BaseView {
    View_4(int SurfaceWidth, int SurfaceHeight){
        mView = VIEWS.VIEW_4V;
        mVideoCount = 4;

        Init();
        OnSurfaceChanged(SurfaceWidth, SurfaceHeight);
    }

    /**
     * Four tiles in a 2x2 grid, row by row.
     */
    protected void CalcScaleMatrices(){
        // Tile i goes to column i % 2 and row i / 2, so i = 3 lands in the second column of the
        // second row.
        for (int i = 0; i < mVideoCount; i++)
            mModelMats[i] = CalcCellMatrix((i % 2) * 0.5f, (i / 2) * 0.5f, 0.5f, 0.5f, mScales[i]);
    }
}
