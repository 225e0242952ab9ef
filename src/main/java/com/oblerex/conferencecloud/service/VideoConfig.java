/*
 * Chooses video encoding settings and probes the device's H.264 (video/avc) codecs through
 * Android's MediaCodecList. getVideoProp and the frame-rate and bitrate helpers map network speed,
 * hardware acceleration and frame size to fixed values. The hardware probes only run after
 * EnableEncoding or EnableDecoding has switched them on. A successful probe stores the chosen
 * codec name, which GetEncoderName and GetDecoderName return. All state is static, so flags and
 * detected names are shared process-wide.
 */
package com.oblerex.conferencecloud.service;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

public class VideoConfig {

	private static final String AVC_MIME_TYPE="video/avc";
	/**
	 * Both probe flags start false, so the hardware probes return false until EnableEncoding(true)
	 * or EnableDecoding(true) is called.
	 */
	private static boolean mIsEncodingEnabled=false;
	private static boolean mIsDecodingEnabled=false;
	private static boolean mIsSupportedPreviewSize=true;
	/**
	 * Set only when a probe succeeds and never cleared, so after a failed probe it still holds
	 * whatever an earlier success stored.
	 */
	private static String mEncoderName="";
	private static String mDecoderName="";
	
	/**
	 * A non-static inner class, so each instance needs an enclosing VideoConfig; that is why
	 * getVideoProp builds a throwaway VideoConfig first.
	 */
	public class VideoProperty
	{
		public int width, height, kbps, frame_per_second, i_frame_interval_second;
	}
	
	/**
	 * The probes read this list by index: decoding accepts entries 0 to 2 and encoding accepts 0,
	 * 2 and 5, so reordering it changes which codecs qualify.
	 */
	private final static int[] supportedColorList = {
		  MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
		  MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
		  MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		  MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
		  MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
		  MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
	};
	
	/**
	 * Picks one of four fixed profiles. A fast network with hardware acceleration gives 1280x720,
	 * 512 kbps, 30 fps and a 5-second key-frame interval; a slow network without it gives 320x240,
	 * 128 kbps and 15 fps.
	 */
	public static VideoProperty getVideoProp(boolean isFastNetwork, boolean isHardwareAcceleration)
	{
		VideoConfig vc = new VideoConfig();
		VideoProperty vProp = vc.new VideoProperty();
		if ( isHardwareAcceleration )
		{
			if ( isFastNetwork )
			{
				vProp.width = 1280;
				vProp.height = 720;
				vProp.kbps = 512;
				vProp.frame_per_second = 30;
				vProp.i_frame_interval_second = 5;
			}
			else
			{
				vProp.width = 640;
				vProp.height = 480;
				vProp.kbps = 256;
				vProp.frame_per_second = 30;
				vProp.i_frame_interval_second = 2;
			}
		}
		else
		{
			if ( isFastNetwork )
			{
				vProp.width = 640;
				vProp.height = 480;
				vProp.kbps = 384;
				vProp.frame_per_second = 30;
				vProp.i_frame_interval_second = 2;
			}
			else
			{
				vProp.width = 320;
				vProp.height = 240;
				vProp.kbps = 128;
				vProp.frame_per_second = 15;
				vProp.i_frame_interval_second = 2;
			}
		}
		
		
		return vProp;
	}
	
	public static int getIFrameIntervalSecond(int fps)
	{
		return 2;
	}
	
