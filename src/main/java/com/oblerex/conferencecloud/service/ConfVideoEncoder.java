/*
 * Encodes raw camera preview frames to H.264 with an Android MediaCodec and hands each encoded
 * frame to a ConferenceMediator. Init stores the VideoParam, and Start then picks a padded codec
 * size for the chip, tries the color formats in ColorFormatList and starts the codec.
 * offerEncoderEx converts each frame to the chosen layout, queues it and drains every output that
 * is ready. The first output is split into sps and pps, which are kept and put in front of every
 * later key frame; Stop releases the codec and clears them. Start must follow Init, and
 * offerEncoderEx does nothing until Start has succeeded.
 */
package com.oblerex.conferencecloud.service;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ConfVideoEncoder
{
	/**
	 * Inner non-static class, so an instance is built through an encoder object; the constructor
	 * always sets the mime to video/avc.
	 */
	public class VideoParam
	{
		public int m_fps;
		public int m_bit_rate;
		public int m_key_frame_interval;
		public int m_width; 
		public int m_height;
		public String m_strMime = "video/avc";
		/**
		 * Compared in offerEncoderEx against ImageFormat.NV21, YV12 and YUY2 to choose a
		 * converter.
		 */
		public int m_previewFmt; //视频输入格式

		public VideoParam(int fps, int bit_rate, int i_frame_interval, int video_width, int video_height, int previewFmt)
		{
			m_fps = fps;
			m_bit_rate = bit_rate;
			m_key_frame_interval = i_frame_interval;
			m_width = video_width;
			m_height = video_height;
			m_strMime = "video/avc";
			m_previewFmt = previewFmt;
		}
	}
	
	protected static final String TAG = "Encoder info";
	
	//视频编码格式
	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
	
	//编码器
	private MediaCodec mMediaCodec = null;
	/**
	 * Internal id (ColorFormat_NV12, NV21, I420 or YUY2) of the format Start settled on; 0 means
	 * none, and offerEncoderEx picks its converter from this value.
	 */
	private int mColorFormat = 0;
	/**
	 * The MediaCodec color constant paired with mColorFormat; the qcom path hands it to
	 * NV21Convertor, and the output-format handler falls back to it.
	 */
	private int mEncoderColorFmt = 0;
	private MediaCodec.BufferInfo mBufferInfo = null;
	
	/**
	 * Receives every encoded frame through SendEncodedVideo.
	 */
	private ConferenceMediator mConfSender = null;	

	//视频参数
	private VideoParam m_video_param;
	
	private boolean mIsInitial = false;

	// I420
	// YUV420P        :  Y - Y - Y - Y - Y - Y - Y - Y ...    U ..    V  ..   
	// YUV420I        :  Y - Y - Y - Y - Y - Y - Y - Y ...    U  V .. 
	// NV12          :  Y - Y - Y - Y - Y - Y - Y - Y ...    UV  ..

	private byte[] yuv420 = null;
	byte[] h264 = null;
	byte[] m_info = null;
	/**
	 * Set only after the codec has started; it makes offerEncoderEx a no-op before Start and after
	 * Stop.
	 */
	boolean m_bStarted = false;
	/**
	 * Set by Start when the hardware name contains "smdk" or the encoder name starts with
	 * "OMX.Exynos".
	 */
	boolean mIsSamsungDevice = false;

	public ConfVideoEncoder(ConferenceMediator sender)
	{
		mConfSender = sender;
	}
	
	public void Init(VideoParam vp)
	{
		m_video_param = vp;
	}
		
	public boolean Start()
	{
		// A second Start while running keeps the current codec and parameters.
		if(m_bStarted)
			return true;
		
		int codecWidth = m_video_param.m_width;
		int codecHeight = m_video_param.m_height;
		
		// On hardware whose lowercased name contains "qcom", the codec size is padded to tiles of
		// 128 by 32: 352x720 becomes 384x736.
		if(Build.HARDWARE.toLowerCase().contains("Qualcomm") || Build.HARDWARE.toLowerCase().contains("qcom"))
		{
			codecWidth = TILE_ALIGN(m_video_param.m_width, 128);
			codecHeight = TILE_ALIGN(m_video_param.m_height, 32);
		}
		else if(VideoConfig.GetEncoderName().startsWith("OMX.Nvidia"))
		{
			// Nvidia encoders get both sides rounded up to a multiple of 16: 1080 becomes
			// (1080+15)/16*16 = 1088.
			codecWidth = (m_video_param.m_width+15)/16*16;
			codecHeight = (m_video_param.m_height+15)/16*16;
		}
		else if(VideoConfig.GetEncoderName().startsWith("OMX.TI.DUCATI1.VIDEO.H264E"))
		{
			// Rounds the width down to a multiple of 16 (650 becomes 640) and writes it back into
			// m_video_param, so buffer sizes and the width sent with frames use it too.
			m_video_param.m_width = m_video_param.m_width & ~0xf;
			codecWidth = m_video_param.m_width;
		}

		mBufferInfo = new MediaCodec.BufferInfo(); 				
		try {
			// On IOException Start returns false with nothing started and m_bStarted still false.
			mMediaCodec = MediaCodec.createEncoderByType(m_video_param.m_strMime);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		
		mMediaFormat = MediaFormat.createVideoFormat(m_video_param.m_strMime, codecWidth, codecHeight);
		// The stride and slice-height keys tell the codec the padded layout; they are set only
		// when padding changed the size.
		if(m_video_param.m_width != codecWidth || m_video_param.m_height != codecHeight)
		{
			mMediaFormat.setInteger( "stride", codecWidth);
			mMediaFormat.setInteger( "slice-height", codecHeight);
		}
		
		mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_video_param.m_bit_rate);
		mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_video_param.m_fps);
		// Constant bit rate at m_bit_rate bits per second.
		mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		// The interval is in seconds, as the caller's VideoParam gives it.
		mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, m_video_param.m_key_frame_interval);
		
		// try each candidate color format; the matching internal id is kept
		int id = -1;
		// Entries are tried in list order, and id and mEncoderColorFmt end as the last entry whose
		// configure call returned without throwing, so later entries take precedence.
		for (int i = 0; i < ColorFormatList.length; i++) 
		{
            try 
            {
            	mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, ColorFormatList[i][1]);
            	mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                id = ColorFormatList[i][0];
                mEncoderColorFmt = ColorFormatList[i][1];
            } catch (Exception e) {
            }
        }
		
		// When no entry configured, the codec is released and Start fails.
		if (id < 0) 
		{
			mMediaCodec.release();
			return false;
		}
		else
		{
			mColorFormat = id;
			// Sized at 12 bits per pixel for 4:2:0 at the unpadded size: 640x480 gives 460800
			// bytes.
			yuv420 = new byte[m_video_param.m_width * m_video_param.m_height * 3 / 2];
			h264 = new byte[m_video_param.m_width * m_video_param.m_height * 3 / 2];
			
			mMediaCodec.start();
	        // The buffer arrays are cached here, refreshed on INFO_OUTPUT_BUFFERS_CHANGED, and
	        // indexed by the indices that offerEncoderEx dequeues.
	        mInputBuffers = mMediaCodec.getInputBuffers();
	        mOutputBuffers = mMediaCodec.getOutputBuffers();
	        
	        m_bStarted = true;
	        
	        String strManu = Build.MANUFACTURER;
	        mIsSamsungDevice = false;
	        if(Build.HARDWARE.toLowerCase().contains("smdk"))
	        	mIsSamsungDevice = true;
	        else if(VideoConfig.GetEncoderName().startsWith("OMX.Exynos"))
	        	mIsSamsungDevice = true;
		}
		
		return true;
	}
	//关闭编码器
	public void Stop()
	{
		// Repeated calls do nothing. After Stop, Start builds a new codec, whose first output gives
		// the sps and pps again.
		if(m_bStarted)
		{
			if(mMediaCodec != null)
			{
				mMediaCodec.stop();
				mMediaCodec.release();
			}
			mMediaCodec = null;
			mColorFormat = 0;
			sps = null;
			pps = null;
			m_bStarted = false;
		}
	}
	
	/**
	 * input must hold one whole frame in m_previewFmt at the configured size; any exception inside
	 * is caught and printed, and that frame is lost.
	 */
	public void offerEncoderEx(byte[] input)
	{
		try
		{
			if(!m_bStarted)
				return;

			boolean is_converted = false;
			// Off qcom hardware, a frame is converted only for the four format pairs below; any
			// other pairing queues the raw bytes unchanged.
			if(!Build.HARDWARE.toLowerCase().contains("qcom"))
			{
				if(ImageFormat.NV21 == m_video_param.m_previewFmt && mColorFormat == ColorFormat_NV12)
				{
					ColorFormatConvertor.samsungDeviceNV21Convert(input, yuv420, m_video_param.m_width, m_video_param.m_height);
					is_converted = true;
				}
				else if (ImageFormat.YV12 == m_video_param.m_previewFmt && ColorFormat_I420 == mColorFormat)
				{
					ColorFormatConvertor.yv12_to_i420( input, yuv420, m_video_param.m_width, m_video_param.m_height );	//I420
					is_converted = true;
				}
				else if (ImageFormat.YUY2 == m_video_param.m_previewFmt && ColorFormat_I420 == mColorFormat)
				{
					ColorFormatConvertor.yuv422_to_yuv420( input, yuv420, m_video_param.m_width, m_video_param.m_height );
					is_converted = true;
				}
				else if (ImageFormat.NV21 == m_video_param.m_previewFmt && ColorFormat_I420 == mColorFormat)
				{
					ColorFormatConvertor.nv21_to_i420(input, yuv420, m_video_param.m_width, m_video_param.m_height);	//I420
					is_converted = true;
				}
			}
			else
			{
				if(ImageFormat.NV21 == m_video_param.m_previewFmt)
				{
					// qcom NV21 frames use the same 128 by 32 padding as Start, and yuv420 is
					// replaced by the converter's returned array, so the queued length follows
					// that output.
					int stride = TILE_ALIGN(m_video_param.m_width, 128);
					int sliceHeight = TILE_ALIGN(m_video_param.m_height, 32);
					
					NV21Convertor cov = new NV21Convertor();
					cov.setSize(m_video_param.m_width, m_video_param.m_height);
					cov.setEncoderColorFormat(mEncoderColorFmt);
					cov.setStride(stride);
					cov.setSliceHeigth(sliceHeight);
					yuv420 = cov.convert(input);
					
					is_converted = true;
				}
			}

	        // Waits up to 10 microseconds for a free input buffer; if none is free the frame is
	        // dropped, but output is still drained below.
	        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10);
	        if (inputBufferIndex >= 0)
	        {
	            ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex];
	            // When converted, yuv420 is queued with its full length. Otherwise the raw input
	            // is queued.
	            ByteBuffer in = ByteBuffer.wrap(is_converted ? yuv420 : input);
	            inputBuffer.clear();
	            inputBuffer.put(in);
	            inputBuffer.rewind();
	            int length = is_converted ? yuv420.length : input.length;
	            // Every frame is queued with presentation time 0 and no flags.
	            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
	        }
	        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	        // The first poll does not wait and later polls wait 10 microseconds; the loop ends on
	        // INFO_TRY_AGAIN_LATER.
	        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);

	        while(outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
	            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                //Subsequent data will conform to new format.
	            	mMediaFormat = mMediaCodec.getOutputFormat();
	            	int width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
	            	int height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
	            	
	            	int outputColorFormat = mEncoderColorFmt;
	            	if(mMediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT))
	            		outputColorFormat = mMediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
	            	
	            	int stride = 0;
	            	int sliceHeight = 0;
					if(mMediaFormat.containsKey("stride"))
						stride = mMediaFormat.getInteger("stride");
					if(mMediaFormat.containsKey("slice-height"))
						sliceHeight = mMediaFormat.getInteger("slice-height");
					
					Log.d( TAG, "Frame stride and slice height: " + stride + " x " + sliceHeight );
	                stride = Math.max( m_video_param.m_width, stride );
	                sliceHeight = Math.max( m_video_param.m_height, sliceHeight );
	                
	                Log.d( TAG, "Frame stride and slice height: " + stride + " x " + sliceHeight );
	                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10);
	                
	            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                mOutputBuffers = mMediaCodec.getOutputBuffers();
	                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10);
	            } else if (outputBufferIndex >= 0) {		                
		                ByteBuffer outputBuffer = mOutputBuffers[outputBufferIndex];
		                // The encoded bytes are copied out because the codec buffer is released
		                // back at the end of this branch.
		                byte[] outData = new byte[bufferInfo.size];
		                outputBuffer.position(bufferInfo.offset);
		                outputBuffer.get(outData, 0, bufferInfo.size);
		                
	                if (sps != null && pps != null) {
	                	boolean is_key_frame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
	                	if(is_key_frame) // key frames are sent with sps and pps in front
	                	{
		                    // The buffer is sized exactly for sps, pps and frame, so after the
		                    // three puts the position equals that total and keyframebuf holds the
		                    // whole concatenation.
		                    ByteBuffer frameBuffer = ByteBuffer.allocate(outData.length + sps.length + pps.length );
		                    frameBuffer.put(sps);
		                    frameBuffer.put(pps);
		                    frameBuffer.put(outData);
		                    byte[] keyframebuf = new byte[frameBuffer.position()];
		                    frameBuffer.flip();
		                    frameBuffer.get(keyframebuf);
		                    mConfSender.SendEncodedVideo(keyframebuf, keyframebuf.length, m_video_param.m_width, m_video_param.m_height, 7, is_key_frame);//h264	                    
	                	}
	                	else
		                    mConfSender.SendEncodedVideo(outData, outData.length, m_video_param.m_width, m_video_param.m_height, 7, is_key_frame);//h264	                    
	                } else {
	                    // first output holds sps and pps, split at the second start code
	                    ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
	                    // getInt moves past the first four bytes, so the scan starts after the
	                    // first start code. If no second start code is found, the buffer underflow
	                    // is caught below, sps stays null and the buffer is still released.
	                    try {
	                        if (spsPpsBuffer.getInt() == 0x00000001) {
	                        
	                        } else {
	                        }
	                        while (spsPpsBuffer.get() != 0x00 || spsPpsBuffer.get() != 0x00|| spsPpsBuffer.get() != 0x00|| spsPpsBuffer.get() != 0x01);
	                    
	                        // Each test in the scan reads another byte only when the previous byte
	                        // matched, so the scan stops just past a 00 00 00 01 run. For a
	                        // 22-byte output holding a 14-byte sps and an 8-byte pps, it stops at
	                        // 18: sps gets bytes 0 to 13 and pps bytes 14 to 21, each with its
	                        // start code.
	                        int pss_sps_flag_size = 4;
	                        int ppsIndex = spsPpsBuffer.position();
	                        sps = new byte[ppsIndex-pss_sps_flag_size];
	                        System.arraycopy(outData, 0, sps, 0, sps.length);
	                        pps = new byte[outData.length - sps.length];
	                        System.arraycopy(outData, ppsIndex-pss_sps_flag_size, pps, 0, pps.length);
	                    } catch (BufferUnderflowException e) {
	                    }
	                }
	                // Released without rendering in both the frame and the config case, so the
	                // codec can reuse the buffer.
	                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
	                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10);
	            }
	        }//outputBufferIndex

 		} catch (Throwable t) {
 			t.printStackTrace();
 		}
	}

	/**
	 * Internal ids paired with codec constants in ColorFormatList; offerEncoderEx tests only the
	 * NV12 and I420 ids.
	 */
	private final static int ColorFormat_NV12 = 1;
	private final static int ColorFormat_NV21 = 2;
	private final static int ColorFormat_I420 = 3;
	private final static int ColorFormat_YUY2 = 4;
	
	private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;

	//列出MediaCodec支持的color format
	private final static int[][] ColorFormatList =
	{
		{ColorFormat_NV12, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar}, // NV12
		{ColorFormat_NV12, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}, // NV12
		{ColorFormat_I420, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}, // I420
		{ColorFormat_NV21, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar}, // NV21
		{ColorFormat_NV12, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar}, // NV12
		{ColorFormat_YUY2, MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr }, // YUY2
		{ColorFormat_NV12, COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m}, // NV12
	};

	/**
	 * Filled from the codec's first output, each with its leading start code; null before that and
	 * after Stop, and while null no frame is sent.
	 */
	private byte[] pps;
	private byte[] sps;
	ByteBuffer[] mInputBuffers = null;
	ByteBuffer[] mOutputBuffers = null;
	/**
	 * Holds the configured input format until the first output-format change replaces it.
	 */
	MediaFormat mMediaFormat = null;
	
	public int getColorFormat() {
		return mColorFormat;
	}
	
	/**
	 * @param num
	 * @param to
	 * @return Rounded up num to a multiple of to 
	 */
	public static int TILE_ALIGN(int num, int to) {
		// Correct only when to is a power of two, since ~(to-1) then clears the low bits:
		// TILE_ALIGN(720, 32) = 751 & ~31 = 736.
		return ( num + (to-1) ) & ~(to-1);
	}
	
    /**
     * Returns the first encoder in MediaCodecList order that lists mimeType (compared ignoring
     * case), or null when none does.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
         
        for (int i = 0; i < numCodecs; i++) {    	
        	MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
             
            if (codecInfo.isEncoder() == false) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
    
    private static class CodecInfo 
    {
        public int mMaxW;
        public int mMaxH;
        public int mFps;
        public int mBitRate;
    }
    
    /**
     * Maps the highest AVC level of the first AVC encoder to size, frame rate and bit rate limits;
     * returns null for null capabilities or a highest level of 2 or below.
     */
    private static CodecInfo getAvcSupportedFormatInfo() 
    {
        CodecInfo info = null;
        MediaCodecInfo mediaCodecInfo = selectCodec(MIME_TYPE);        
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(MIME_TYPE);
        if (capabilities == null) 
            return info;         
        info = new CodecInfo();
        // Find the highest supported level
        int highestLevel = 0;
        int maxW;
        int maxH;
        int bitRate;
        int fps;
        
        // The AVCLevel constants grow with the level, so the largest value is the highest level;
        // with no entries, highestLevel stays 0 and falls to the default case.
        for (CodecProfileLevel lvl : capabilities.profileLevels) 
        {
            if (lvl.level > highestLevel) 
            {
                highestLevel = lvl.level;
            }
        }
        
        switch (highestLevel) 
        {
            case CodecProfileLevel.AVCLevel1:
            case CodecProfileLevel.AVCLevel1b: 
            case CodecProfileLevel.AVCLevel11:
            case CodecProfileLevel.AVCLevel12:
            case CodecProfileLevel.AVCLevel13:
            case CodecProfileLevel.AVCLevel2:
            	return null;
            case CodecProfileLevel.AVCLevel21:
                maxW = 352;
                maxH = 576;
                bitRate = 4000000;
                fps = 25;
                break;
            case CodecProfileLevel.AVCLevel22:
                maxW = 720;
                maxH = 480;
                bitRate = 4000000;
                fps = 15;
                break;
            case CodecProfileLevel.AVCLevel3:
                maxW = 720;
                maxH = 480;
                bitRate = 10000000;
                fps = 30;
                break;
            case CodecProfileLevel.AVCLevel31:
                maxW = 1280;
                maxH = 720;
                bitRate = 14000000;
                fps = 30;
                break;
            case CodecProfileLevel.AVCLevel32:
            	maxW = 1280;
                maxH = 720;
                bitRate = 20000000;
                fps = 60;
                break;
            // Levels above 3.2, and the empty case, get 1920x1080 at 30 fps and 20 Mbit/s.
            default:
                maxW = 1920;
                maxH = 1080;
                bitRate = 20000000;
                fps = 30;
                break;
                
        }
        
        info.mMaxW = maxW;
        info.mMaxH = maxH;
        info.mFps = fps;
        info.mBitRate = bitRate;
        Log.i(TAG, "AVC Level 0x" + Integer.toHexString(highestLevel) + " bit rate " + bitRate + " fps " + info.mFps 
                + " w " + maxW + " h " + maxH);
 
        return info;
    }

}
