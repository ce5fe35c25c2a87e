/*
 * Plays the PC's sound through a streaming AudioTrack on the music stream. The track is built for
 * the sample rate, channel count and sample width given and is started at once; write queues each
 * message's bytes on it, and destroy stops and releases it.
 */
package com.cybenex.PhoneMyPC.Components;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cybenex.PhoneMyPC.Message;

/**
 * Plays the PC's sound: the raw PCM that each AudioSource_Data (103) message carries, in the
 * format announced to the PC with AudioSource_Begin (102).
 */
public class ListenLive {

	public int SampleRate;
	public int BitsPerSample;
	public int Channels;

	AudioTrack _track;

	public ListenLive(int sampleRate, boolean stereo, boolean sixteenBit) {
		SampleRate = sampleRate;
		Channels = stereo ? 2 : 1;
		BitsPerSample = sixteenBit ? 16 : 8;
		int channelConfig = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = sixteenBit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
		_track.play();
	}

	public void write(Message msg) {
		// Only the first msg.Data.size bytes are queued, so any spare bytes at the end of the
		// buffer are not played.
		_track.write(msg.Data.data, 0, msg.Data.size);
	}

	public void destroy() {
		try {
			_track.stop();
			_track.release();
		} catch (Exception ex) {}
	}
}
