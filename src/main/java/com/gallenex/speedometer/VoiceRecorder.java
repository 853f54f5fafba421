package com.gallenex.speedometer;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records from the microphone into a file of the app's folder on external storage, and plays the
 * last recording back. AudioRecorderActivity.recordingQuality chooses the encoding: "high" is AAC
 * at 44.1 kHz and 128 kbit/s, "low" AMR at 8 kHz and 12.2 kbit/s.
 */
public class VoiceRecorder {
	MediaRecorder mediaRecorder = null;
	MediaPlayer mediaPlayer = null;
	boolean recording = false;
	String outputPath = "";

	/** An empty name lets the recorder name the file from the time. */
	public void setFileName(String fileName) {
		if (fileName.equals("")) {
			fileName = "Recording-" + System.currentTimeMillis();
		}
		File dir = AudioRecorderActivity.currentInstance.getExternalFilesDir("recordings");
		dir.mkdirs();
		outputPath = new File(dir, fileName + (isHighQuality() ? ".m4a" : ".3gp")).getAbsolutePath();
	}

	public String getOutputPath() {
		return outputPath;
	}

	boolean isHighQuality() {
		return AudioRecorderActivity.recordingQuality.equals("high");
	}

	public void startRecording() {
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if (isHighQuality()) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioSamplingRate(44100);
			mediaRecorder.setAudioEncodingBitRate(128000);
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioEncodingBitRate(12200);
		}
		mediaRecorder.setOutputFile(outputPath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			recording = true;
		} catch (Exception ex) {
			Log.e("VoiceRecorder: ", "startRecording() failed", ex);
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void stopRecording() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException ex) {
				Log.e("VoiceRecorder: ", "stopRecording() failed", ex);
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		recording = false;
	}

	/** Stops and deletes the unfinished file. */
	public void cancelRecording() {
		stopRecording();
		new File(outputPath).delete();
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/** Plays the last recording from its start. */
	public void startPlayback() {
		releaseMediaPlayer();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(outputPath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Log.e("VoiceRecorder: ", "startPlayback() failed", ex);
			releaseMediaPlayer();
		}
	}

	public void stopPlayback() {
		if (isPlaying()) {
			mediaPlayer.stop();
		}
		releaseMediaPlayer();
	}

	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
