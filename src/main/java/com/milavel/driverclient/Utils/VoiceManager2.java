/*
 * Plays streamed voice chunks through a VorbisPlayer, held in a lazily created singleton whose
 * state lives on the instance. preparePlay stops any previous session, creates an InputStreamList
 * and starts a player that reads from it. playVoice appends each byte range to that list and
 * re-arms a 2 s stop timer on the handler passed to init. When the timer fires, or when stopPlay
 * posts it at once, stop waits while the player runs and chunks remain, then stops the player and
 * closes the list. InputStreamList serves chunks in arrival order and returns end of stream once
 * closed or after three empty 2 s waits.
 */
package com.milavel.driverclient.Utils;

import android.os.Handler;

import com.milavel.driverclient.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xiph.vorbis.player.VorbisPlayer;

public class VoiceManager2 {
    private Handler mHandler;
    private InputStreamList mInputStream;
    private VorbisPlayer mPlayer;

    private static VoiceManager2 mInstance;

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private VoiceManager2() {

    }

    public static VoiceManager2 getInstance() {
        if (mInstance == null) {
            mInstance = new VoiceManager2();
        }

        return mInstance;
    }

    /**
     * Without init, playVoice and stopPlay skip the timer and nothing schedules a stop.
     */
    public void init(Handler h){
        mHandler = h;
    }

    public void preparePlay() {
        stop();

        try {
            mInputStream = new InputStreamList();
            mPlayer = new VorbisPlayer(mInputStream, new Handler());
            mPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playVoice(byte[] buffer, int offset, int len) {
        // Chunks that arrive before preparePlay, or after stop has nulled the list, are dropped.
        if (mInputStream != null) {
            ByteArrayInputStream currentByteStream = new ByteArrayInputStream(buffer, offset, len);
            mInputStream.addInputStream(currentByteStream);
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mStopRunnable);
            mHandler.postDelayed(mStopRunnable, 2000);
        }
    }

    public void stopPlay() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStopRunnable);
            mHandler.post(mStopRunnable);
        }
    }

    private void stop() {
        // Runs on the thread that calls it, which for the timer is the handler thread. That thread
        // spins until the player reports stopped or the queue empties.
        if (mInputStream != null) {
            // wait until the queued chunks are played
            while (!mPlayer.isStopped() && (mInputStream.getAvailableStreams().size() > 0)) {

            }
        }

        App.log("Stop player: ");
        // The player is stopped and released only while it is still playing. Otherwise mPlayer
        // keeps its reference until preparePlay replaces it.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer = null;
        }

        if (mInputStream != null) {
            try {
                // close clears the queue and sets closed, so a waiting reader gets null and read
                // returns -1.
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The handler thread adds chunks while the decoder thread reads and removes them, so the queue
     * is a concurrent one and closed is volatile.
     */
    private static class InputStreamList extends InputStream {
        private volatile boolean closed = false;
        /**
         * Empty-queue waits left before end of stream. It is reset to 3 whenever a chunk is found,
         * which allows about 6 s of silence between chunks.
         */
        private int count = 3;

        private ConcurrentLinkedQueue<InputStream> mAvailableStreams;

        public InputStreamList() {
            mAvailableStreams = new ConcurrentLinkedQueue<InputStream>();
        }

        @Override
        public int read() throws IOException {
            InputStream available = getAvailableStream();

            if (available == null)
                return -1;

            // A chunk is removed once drained, so the next read moves on to the following chunk.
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

            // Never spans two chunks, so it may return fewer bytes than byteCount.
            int result = available.read(buffer, byteOffset, byteCount);
            if (available.available() == 0)
                removeInputStream(available);

            return result;
        }

        @Override
        public void close() throws IOException {
            // The queue is emptied before closed is set, so no leftover chunk is served after
            // close.
            clear();

            super.close();

            closed = true;
        }

        @Override
        public synchronized void reset() throws IOException {
            super.reset();

            closed = false;
        }

        public boolean isClosed() {
            return closed;
        }

        public void addInputStream(InputStream inputStream) {
            mAvailableStreams.add(inputStream);
        }

        public void clear() {
            mAvailableStreams.clear();
        }

        // Removes the drained chunk itself, not whatever heads the queue after a clear.
        private void removeInputStream(InputStream stream) {
            mAvailableStreams.remove(stream);
        }

        // waits up to three 2-second periods for the next chunk
        private InputStream getAvailableStream() {
            while (!closed) {
                // peek returns null rather than throwing when the queue empties concurrently.
                InputStream next = mAvailableStreams.peek();
                if (next != null)  {
                        count = 3;

                        return next;
                } else if (count <= 0) {
                    break;
                } else {
                    try {
                        // Trace with an empty queue: count goes 3, 2, 1, 0 across three sleeps,
                        // then the loop breaks and returns null. An interrupted sleep is printed
                        // and does not use up a retry.
                        Thread.sleep(2000);
                        count--;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return null;

        }

        /**
         * Returns the live queue, not a copy, so stop can watch its size.
         */
        public ConcurrentLinkedQueue<InputStream> getAvailableStreams() {
            return mAvailableStreams;
        }
    }
}
