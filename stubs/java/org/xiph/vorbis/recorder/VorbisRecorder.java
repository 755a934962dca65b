package org.xiph.vorbis.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Vorbis recorder (a native codec over the microphone that can't be had here): it
 * records the microphone and writes the 16-bit PCM samples to the stream unencoded, so that
 * VorbisPlayer, its counterpart, plays them back. When recording ends the stream is closed and
 * the handler gets STOPPED; when the microphone cannot start it gets ERROR.
 */
public class VorbisRecorder {
    public static final int STOPPED = 2;
    public static final int ERROR = -2;

    private final OutputStream out;
    private final Handler handler;
    private volatile boolean recording;

    public VorbisRecorder(OutputStream out, Handler handler) {
        this.out = out;
        this.handler = handler;
    }

    public synchronized void start(final int sampleRate, final int channels, float quality) {
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 2048);
                AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                int status = STOPPED;
                try {
                    microphone.startRecording();
                    byte[] buffer = new byte[size];
                    while (recording) {
                        int read = microphone.read(buffer, 0, buffer.length);
                        if (read < 0) break;
                        out.write(buffer, 0, read);
                    }
                    microphone.stop();
                } catch (IOException | IllegalStateException e) {
                    status = ERROR;
                } finally {
                    microphone.release();
                    recording = false;
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    handler.sendEmptyMessage(status);
                }
            }
        }, "VorbisRecorder").start();
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void stop() {
        recording = false;
    }
}
