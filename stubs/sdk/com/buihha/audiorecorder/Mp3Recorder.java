/*
 * Stand-in for Mp3Recorder: records the microphone with android.media.MediaRecorder into the
 * file the caller names (dir + fileName). Android has no MP3 encoder, so the file holds AAC in an
 * MPEG-4 container whatever its name; MediaPlayer plays it by its content. While recording,
 * onRecording(seconds, volume) comes on the main thread every 100 ms, volume 0..12 from the
 * loudest sample since the last call.
 */
package com.buihha.audiorecorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Mp3Recorder {
    private static final String TAG = "Mp3Recorder";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mRecorder;
    private OnRecordListener mListener;
    private long mStartTime;

    public interface OnRecordListener {
        void onStart();

        void onRecording(int time, double volume);

        void onStop();
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public boolean isRecording() {
        return mRecorder != null;
    }

    public void startRecording(String dir, String fileName) throws IOException {
        if (mRecorder != null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(folder, fileName);
        // made here so the file is there from the start; the recorder writes into it
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
        mRecorder = recorder;
        mStartTime = SystemClock.elapsedRealtime();
        if (mListener != null) {
            mListener.onStart();
        }
        mHandler.postDelayed(mTick, 100);
    }

    public void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        mHandler.removeCallbacks(mTick);
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop right after start: nothing was recorded
            Log.w(TAG, "stop failed", e);
        }
        mRecorder.release();
        mRecorder = null;
        if (mListener != null) {
            mListener.onStop();
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRecorder == null) {
                return;
            }
            int amplitude;
            try {
                amplitude = mRecorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                amplitude = 0;
            }
            if (mListener != null) {
                int seconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
                mListener.onRecording(seconds, 12.0 * amplitude / 32767);
            }
            mHandler.postDelayed(this, 100);
        }
    };
}
