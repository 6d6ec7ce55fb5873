/*
 * Binds the native "vocoder" library's frame encode, decode and frame-size functions, loaded when
 * the class initializes.
 */
package com.jaltatix.car.audio;

public class Vocoder {
	public native int FrameRawSize();

	public native int FrameCodeSize();

	public native int Encode(byte[] pRawData, byte[] OUT_pCodeData);

	public native int Decode(byte[] pCodeData, byte[] OUT_pRawData);

	static {
		System.loadLibrary("vocoder");
	}
}
