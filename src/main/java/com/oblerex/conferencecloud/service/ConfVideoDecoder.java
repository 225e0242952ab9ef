/*
 * Decodes an H.264 ("video/avc") stream frame by frame with Android's MediaCodec and passes each
 * raw YUV output frame to ConferenceMediator.CommitHardwareDecodeResult. offerDecoder is the entry
 * point. It first lets checkVideoSize and checkConsistency clear mIsCodecInitialized when the
 * frame size or user id changes. While that flag is false, only a key frame is accepted:
 * StripHeader splits its SPS and PPS into mSPS and mPPS, initialize configures the codec with them
 * as csd-0, and decode queues the rest. decode feeds one input buffer, then drains whatever output
 * is ready, updating the shared format, stride and slice-height fields on format changes. Any
 * failure clears the flag, so decoding resumes at the next key frame.
 */
package com.oblerex.conferencecloud.service;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One instance holds one codec and the state of one stream; the user id and size passed on each
 * call decide whether that codec is kept or reconfigured.
 */
public class ConfVideoDecoder {

    public static final int NORMAL_VIDEO = 0;

    public static final int SCREEN_SHARE_VIDEO =1;

    public static final int APP_SHARE_VIDEO = 2;
    public static final int SECOND_VIDEO = 3;

    private final String CODEC_MIME_TYPE = "video/avc";

    private static final String TAG = "conference test";

    /**
     * Read once when the class loads; decode lowercases it and tests for "qcom" to choose its
     * output path.
     */
    private static final String HARDWARE_NAME = Build.HARDWARE;

    private MediaCodec  mCodec = null;
    /**
     * Indexed by the buffer indices MediaCodec returns; both arrays are filled in initiateDecoder,
     * and the output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] mDecoderInputBuffers = null;
    private ByteBuffer[] mDecoderOutputBuffers = null;
    private MediaCodec.BufferInfo mBufferInfo = null;
    private MediaFormat mMediaFormat = null;
    private ByteBuffer mResultBuffer = null;
    private boolean mIsCodecInitialized = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Start as the configured width and height and are replaced by the output format's "stride"
     * and "slice-height" keys when it has them.
     */
    private int mFrameStride = 0;
    private int mSliceHeight = 0;
    private int mFrameColorFmt =0;
    /**
     * Uptime of the last offer or finished decode; 0 means no frame has been offered yet.
     */
    private long mOfferVideoTime = 0;




    /**
     * Each holds one parameter set including its start-code prefix; StripHeader fills them only
     * while they are null.
     */
    private byte[] mSPS=null,mPPS=null;
    private int mUserId = -1;

    private int mLastOutBufIndex = -1;


    public ConfVideoDecoder(){
        return;
    } // ConfVideoDecoder



