/*
 * Streams voice chunks into a VorbisPlayer through static state. preparePlay stops any earlier
 * playback, builds an InputStream that reads from the head of availableStreams, and starts a
 * player on it. playVoice queues each received byte range and re-arms a 2 s timer that calls stop.
 * stop, run by that timer or posted by stopPlay, clears the queue, stops the player and closes the
 * stream so the waiting reader returns end of stream. init must run first, because preparePlay,
 * playVoice and stopPlay all use the queue or the handler.
 */
package com.milavel.driverclient.Utils;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xiph.vorbis.player.VorbisPlayer;

public class VoiceManager {
    private static InputStream voiceStream;
    private static VorbisPlayer player;

    /**
     * The handler thread adds chunks while the decoder thread reads and removes them.
     */
    private static ConcurrentLinkedQueue<InputStream> availableStreams;

    private static Handler handler;

    /**
     * A single shared instance, so removeCallbacks can cancel the pending stop.
     */
    private static Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public static void init(Handler h){
        handler = h;

        availableStreams  = new ConcurrentLinkedQueue<>();
    }

    public static void preparePlay(){
        stop();

        voiceStream = new InputStream() {
            private volatile boolean closed = false;

            @Override
            public int read() throws IOException {
                // Reads from the head chunk and drops it once drained. For example, a 3-byte chunk
                // is removed after the third read.
                InputStream available = getAvailableStream();

                if (available == null)
                    return -1;

                int result = available.read();
                if (available.available() == 0)
                    removeInputStream(available);

                return result;
            }

            @Override
            public int read(byte[] buffer, int byteOffset,
                               int byteCount) throws IOException {
                InputStream available = getAvailableStream();

                if (available == null)
                    return -1;

                // A read never spans two chunks, so it can return fewer bytes than asked: 100
                // requested with 40 left returns 40.
                int result = available.read(buffer,  byteOffset, byteCount);
                if (available.available() == 0)
                    removeInputStream(available);

                return result;
            }

            @Override
            public void close() throws IOException {
                super.close();

                // Breaks the wait loop in getAvailableStream, which then returns null, so read
                // gives -1.
                closed = true;
            }

            @Override
            public synchronized void reset() throws IOException {
                super.reset();

                closed = false;
            }

            // Removes the drained chunk itself, not whatever heads the queue after a clear.
            private void removeInputStream(InputStream stream){
                availableStreams.remove(stream);
            }

            // busy-waits until a chunk is queued or the stream is closed
            private InputStream getAvailableStream(){
                while(!closed){
                    if (availableStreams.size() > 0){
                        try {
                            // element() throws if stop clears the queue between the size check and
                            // this call. The catch lets the loop check again.
                            return availableStreams.element();
                        } catch (Exception ignored){}
                    }
                }

                return null;
            }
        };

        try {
            // new Handler() binds to the Looper of the thread that calls preparePlay.
            player = new VorbisPlayer(voiceStream, new Handler());
            player.start();
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public static void playVoice(byte[] buffer, int offset, int len){
        ByteArrayInputStream currentByteStream = new ByteArrayInputStream(buffer, offset, len);

        availableStreams.add(currentByteStream);

        // Each chunk pushes the stop back by 2 s, so playback ends 2 s after the last chunk
        // arrives.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 2000);
    }

    public static void stopPlay(){
        handler.removeCallbacks(stopRunnable);
        // Cancels the pending delayed stop and runs it once, as soon as the handler gets to it.
        handler.post(stopRunnable);
    }

    private static void stop(){
        // Cleared before the close, so the reader finds no chunk and waits until closed is set.
        availableStreams.clear();

        if (player != null) {
            player.stop();
            player = null;
        }

        if (voiceStream != null) {
            try {
                voiceStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
