/*
 * Queries an android.hardware.Camera's parameters to test whether a preview size, picture format,
 * preview format or frame rate is supported, and to pick the supported preview size closest to a
 * requested one. Each method is static and reads a fresh Parameters object from the camera. None
 * of them writes any setting back to the camera.
 */
package com.oblerex.conferencecloud;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.List;

public class CameraUtil {
	 static final String TAG = "CameraUtil";

	    /**
	     * Returns true only when a supported preview size matches both width and height exactly;
	     * an empty list gives false. The current preview and picture sizes are logged first, for
	     * diagnosis only.
	     */
	    public static boolean isSupportPreviewSize(Camera camera, int width, int height)
	    {
	    	boolean rc = false;
	    	
	    	Parameters parameters = camera.getParameters();		
			
			Log.d(TAG, "current preview size: " + parameters.getPreviewSize().width + ", " + parameters.getPreviewSize().height);
			Size picture_size = parameters.getPictureSize();
			Log.d(TAG, "current size: " + picture_size.width + ", " + picture_size.height);
				
			List<Size> preview_sizes = parameters.getSupportedPreviewSizes();
			if(preview_sizes.size() > 0)
			{
				for(Size supportedSize : preview_sizes)
				{
					if(supportedSize.width == width && supportedSize.height == height)
					{
						return true;
					}
				}
			}
	    	
	    	return rc;
	    }

	public static boolean isSupportPictureFmt(Camera camera, int fmt) {
				
		Parameters parameters = camera.getParameters();
		
		List<Integer> supported_fmts = parameters.getSupportedPictureFormats();
		
		boolean isSupported = false;
		// Each format is logged until a match is found. The Integer is unboxed before the
		// comparison, so the check is by value, not by reference.
		for (Integer i : supported_fmts) {
			Log.d(TAG, "supported format: " + i);
			if (i == fmt) {
				isSupported = true;
				break;
			}
		}
		
		return isSupported;
	}
	
	public static boolean isSupportPreviewFmt(Camera camera, int fmt) {
				
		Parameters parameters = camera.getParameters();
		
		List<Integer> supported_fmts = parameters.getSupportedPreviewFormats();
		
		boolean isSupported = false;
		for (Integer i : supported_fmts) {
			Log.d(TAG, "supported format: " + i);
			if (i == fmt) {
				isSupported = true;
				break;
			}
		}
		
		return isSupported;
	}
	

	/**
	 * Preview fps ranges are reported scaled by 1000, so fps 15 is tested as 15000. The first
	 * range whose maximum reaches that value wins, e.g. [7500, 30000] for 15. Its bounds are
	 * copied into fps_range only when the array has at least two slots, and fps_range is left
	 * untouched when no range qualifies.
	 */
	public static boolean isSupportFpsEx(Camera camera, int fps, int[] fps_range) {
		
		boolean rc = true;
			
		Parameters cp = camera.getParameters();		
		java.util.List<int[]> fps_ranges = cp.getSupportedPreviewFpsRange();
		for (int[] s : fps_ranges) {
			if (s[1] < fps * 1000)
				continue;
			if(fps_range.length >= 2)
			{
				fps_range[0] = s[0];
				fps_range[1] = s[1];
			}
			return rc;
		}
			
		rc = false;

		return rc;
	}
	
	/**
	 * Applies the same maximum-rate test as isSupportFpsEx but does not report which range
	 * matched.
	 */
	public static boolean isSupportFps(Camera camera, int fps)
	{
		boolean rc = true;
		
		Parameters cp = camera.getParameters();		
		java.util.List<int[]> fps_ranges = cp.getSupportedPreviewFpsRange();
		for (int[] s : fps_ranges) {
			if (s[1] >= fps * 1000)
				return rc;
		}
		
		rc = false;

		return rc;

	}
	
	/**
	 * Picks the supported preview size with the smallest straight-line distance to the request.
	 * For a 640x480 request, 800x600 scores 200 and 320x240 scores 400. Ties keep the earlier size
	 * because the comparison is strict.
	 */
	public static Size getBestSize(Camera camera, int width, int height)
	{
		double diff = Integer.MAX_VALUE ;
		
		// Fallback that is returned when the camera reports no preview sizes.
		Size size = camera.new Size(176, 144);
		
		Parameters parameters = camera.getParameters();
		
		List<Size> preview_sizes = parameters.getSupportedPreviewSizes();
		if(preview_sizes.size() > 0)
		{
			for(Size supportedSize : preview_sizes)
			{
				double distance = Math.sqrt(Math.pow(supportedSize.width - width, 2) + Math.pow(supportedSize.height - height, 2));
				if(distance < diff)
				{
					diff = distance;
					size = supportedSize;
				}
			}
		}
		
		return size;
	}
}