    /**
     * Returns false when no codec is ready and the frame is not a key frame, when the header
     * cannot be split, when setup fails, or when decode fails. Key frames are stripped of SPS/PPS
     * before decoding; other frames are queued unchanged.
     */
    public boolean offerDecoder(byte[] in, int w, int h, boolean is_key_frame, int color_space, int user_id, int videoType, ConferenceMediator cm) {
        long timeInterval = 0;
        boolean isOK = true;

        // The first call only records the time, so an interval exists only from the second call
        // on.
        if(mOfferVideoTime == 0)
        {
            mOfferVideoTime = SystemClock.uptimeMillis();
        }
        else
        {
            timeInterval =SystemClock.uptimeMillis() - mOfferVideoTime;

            mOfferVideoTime = SystemClock.uptimeMillis();
        }

        // These run before IsInitialized is checked, so a change takes effect on this same frame:
        // going from 640x480 to 1280x720 clears the flag, and a non-key frame then returns false
        // until a key frame arrives.
        checkVideoSize(w, h);
        checkConsistency(user_id, videoType);


        if (!IsInitialized()) {
            if(!is_key_frame)
            {
                return false;
            }



            byte[] strippedFrame = null;

            // Cleared so StripHeader stores this key frame's parameter sets instead of keeping the
            // previous stream's.
            mSPS = mPPS = null;
            strippedFrame = StripHeader(in);
            if(strippedFrame == null){
                return false;
            }

            // A non-null strippedFrame implies both sets were stored, since both were just nulled;
            // the codec config is SPS followed by PPS, each with its own start code.
            ByteBuffer configData = ByteBuffer.allocate(mSPS.length + mPPS.length);
            configData.put(mSPS);
            configData.put(mPPS);
            configData.flip();

            byte config[] = new byte[configData.limit()];
            configData.get(config);

            if(!initialize(CODEC_MIME_TYPE, w, h, config ))
            {
                return false;
            }

            isOK = decode(strippedFrame, color_space, user_id, videoType, cm);

        } else {
            // mSPS and mPPS are not cleared here, so the stored sets stay as they are and only the
            // trimmed frame is fed.
            if(is_key_frame)
            {
                byte[] strippedFrame = null;
                strippedFrame = StripHeader(in);
                if(strippedFrame == null){
                    // Clearing the flag sends the next call down the setup path, which waits for a
                    // key frame.
                    mIsCodecInitialized = false;
                    return false;
                }

                if(decode(strippedFrame, color_space, user_id, videoType, cm) == false)
                {
                    mIsCodecInitialized = false;
                    isOK = false;
                }

            }
            else
            {
                if(decode(in, color_space, user_id, videoType, cm) == false)
                {
                    mIsCodecInitialized = false;
                    isOK = false;
                }
            }

        }

        return isOK;
    } // offerDecoder


