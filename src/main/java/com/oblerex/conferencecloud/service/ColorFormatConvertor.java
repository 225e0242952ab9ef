/*
 * Static helpers that rearrange raw YUV 4:2:0 frames between planar layouts (a Y plane, then two
 * chroma planes) and semi-planar ones (a Y plane, then interleaved chroma byte pairs), plus one
 * packed 4:2:2 to planar 4:2:0 downsample. Each method keeps the Y bytes unchanged and treats each
 * chroma plane as width*height/4 bytes, one sample per 2x2 pixel block. Caller-supplied output
 * arrays must hold at least width*height*3/2 bytes, or an ArrayIndexOutOfBoundsException is
 * thrown; NV12ToYUV420 and YUV420ToNV allocate their own output.
 */
package com.oblerex.conferencecloud.service;

public class ColorFormatConvertor {
	/**
	 * Each output pair takes its even byte from the third input plane and its odd byte from the
	 * second; for 4x2 pixels, input[10] and input[11] go to output[8] and output[10], while
	 * input[8] and input[9] go to output[9] and output[11].
	 */
	public static byte[] YV12toYUV420PackedSemiPlanar(
			final byte[] input,
			byte[] output,
			final int width,
			final int height) {

		int frameSize = width * height;
		int qFrameSize = frameSize / 4;
		

		System.arraycopy(input, 0, output, 0, frameSize); // Y

		for (int i = 0; i < qFrameSize; i++) {
			output[frameSize + i * 2] = input[frameSize + i + qFrameSize]; // Cb (U)
			output[frameSize + i * 2 + 1] = input[frameSize + i]; // Cr (V)
		}
		return output;
	}

	/**
	 * Swaps the two bytes of each chroma pair; both bytes are read into locals before either is
	 * written, so input and output may be the same array.
	 */
	public static byte[] NV21toYUV420SemiPlanar(
			final byte[] input,
			byte[] output,
			final int width,
			final int height) {

		int frameSize = width * height;
		int qFrameSize = frameSize / 4;
		
		System.arraycopy(input, 0, output, 0, frameSize); // Y

		for (int i = 0; i < qFrameSize; i++) {			
			byte v = input[frameSize + i * 2]; // Cr (V)
			byte u = input[frameSize + i * 2 + 1]; // Cb (U)
			output[frameSize + i * 2] = u;
			output[frameSize + i * 2 + 1] = v;			

		}

		return output;
	}
	
	
	/**
	 * Each pair's odd byte goes to the U plane and its even byte to the V plane; for 4x4, U fills
	 * 16..19 and V fills 20..23. Returns -1 only if either array is null, otherwise 0.
	 */
	public static int nv21_to_i420(byte[] data, byte[] dst,int width, int height){
		
		if(dst==null || data==null)
			return -1;
		
		int ysize=width*height;
		int usize=ysize/4;
		
		int u_offset=0;
		int v_offset=0;
		
		int uv_offset=0;
		
		u_offset +=ysize;//YYYYYYYY U~
		v_offset +=ysize+usize;//YYYYYYYY UU~~ V~~
		uv_offset+=ysize;//YYYYYYYY VUVU~~~
		
		System.arraycopy(data, 0, dst, 0, ysize);
		
		for(int i=0; i<usize; i++) {
			dst[i+u_offset] = data[i*2+uv_offset+1];
			dst[i+v_offset] = data[i*2+uv_offset];
		}
		
		return 0;
	}
	
	/**
	 * Swaps the order of the two chroma planes with block copies; input and output must be
	 * different arrays, or the second copy reads bytes the first already overwrote.
	 */
	public static int yv12_to_i420(byte[] input, byte[] output, int width, int height) {
		int YSize = width * height;
		int UVSize = YSize / 4;

		System.arraycopy(input, 0, output, 0, YSize); // Y
		System.arraycopy(input, YSize + UVSize, output, YSize, UVSize); //U
		System.arraycopy(input, YSize, output, YSize + UVSize, UVSize); //V
		return 0;
	}

	// Returns the index of the last byte written, or 0 if no chroma was written.
	public static int samsungDeviceNV21Convert(byte[] input, byte[] output, int width, int height) {
		int YSize = width * height;
		int UVSize = YSize / 4;
		int uv_offset=0;
		int u_offset=0;

		u_offset +=YSize;//YYYYYYYY U~
		uv_offset+=YSize; //Y (Y size)
		
		System.arraycopy(input, 0, output, 0, YSize); // Y
		int len = 0;
		// Works like NV21toYUV420SemiPlanar but writes without locals, so the arrays must differ;
		// for 4x4 the last pass writes index 16+6+1 = 23, which is returned.
		for (int i = 0; i < UVSize; i++) {
			output[u_offset + i*2]= input[uv_offset + i*2 + 1]; //U
			output[u_offset + i*2 + 1]= input[uv_offset + i*2]; //V
			len = u_offset + i*2 + 1;
		}
		return len;
	}