	/**
	 * Picks the first AVC decoder listing planar, packed planar or semi-planar YUV420, and stores
	 * its name in mDecoderName. MediaCodecList needs API 16, hence the JELLY_BEAN gate.
	 */
	public static boolean isSupportHardwareDecode( )
	{
		if ( mIsDecodingEnabled == false )
		{
			return false;
		}
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			return false;
		}
		// Codecs are checked in the order the platform lists them, and the first AVC decoder with
		// an accepted colour format wins.
		for ( int i = 0; i < MediaCodecList.getCodecCount(); ++i )
		{
			MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
			if ( mci.isEncoder() )
			{
				continue;
			}
			String name = null;
			for ( String mimeType : mci.getSupportedTypes() )
			{
				if ( mimeType.equalsIgnoreCase(AVC_MIME_TYPE) )
				{
					name = mci.getName();
					break;
				}
			}
			if ( name == null )
			{
				continue;
			}
			MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType(AVC_MIME_TYPE);
			for ( int color : codecCapabilities.colorFormats )
			{
				Log.d("DECODE detect", "  Color: 0x" + Integer.toHexString(color));
			}
			for ( int color : codecCapabilities.colorFormats )
			{
				if ( color == supportedColorList[0] || 
						color == supportedColorList[1] ||
						color == supportedColorList[2]
						)
				{
					mDecoderName = name;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks the first AVC encoder offering planar, semi-planar or the TI packed semi-planar
	 * format, and stores its name in mEncoderName.
	 */
	public static boolean isSupportHardwareEncode()
	{
		if ( mIsEncodingEnabled == false )
		{
			return false;
		}
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
		{
			return false;
		}
		for ( int i = 0; i < MediaCodecList.getCodecCount(); ++i )
		{
			MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
			if ( !mci.isEncoder() )
			{
				continue;
			}
			String name = null;
			for ( String mimeType : mci.getSupportedTypes() )
			{
				if ( mimeType.equalsIgnoreCase(AVC_MIME_TYPE) )
				{
					name = mci.getName();
					break;
				}
			}
			if ( name == null )
			{
				continue;
			}
			MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType(AVC_MIME_TYPE);
			for ( int color : codecCapabilities.colorFormats )
			{
				Log.d("encode detect", "   Color: 0x" + Integer.toHexString(color));
			}
		
			for ( int color : codecCapabilities.colorFormats )
			{
				if ( color == supportedColorList[0] || 
						color == supportedColorList[2] ||
						color == supportedColorList[5]
				   )
				{
					mEncoderName = name;
					return true;
				}
			}
		}
		return false;
	}
	
	public static void EnablePreviewSize(boolean isEnabled)
	{
		mIsSupportedPreviewSize = isEnabled;
	}
	
	/**
	 * On a fast network any frame at least 320x240 gets 30 fps, since that test already covers
	 * 640x480, and anything else 15. Every slow-network case returns 15. For example, 300x400 on a
	 * fast network fails both tests and falls through to the final 15.
	 */
	public static int getFrameRateByVideoSize(int w, int h, boolean isFastNetwork, boolean isHardwareAcceleration )
	{
		if ( isFastNetwork )
		{
			if ((w >= 640 && h >= 480) || (w >= 320 && h >= 240))
			{				
				return 30;
				
			}
			else if (w < 320 && h < 240)
			{
				return 15;
			}
		}
		else
		{
			if ( w >= 640 && h >= 480)
			{
				return 15;
			}
			else if ( (w >= 320 && h >= 240) )
			{
				return 15;
			}
			else if ( w < 320 && h < 240)
			{
				return 15;
			}
		}
		return 15;
	}
	
	/**
	 * Only a fast network is graded by size: at least 640x480 gives 512 kbps with hardware
	 * acceleration or 384 without, at least 320x240 gives 256 or 128, and below 320x240 gives 128.
	 * A slow network, or a fast one with a mixed size such as 300x400, falls through to 256.
	 */
	public static int getKbpsByVideoSize(int w, int h, boolean isFastNetwork, boolean isHardwareAcceleration )
	{
		if ( isFastNetwork == true)
		{
			if ( w >= 640 && h >= 480)
			{
				if ( isHardwareAcceleration )
				{
					return 512;
				}
				else
				{
					return 384;
				}
				
			}
			else if ( (w >= 320 && h >= 240) )
			{
				if ( isHardwareAcceleration )
				{
					return 256;
				}
				else
				{
					return 128;
				}
			}
			else if ( w < 320 && h < 240)
			{
				return 128;
			}
		}
		return 256;
	}

	/**
	 * Matches case-insensitively anywhere in Build.MANUFACTURER.
	 */
	public static boolean isSamsungDevice()
	{
		String strManufacturer = android.os.Build.MANUFACTURER;
		if ( strManufacturer.toLowerCase().contains("samsung"))
		{
			return true;
		}
		return false;
	}

	public static boolean isSupportPreviwSize( )
	{
		return mIsSupportedPreviewSize;
	}

	public static String GetEncoderName()
	{
		return mEncoderName;
	}

	public static String GetDecoderName()
	{
		return mDecoderName;
	}

	public static void EnableEncoding( boolean enable)
	{
		mIsEncodingEnabled = enable;
	}

	public static void EnableDecoding( boolean enable)
	{
		mIsDecodingEnabled = enable;
	}
}
