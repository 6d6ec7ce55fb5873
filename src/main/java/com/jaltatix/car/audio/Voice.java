/*
 * Records microphone audio as 8 kHz mono 16-bit PCM, compresses it frame by frame with Vocoder,
 * and plays it back. RecordThread reads into RawBuffer, and HandleRawData moves each whole frame
 * into CodeBuffer. PlayThread decodes CodeBuffer from its start into an AudioTrack. Both threads
 * and the public methods share CodeBuffer, CodeDataLength and the RawFrame and CodeFrame scratch
 * arrays. The volatile flags start and stop the loops.
 */
package com.jaltatix.car.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.jaltatix.PocService;
import com.jaltatix.R;
import com.jaltatix.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Voice {
	private Vocoder vocoder;
	private static final int frequency = 8000;
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private PocService service;
	private AudioTrack audioTrack;
	private volatile boolean audioRecording = false;
	private volatile boolean audioPlaying = false;
	private volatile boolean continuePlay = true;
	private byte[] RawBuffer;
	private byte[] CodeBuffer;
	private byte[] RawFrame;
	private byte[] CodeFrame;
	private int RawLength;
	private int CodeDataLength;
	/**
	 * 320 bytes of 16-bit mono audio is 160 samples, which is 20 ms at 8000 Hz. Each frame encodes
	 * to 10 bytes.
	 */
	private static final int KFrameRawSize = 320;
	private static final int KFrameCodeSize = 10;
	/**
	 * RawBuffer holds ten raw frames (3200 bytes). CodeBuffer holds 1000 coded frames (10000
	 * bytes), so a recording is capped at 20 s.
	 */
	private static final int KRawBufferSize = KFrameRawSize * 10;
	private static final int KCodeBufferSize = KFrameCodeSize * 1000;

	public Voice(PocService service) {
		this.vocoder = new Vocoder();
		this.RawBuffer = new byte[KRawBufferSize];
		this.CodeBuffer = new byte[KCodeBufferSize];
		this.RawFrame = new byte[KFrameRawSize];
		this.CodeFrame = new byte[KFrameCodeSize];
		this.service = service;
	}

	/**
	 * Returns a copy of only the valid coded bytes, so later recording does not change the
	 * returned array.
	 */
	public byte[] GetRecordData() {
		return Arrays.copyOfRange(CodeBuffer, 0, CodeDataLength);
	}

	public int GetRecordLength() {
		return CodeDataLength;
	}

	public void setCodeDataLength(int length) {
		CodeDataLength = length;
	}

	private boolean autoPlay = true;

	/**
	 * Encodes whole raw frames while CodeBuffer has room for another coded frame. For example,
	 * with RawLength 700 two frames are encoded, 20 coded bytes are appended and 60 raw bytes are
	 * left. Once CodeBuffer is full, raw data stays in RawBuffer and is no longer encoded.
	 */
	public void HandleRawData() {
		int dataLength = 0;
		while (KCodeBufferSize - CodeDataLength >= KFrameCodeSize && (RawLength - dataLength) >= KFrameRawSize) {
			System.arraycopy(RawBuffer, dataLength, RawFrame, 0, KFrameRawSize);
			dataLength += KFrameRawSize;
			vocoder.Encode(RawFrame, CodeFrame);
			System.arraycopy(CodeFrame, 0, CodeBuffer, CodeDataLength, KFrameCodeSize);
			CodeDataLength += KFrameCodeSize;
		}
		// The unconsumed tail moves to the front so the next read appends after it.
		RawLength -= dataLength;
		if (RawLength > 0)
			System.arraycopy(RawBuffer, dataLength, RawBuffer, 0, RawLength);
	}

	/**
	 * Ignored while a recording is running.
	 */
	public void StartRecord(boolean autoPlay) {
		if (audioRecording)
			return;
		this.autoPlay = autoPlay;
		audioRecording = true;
		service.playVoice(0);
		RecordThread recordThread = new RecordThread();
		recordThread.setPriority(Thread.MAX_PRIORITY);
		recordThread.start();
	}

	public void StopRecord() {
		audioRecording = false;
		service.playVoice(0);
	}

	/**
	 * A second call during playback acts as a stop.
	 */
	public void StartPlay() {
		if (!audioPlaying) {
			audioPlaying = true;
			continuePlay = true;
			PlayThread playThread = new PlayThread();
			playThread.setPriority(Thread.MAX_PRIORITY);
			playThread.start();
		} else {// 正在播放时再次调用则停止播放
			StopPlay();
		}
	}

	public void StopPlay() {
		continuePlay = false;
	}

	/**
	 * Loads coded data from elsewhere for playback, cut to 10000 bytes. The data is not aligned to
	 * frames.
	 */
	public void saveData(byte[] buffer) {
		if (buffer != null) {
			int length = buffer.length > KCodeBufferSize ? KCodeBufferSize : buffer.length;
			System.arraycopy(buffer, 0, CodeBuffer, 0, length);
			CodeDataLength = length;
		}
	}

	/**
	 * Encodes only whole frames. For example, a length of 1000 gives 3 frames and 30 written
	 * bytes, and the last 40 raw bytes are dropped.
	 */
	public void EncodeRecordData(byte[] rawBuffer, int length, ByteArrayOutputStream outputStream) {
		int frame = length / KFrameRawSize;
		for (int i = 0; i < frame; i++) {
			System.arraycopy(rawBuffer, i * KFrameRawSize, RawFrame, 0, KFrameRawSize);
			vocoder.Encode(RawFrame, CodeFrame);
			try {
				outputStream.write(CodeFrame);
			} catch (IOException e) {
				Log.e("write", e.getMessage());
			}
		}
	}

	public class PlayThread extends Thread {
		public void run() {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, KFrameRawSize, AudioTrack.MODE_STREAM);
			int state = audioTrack.getState();
			if (state == AudioTrack.STATE_INITIALIZED) {
				if (state != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
				int dataLength = 0;
				while (continuePlay) {
					// Stops when less than one coded frame remains, so a partial trailing frame
					// from saveData is never decoded.
					if (CodeDataLength - dataLength < KFrameCodeSize) {
						break;
					}
					System.arraycopy(CodeBuffer, dataLength, CodeFrame, 0, KFrameCodeSize);
					dataLength += KFrameCodeSize;
					vocoder.Decode(CodeFrame, RawFrame);
					audioTrack.write(RawFrame, 0, KFrameRawSize);
				}
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
				service.playVoice(0);
			}
			// Reset even when the track fails to initialize, so StartPlay can start again.
			audioPlaying = false;
		}
	}

	public class RecordThread extends Thread {
		public void run() {
			try {
				// Each recording discards whatever coded data was held before.
				CodeDataLength = 0;
				RawLength = 0;
				int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
				// A floor of 1600 bytes is 800 samples, or 100 ms of audio.
				if (bufferSize < 1600)
					bufferSize = 1600;
				AudioRecord audioRecord = new AudioRecord(AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord.startRecording();
					while (audioRecording) {
						// Reads only into the free tail of RawBuffer after any leftover bytes.
						int readSize = audioRecord.read(RawBuffer, RawLength, KRawBufferSize - RawLength);
						if (readSize > 0) {
							RawLength += readSize;
							HandleRawData();
						}
					}
					audioRecord.stop();
					audioRecord.release();
					// More than 200 coded bytes means over 20 frames, about 0.4 s. Shorter
					// recordings are not played back automatically.
					if (CodeDataLength > 200 && autoPlay) {
						StartPlay();
					}
				} else {
					service.ShowToast(service.getString(R.string.recordInitFailed));
				}
			} catch (Exception e) {
				AppLog.Log("sendException", e.getMessage());
			}
		}
	}
}
