package org.xiph.vorbis.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Vorbis player (a native codec over the speaker that can't be had here): it
 * plays the stream as the 16-bit mono PCM at 8000 Hz that the VorbisRecorder stand-in writes,
 * until the stream ends or stop is called.
 */
public class VorbisPlayer {
    private static final int SAMPLE_RATE = 8000;

    private final InputStream in;
    private volatile boolean playing;
    private volatile boolean stopped = true;

    public VorbisPlayer(InputStream in, Handler handler) {
        this.in = in;
    }

    public synchronized void start() {
        playing = true;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 2048);
                AudioTrack speaker = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                try {
                    speaker.play();
                    byte[] buffer = new byte[size];
                    int read;
                    while (playing && (read = in.read(buffer, 0, buffer.length)) > 0) {
                        speaker.write(buffer, 0, read);
                    }
                    speaker.stop();
                } catch (IOException | IllegalStateException ignored) {
                } finally {
                    speaker.release();
                    playing = false;
                    stopped = true;
                }
            }
        }, "VorbisPlayer").start();
    }

    public synchronized void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isStopped() {
        return stopped;
    }
}