	/**
	 * Reads packed Y U Y V input, two bytes per pixel, two rows (i and j = i+1) at a time, and
	 * averages the U and V of both rows into one byte each per 2x2 block. Height must be even,
	 * since row j is read for every i.
	 */
	public static void yuv422_to_yuv420(byte[] pBufRead, byte[] pBufWrite, int width, int height){
		int UOffset = (width * height);
		int VOffset = (width * height * 5 / 4);

		int i = 0, j = 0, k = 0; // Read pointer
		int m = 0, n = 0; // Write pointer
		int Uindex = UOffset, Vindex = VOffset;

		byte Y_data1 = 0, Y_data2 = 0, Y_data3 = 0, Y_data4 = 0;
		byte U_data1 = 0, U_data2 = 0;
		byte V_data1 = 0, V_data2 = 0;

		for (i = 0, j = 1; i < height; i += 2, j += 2) {
			// m and n walk rows i and j of the output Y plane, writing two bytes per four input
			// bytes.
			m = width * i;
			n = width * j;
			for (k = 0; k < (width * 2)/* two bytes per pixel in YUV422 */; k += 4) {
				Y_data1 = pBufRead[i * width * 2 + k];      // y
				U_data1 = pBufRead[i * width * 2 + k + 1];  // u
				Y_data2 = pBufRead[i * width * 2 + k + 2];  // y
				V_data1 = pBufRead[i * width * 2 + k + 3];  // v

				Y_data3 = pBufRead[j * width * 2 + k];      // y
				U_data2 = pBufRead[j * width * 2 + k + 1];  // u
				Y_data4 = pBufRead[j * width * 2 + k + 2];  // y
				V_data2 = pBufRead[j * width * 2 + k + 3];  // v

				//write Y (size:w*h)
				pBufWrite[m++] = Y_data1;
				pBufWrite[m++] = Y_data2;
				pBufWrite[n++] = Y_data3;
				pBufWrite[n++] = Y_data4;
				//write U/V (size:w*h/4)
				pBufWrite[Uindex++] = (byte) (((U_data1 & 0xFF) + (U_data2 & 0xFF)) / 2);
				pBufWrite[Vindex++] = (byte) (((V_data1 & 0xFF) + (V_data2 & 0xFF)) / 2);
			}
		}
	}
	
	/**
	 * Like nv21_to_i420 with the pair order reversed: the even byte goes to U and the odd byte to
	 * V. It has no null check and returns 0.
	 */
	public static int nv12_to_i420(byte[] data, byte[] dst,int width, int height){
		
		int ysize=width*height;
		int usize=ysize/4;
		
		int u_offset=0;
		int v_offset=0;
		
		int uv_offset=0;
		
		u_offset +=ysize;//YYYYYYYY U~
		v_offset +=ysize+usize;//YYYYYYYY UU~~ V~~
		uv_offset+=ysize;//YYYYYYYY UVUV~~~
		
		//copy Y
		System.arraycopy(data, 0, dst, 0, ysize);
		
		for(int i=0; i<usize; i++) {
			dst[i+u_offset] = data[i*2+uv_offset];
			dst[i+v_offset] = data[i*2+uv_offset+1];
		}
		
		return 0;
	}


	/**
	 * Reads padded frames in which rows are frameStride bytes apart and chroma starts at row
	 * sliceHeight; it keeps only width bytes per row, so width 4 with stride 8 copies bytes 0..3,
	 * 8..11 and so on.
	 */
	public static byte[] NV12ToYUV420(int width, int height, int frameStride, int sliceHeight,
		byte[] frameNV12Arr) {
		byte[] i420 = new byte[width * height * 3 / 2];
		for (int i = 0; i < height; i++) {
		  System.arraycopy(frameNV12Arr, i * frameStride, i420, i * width, width);
		}
		int uPos = width * height;
		int vPos = uPos + uPos / 4;
		int pos = 0;
		for (int i = 0; i < height / 2; i++) {
		  pos = frameStride * (sliceHeight + i);
		  for (int j = 0; j < width / 2; j++) {
		    i420[uPos++] = frameNV12Arr[pos++];
		    i420[vPos++] = frameNV12Arr[pos++];
		  }
		}
		return i420;
	}

	/**
	 * The two passes fill the even chroma slots from the odd input bytes and then the odd slots
	 * from the even ones, so nv21 and nv12 must differ; if either array is null, nothing is
	 * written.
	 */
	public static void NV21ToNV12(byte [] nv21 , byte[] nv12, int width, int height){
		if(nv21 == null || nv12 == null) return;
		int framesize = width * height;
		System.arraycopy(nv21,0,nv12,0,framesize);
		for(int i = 0; i <framesize; i++){
		  nv12[i] = nv21[i];
		}
		for (int j = 0; j < framesize/2; j+=2) {
		  nv12 [framesize+j] = nv21[j+framesize+1];
		}
		for (int j = 0; j < framesize/2; j+=2) {
		  nv12 [j + framesize+1] = nv21[j+framesize];
		}
	}

	/**
	 * Converts I420 to semi-planar: vuOrder true gives VU order (NV21), false gives UV order (NV12).
	 * The output has yuv.length bytes, and any bytes past width*height*3/2 stay zero.
	 */
	public static byte[] YUV420ToNV(int width, int height, byte[] yuv, boolean vuOrder) {
		byte[] nv = new byte[yuv.length];
		System.arraycopy(yuv, 0, nv, 0, width * height);
		int u_offset = width * height;
		// For 4x4: Y takes 16 bytes, U is read from 16..19, V from 20..23, and the pairs are
		// written to 16..23.
		int v_offset = width * height + (width * height) / 4;
		int nv_offset = width * height;
		if (vuOrder) {
		  for (int i = 0; i < ((width * height) / 4); i++) {
		    // V first (NV21)
		    nv[nv_offset++] = yuv[v_offset++];
		    nv[nv_offset++] = yuv[u_offset++];
		  }
		} else {
		  for (int i = 0; i < ((width * height) / 4); i++) {
		    nv[nv_offset++] = yuv[u_offset++];
		    nv[nv_offset++] = yuv[v_offset++];
		  }
		}
		return nv;
	}

}