    /**
     * Queues the whole of in as one input buffer with presentation time 0 and no flags, then
     * drains output without blocking. It returns true only when the drain ends with
     * INFO_TRY_AGAIN_LATER. A zero-size output, an end-of-stream flag or another negative status
     * ends it with false.
     */
    protected  boolean decode(byte[] in, int color_space, int user_id, int vType, ConferenceMediator cm){
        long startDecodeTime = 3;
        long timeInterval = 0;
        MediaCodec.BufferInfo info = null;
        boolean retVal = false;
        startDecodeTime = SystemClock.uptimeMillis();


        boolean outputDone;

        info = new MediaCodec.BufferInfo();
        outputDone = false;
        int decIndex;
        int decoderStatus;

        // waits up to 10 ms for the codec to hand back an input buffer
        decIndex = mCodec.dequeueInputBuffer(10000);
        // If no input buffer frees up in time, the frame is dropped and false makes offerDecoder
        // clear the initialized flag.
        if (decIndex >= 0) {
            // clear resets the position so put writes from offset 0. A frame larger than the
            // buffer's capacity makes put throw BufferOverflowException, which this method does
            // not catch.
            mDecoderInputBuffers[decIndex].clear();

            mDecoderInputBuffers[decIndex].put(in);
            mCodec.queueInputBuffer(decIndex, 0, in.length, 0, 0);
        }else{
            return false;
        }
        try {
            while(!outputDone) {
                // A zero timeout returns at once, so only output that is ready now is collected;
                // output for this frame may come out in a later call.
                decoderStatus = mCodec.dequeueOutputBuffer(info, 0);

                if(decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER){
                    outputDone = true;
                    retVal = true;
                    continue;
                }
                else if(decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The indices returned from now on refer to the new buffer set, so the cached
                    // array must be replaced first.
                    mDecoderOutputBuffers = mCodec.getOutputBuffers();
                }
                else if(decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    // The stride and slice height read here describe the padded layout the
                    // conversion path needs. Without the vendor keys, the frame width and height
                    // are used.
                    mMediaFormat = mCodec.getOutputFormat();
                    int colorFormat = mMediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    Log.d(TAG, "Found target decoder . Color: 0x" + Integer.toHexString( colorFormat ) );
                    mFrameColorFmt = colorFormat;
                    int frameWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int frameHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    if( mMediaFormat.containsKey( "stride" ) ) {
                        mFrameStride =mMediaFormat.getInteger( "stride" );
                    }
                    else {
                        mFrameStride =frameWidth;
                    }

                    if ( mMediaFormat.containsKey( "slice-height" ) ) {
                        mSliceHeight = mMediaFormat.getInteger( "slice-height" );
                    }
                    else {
                        mSliceHeight = frameHeight;
                    }
                }else if(decoderStatus < 0){
                    Log.w(TAG, "unexpected result from deocder.dequeueOutputBuffer: " +decoderStatus);
                    outputDone = true;
                    continue;
                }else {

                    mLastOutBufIndex = decoderStatus;

                    ByteBuffer data = mDecoderOutputBuffers[decoderStatus];

                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { }

                    // Bounding the buffer to offset..offset+size makes get copy exactly the
                    // decoded frame's bytes.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);

                    byte[] video_byte = new byte[info.size];

                    data.get(video_byte);

                    if(info.size == 0)
                    {
                        outputDone = true;
                        retVal =false;
                    }
                    else
                    {
                        // Comes from the last output format, or from the configured format if the
                        // codec has not yet reported a change.
                        int r_w = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int r_h = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                        // On this hardware the frame is committed with stride and slice height as
                        // its dimensions. Output that is not already planar goes through
                        // ColorFormatConvertor.NV12ToYUV420 first.
                        if(HARDWARE_NAME.toLowerCase().contains("qcom")){
                            //Qualcomm part

                            if (mFrameColorFmt != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                video_byte = ColorFormatConvertor.NV12ToYUV420(r_w, r_h, mFrameStride,
                                        mSliceHeight, video_byte);
                            }

                            color_space = 7;//YUV420

                            cm.CommitHardwareDecodeResult(video_byte, info.size, mFrameStride, mSliceHeight, color_space,user_id, vType);
                        }
                        else{
                            // The requested size is kept unless the buffer fits the decoder's size
                            // instead. Example: 1280x720 is requested, so 1382400 bytes are
                            // expected. If the decoder reports 1280x736 and info.size is 1413120
                            // (1280*736*3/2), width and height become 1280x736. If the size
                            // matches neither, the requested size stays.
                            int width = mVideoWidth;
                            int height = mVideoHeight;
                            if ( r_w != width || r_h != height ) {
                                int expected_yuv_size = width * height * 3/2;
                                int actual_yuv_size   = r_w * r_h * 3/2;

                                // the output buffer matches the decoder's reported size, so use that
                                if (info.size != expected_yuv_size)
                                {
                                    if (actual_yuv_size == info.size)
                                    {
                                        width = r_w;
                                        height = r_h;
                                    }
                                }
                            }

                            // Maps the codec color format to the mediator's color-space codes:
                            // semi-planar gives 10, the listed packed and vendor semi-planar
                            // formats give 9, and anything else gives 7.
                            int colorFormat = mMediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            switch (colorFormat) {
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // NV12
                                    color_space = 10;

                                    break;
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
                                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                                case 2141391875:
                                case 2141391876:
                                    color_space = 9;

                                    break;
                                default:
                                    color_space = 7;//YUV420
                                    break;
                            }

                            // Semi-planar output is committed with code 9 instead of 10 when
                            // VideoConfig reports the device check or the decoder name has the
                            // prefix tested below.
                            if(color_space == 10)
                            {
                                if(VideoConfig.isSamsungDevice()){
                                    cm.CommitHardwareDecodeResult(video_byte, info.size, width, height, 9,user_id, vType);
                                }
                                else{

                                    if(VideoConfig.GetDecoderName().startsWith("OMX.Nvidia")){

                                        cm.CommitHardwareDecodeResult(video_byte, info.size, width, height, 9,user_id, vType);
                                    }
                                    else {
                                        cm.CommitHardwareDecodeResult(video_byte, info.size, width, height, 10,user_id, vType);
                                    }

                                }
                            }
                            else if(color_space == 9)
                            {

                                cm.CommitHardwareDecodeResult(video_byte, info.size, width, height, color_space,user_id, vType);
                            }
                            else
                            {
                                cm.CommitHardwareDecodeResult(video_byte, info.size, width, height, color_space,user_id, vType);
                            }
                        }

                        // Logs this frame's time and restarts the offer clock from the end of
                        // decoding.
                        timeInterval = SystemClock.uptimeMillis() - startDecodeTime;
                        Log.w(TAG,"<-----Decode videos time duration -->  "+timeInterval);


                        mOfferVideoTime =SystemClock.uptimeMillis();
                    }

                    // The end-of-stream flag ends draining with false even when this buffer's
                    // frame was already committed.
                    if ( ( info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) {
                        Log.w( TAG, "output EOS" );
                        outputDone = true;
                        retVal =false;
                    }

                    // Released without rendering, since no surface was configured. The buffer must
                    // go back to the codec, which otherwise runs out of output buffers.
                    mCodec.releaseOutputBuffer(decoderStatus, false);
                }

            }
        }  catch (IllegalStateException e) {
            Log.e(TAG, "dequeueOutputBuffer failed", e);
            // a codec in its error state takes no flush or stop: the next key frame creates a new one
            mCodec.release();
            // A null mCodec makes the next initialize create a fresh decoder instead of flushing
            // this one.
            mCodec = null;
            mIsCodecInitialized = false;
            return false;
        }
        // Both branches restart the offer clock; only the log text differs.
        if(retVal) {
            timeInterval = SystemClock.uptimeMillis() - startDecodeTime;
            Log.w(TAG,"Decode videos time duration -->"+timeInterval);

            mOfferVideoTime =SystemClock.uptimeMillis();
        }
        else
        {
            timeInterval = SystemClock.uptimeMillis() - startDecodeTime;
            Log.w(TAG,"Skip decode videos time duration --> "+timeInterval);

            mOfferVideoTime =SystemClock.uptimeMillis();
        }

        return retVal;
    }

    /**
     * The first call records the size and clears the flag. Later calls clear it only when width or
     * height differs, so an unchanged size keeps the current codec.
     */
    protected void checkVideoSize(int w, int h) {
        if (mVideoWidth == 0 && mVideoHeight == 0) {
            mVideoWidth = w;
            mVideoHeight = h;
            mIsCodecInitialized = false;
        } else if (mVideoWidth != w || mVideoHeight != h) {
            mIsCodecInitialized = false;
            mVideoWidth = w;
            mVideoHeight = h;
        }
    } // checkVideoSize


    /**
     * While no codec is ready, the id is just recorded. Once one is, a different id, or a stored
     * id of -1, clears the flag so the next key frame reconfigures it.
     */
    protected void checkConsistency(int user_id, int video_type) {
        if (!IsInitialized()) {
            mUserId = user_id;
        } else {
            if (mUserId == -1) {
                mIsCodecInitialized = false;
                mUserId = user_id;
            } else if (mUserId != user_id) {
                mIsCodecInitialized = false;
                mUserId = user_id;
            }
        }

    }




    public byte[] getData(){
        return null;
    }

    boolean IsInitialized()
    {
        return mIsCodecInitialized;
    }

    /**
     * An existing codec is flushed and stopped, then reconfigured in place. Otherwise one is
     * created; if createDecoderByType throws IOException, mCodec stays null and false is returned.
     * The flag is set only after configure and start have run.
     */
    boolean initialize(String mime, int w, int h, byte[]sps_pps)
    {
        if(mCodec != null)
        {
            mCodec.flush();
            mCodec.stop();
            if(!initiateDecoder(mime, w, h, sps_pps))
            {
                return false;
            }

        }
        else
        {
            try{
                mCodec = MediaCodec.createDecoderByType(mime);
            }catch(IOException e){
                e.printStackTrace();
            }

            if(mCodec == null)
            {
                return false;
            }
            else
            {
                if(!initiateDecoder(mime, w, h, sps_pps))
                {
                    return false;
                }
            }
        }
        mIsCodecInitialized =true;
        return true;
    }


    /**
     * Returns false only when createVideoFormat yields null; exceptions from configure or start
     * propagate to the caller. If CodecProperties throws, the error is printed and the format goes
     * on without a color-format key.
     */
    public boolean initiateDecoder(String mime, int width, int height, byte[] sps_pps) {
        boolean ret = false;
        mMediaFormat = null;
        mMediaFormat = MediaFormat.createVideoFormat(mime,width, height);

        if(mMediaFormat !=null)
        {
            try {
                CodecProperties props = CodecProperties.getCodecProperties(false,false);
                mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, props.colorFormat);
                mFrameColorFmt = props.colorFormat;
                mFrameStride = width;
                mSliceHeight = height;
            } catch (Exception e) {
                e.printStackTrace();
            }


            // csd-0 carries the SPS and PPS with their start codes. KEY_MAX_INPUT_SIZE sets the
            // byte count the codec must allow per input buffer.
            mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps_pps));
            mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2073600);

            // No surface is given, so decoded frames come out in the ByteBuffers that decode
            // copies from.
            mCodec.configure(mMediaFormat, null, null, 0);

            mCodec.start();
            mDecoderInputBuffers = mCodec.getInputBuffers();
            mDecoderOutputBuffers = mCodec.getOutputBuffers();

            ret = true;
        }
        return ret;
    }

    /**
     * Tries getNextNALUnit twice first: the first unit with its prefix becomes SPS, the second
     * becomes PPS, and the bytes from the end of the PPS onward are returned. If that fails, it
     * falls back to a manual scan below.
     */
    protected byte[] StripHeader(byte[] currentData) {
        if(currentData == null) return null;
        ByteBuffer nextNALUnit = ByteBuffer.allocate(currentData.length);
        ByteBuffer nalPrefix = ByteBuffer.allocate(currentData.length);
        ByteBuffer remainingBytes = ByteBuffer.allocate(currentData.length);

        // the first NAL unit is taken as SPS, the second one as PPS
        if(getNextNALUnit(currentData, remainingBytes, nextNALUnit, nalPrefix, false) ){
            if(mSPS == null)
            {
                mSPS = new byte[nalPrefix.limit()+nextNALUnit.limit()];
                System.arraycopy(nalPrefix.array(), 0, mSPS, 0,nalPrefix.limit());
                System.arraycopy(nextNALUnit.array(), 0, mSPS, nalPrefix.limit(),nextNALUnit.limit());
            }
            // The second call writes into the same buffers, so they are cleared and the remainder
            // cloned first. The clone has the input's full length, with zeros past the limit.
            nextNALUnit.clear();
            nalPrefix.clear();
            byte[] remainingCopy = remainingBytes.array().clone();
            remainingBytes.clear();
            if(getNextNALUnit(remainingCopy, remainingBytes, nextNALUnit, nalPrefix, false)){
                if(mPPS == null)
                {
                    mPPS = new byte[nalPrefix.limit()+nextNALUnit.limit()];
                    System.arraycopy(nalPrefix.array(), 0, mPPS, 0,nalPrefix.limit());
                    System.arraycopy(nextNALUnit.array(), 0, mPPS, nalPrefix.limit(),nextNALUnit.limit());
                }
                return  remainingBytes.array();
            }
        }


        // Fallback: SPS is everything before the next 00 00 00 01, and PPS is the 8 bytes from
        // that start code. Example: 4-byte code, 10 SPS bytes, then a code. The scan stops at 18,
        // so sps_len is 14, mPPS holds bytes 14 to 21, and the frame returned starts at byte 22.
        ByteBuffer buffer = ByteBuffer.wrap(currentData);

        int pos = 0;

        //pos through all 0s
        while(pos < currentData.length && currentData[pos] == 0)
            pos++;

        //It is possible all the data is just 0
        if( pos == currentData.length )
            return null;


        //Not 0x000000 0x00 and 0x000001 sequence for frame
        if(  pos < 2 || currentData[pos] != 1)
            return null;

        buffer.position(pos+1);

        //now look for next 0x00000001 start code
        boolean startCodeFound = false;
        // Each failed test consumes the bytes read up to the first mismatch, and an attempt needs
        // four remaining bytes.
        while (buffer.remaining() >= 4) {
            if (buffer.get() == 0 && buffer.get() == 0 && buffer.get() == 0 && buffer.get() == 1) {
                startCodeFound = true;
                break;
            }
        }

        int pss_sps_flag_size = 4;
        // The position just past the found start code.
        int ppsIndex = buffer.position();

        //loop was running toward end
        if(!startCodeFound || ppsIndex >= currentData.length)
            return null;

        //the PPS copy below needs 8 bytes starting at the start code
        if(ppsIndex + pss_sps_flag_size > currentData.length)
            return null;

        int sps_len = ppsIndex - pss_sps_flag_size;

        if(mSPS == null)
        {
            mSPS = new byte[sps_len];
            System.arraycopy(currentData, 0, mSPS, 0,sps_len);
        }
        if(mPPS == null){
            mPPS = new byte[8];
            System.arraycopy(currentData, ppsIndex - pss_sps_flag_size, mPPS, 0,8);
        }

        int param_len = sps_len + 8;
        byte[] trimmed_frame = new byte[currentData.length - param_len];
        System.arraycopy(currentData, param_len, trimmed_frame, 0,trimmed_frame.length);

        return trimmed_frame;

    }

    /**
     * Finds the first NAL unit after a start code of at least two zeros and a 1. It writes the
     * bytes from the unit's end onward, the unit body, and the prefix before it, each flipped for
     * reading. Example: 00 00 00 01 67 AA BB 00 00 00 01 68: the unit starts at 4, and the 1 at 10
     * has two zeros before it. The end at 8 backs up over one more zero to 7, giving body 67 AA
     * BB, prefix 00 00 00 01, and a remainder from 7.
     */
    public boolean getNextNALUnit( byte[]   currentBits,
                                   ByteBuffer outRemainingBytes,
                                   ByteBuffer outNALUnitBytes,
                                   ByteBuffer outNALPrefix,
                                   boolean     startCodeFollows ){

        boolean ret = false;
        int len = currentBits.length;

        int start = 0;

        if(len == 0) return false;

        //pos through all 0s
        while (start < len && currentBits [start] == 0)
            start++;

        //It is possible all the data is just 0
        if( start == len )
            return ret;


        //Not 0x000000 0x00 and 0x000001 sequence for frame
        if(  start < 2 || currentBits [start] != 1)
            return ret;


        start += 1;

        int NALStartPos = start;

        //look for the next 0x000001 start code
        while(true)
        {
            // Only a byte equal to 1 is tested as the end of a start code; other bytes are
            // skipped.
            if(start < len && currentBits [start] != 1)
            {
                start += 1;
                continue;
            }
            if(start == len)
            {
                // With startCodeFollows false, a unit that has no later start code is not
                // returned.
                if(startCodeFollows == false)
                    return ret;
                start = len + 2;
                break;
            }
            if(currentBits [start-1] == 0 && currentBits [start-2] == 0 )
                break;
            start += 1;
        }

        int	NALEndPos  = start -2;

        //also consider the idx of 0x00 for zero_byte
        while(NALEndPos > NALStartPos && NALEndPos - 1 < len && currentBits [NALEndPos-1] == 0 )
            NALEndPos -= 1;

        int size = NALEndPos - NALStartPos;

        // Output is written only when at least two bytes follow the next start code's 1.
        if(start+2 < len)
        {
            int remainLen = len - NALEndPos;
            outRemainingBytes.put(currentBits, NALEndPos, remainLen);
            outRemainingBytes.flip();

            outNALUnitBytes.put(currentBits, NALStartPos, size);
            outNALUnitBytes.flip();

            outNALPrefix.put(currentBits, 0, NALStartPos);
            outNALPrefix.flip();

            ret = true;
        }

        return ret;
    }


    /**
     * Stops and releases the codec, then clears the flag and format, so the next offerDecoder
     * waits for a key frame and initialize creates a new decoder.
     */
    public void releaseCodec() {
        if(mCodec != null)
        {
            mCodec.stop();
            mCodec.release();
        }
        mCodec= null;
        mIsCodecInitialized = false;
        mMediaFormat = null;
        mLastOutBufIndex = -1;
    }



}
