package com.oblerex.conferencecloud.service;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * Selects an H.264 codec and a color format it accepts. NewApi lint is suppressed for the
 * MediaCodecInfo and MediaCodecList calls.
 */
@SuppressLint("NewApi")
public class CodecProperties {
  protected static final String TAG = "CodecDetect";

  private static final String VIDEO_MIME = "video/avc";

  private static final String SW_DECODER_NAME = "OMX.google.h264.decoder";
  private static final String SW_ENCODER_NAME = "OMX.google.h264.encoder";

  private static final String OMX_SW_CODEC_PREFIX = "OMX.google";

  private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;
  /**
   * Preference order: earlier entries win, so YUV420 planar is tried before semi-planar and before
   * the two vendor formats.
   */
  private static final int[] mSupportedColorList = {
    CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
      CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar, COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m
  };

  public final String codecName; // OpenMax component name of the codec.
  public final int colorFormat; // Color format supported by codec.

  CodecProperties(String codecName, int colorFormat) {
    this.codecName = codecName;
    this.colorFormat = colorFormat;
  }

  public boolean isGoogleSwCodec() {
    return this.codecName.startsWith(OMX_SW_CODEC_PREFIX);
  }

  /**
   * Get H264 encoder/decoder CodecProperties.
   */
  @SuppressWarnings("deprecation")
  public static CodecProperties getCodecProperties(boolean encoder, boolean googleSwCodecOnly) throws Exception {
    // Scans for the first non-OMX.google codec of the requested direction that lists video/avc. If
    // that codec has none of the listed color formats, this throws instead of trying the next
    // codec. When googleSwCodecOnly is set, or no such codec exists, this returns the Google
    // software codec with YUV420 planar.
    if (!googleSwCodecOnly) {
      for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
        // Skips decoders when an encoder is wanted, and encoders when a decoder is wanted.
        if (encoder != info.isEncoder()) {
          continue;
        }
        Log.v(TAG, info.getName());

        // Check if this is a google SW codec
        boolean isGoogleSwCodec = info.getName().startsWith(OMX_SW_CODEC_PREFIX);
        if (!isGoogleSwCodec) {
        	// not use google software codec
	        // Check if this codec support H.264 mime type.
	        for (String mimeType : info.getSupportedTypes()) {
	          if (mimeType.equalsIgnoreCase(VIDEO_MIME)) {
	            // Get capabilities for H.264 type.
	            CodecCapabilities capabilities = info.getCapabilitiesForType(VIDEO_MIME);
	
	            Log.v(TAG, "Found candidate codec " + info.getName());
	
	            // Log supported color formats.
	            for (int colorFormat : capabilities.colorFormats) {
	              Log.v(TAG, "   Color: 0x" + Integer.toHexString(colorFormat));
	            }
	
	            // Check if codec supports either YUV420 planar or NV12 color.
	            for (int supportedColorFormat : mSupportedColorList) {
	              for (int codecColorFormat : capabilities.colorFormats) {
	                if (codecColorFormat == supportedColorFormat) {
	                  CodecProperties properies = new CodecProperties(info.getName(), codecColorFormat);
	                  Log.v(TAG, "Found target codec " + properies.codecName + ". Color: 0x"
	                      + Integer.toHexString(codecColorFormat));
	                  return properies;
	                }
	              }
	            }
	            // HW codec we found does not support one of necessary color formats.
	            throw new RuntimeException("No hw codec with YUV420 or NV12 color formats");
	          }
	        }
        }
      }
    }

    // Fall back to the Google software codec.
    CodecProperties properties = null;
    int codecindex = 0;
    // codecindex is always 0, so this branch always runs and the method never returns null.
    if (codecindex == 0) {
      Log.v(TAG, "Use SW VP8 codec");
      if (encoder) {
        properties = new CodecProperties(SW_ENCODER_NAME, CodecCapabilities.COLOR_FormatYUV420Planar);
      } else {
        properties = new CodecProperties(SW_DECODER_NAME, CodecCapabilities.COLOR_FormatYUV420Planar);
      }
    }
    
    return properties;
  }
}
