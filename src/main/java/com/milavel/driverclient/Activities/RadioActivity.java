/*
 * Push-to-talk voice screen. Holding the button asks the server, through the state service, to
 * open a voice channel. Once the server agrees, microphone audio is encoded by VorbisRecorder into
 * a pipe, and a background thread drains the pipe and sends the bytes as sound packets. Releasing
 * the button stops the encoder, whose status messages then send the finish packet and interrupt
 * the reader. The local broadcasts "voice_start" and "voice_stop" block the button while another
 * driver speaks, and a 15-second timer lifts the block. Every change to the inner Recorder's
 * enabled, working or recording flag redraws the hint and button through updateUI.
 */
package com.milavel.driverclient.Activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milavel.driverclient.Activities.UtilActivities.BasicActivity;
import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.ClientSetVoiceFinishPacket;
import com.milavel.driverclient.NewApi.ClientSetVoiceStartPacket;
import com.milavel.driverclient.NewApi.ClientSoundPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.xiph.vorbis.recorder.VorbisRecorder;

public class RadioActivity extends BasicActivity {

    private Button mRecordButton = null;
    private TextView hint;
    /**
     * Set to true in onServiceConnect when the connection mode is not "full". While it is true,
     * touches are ignored and updateUI keeps the button disabled.
     */
    private Boolean speakDisabled = false;
    /**
     * Starts true and becomes false only when onCreate finds the record permission missing on API
     * 23 or later. A granted result for request code 2 sets it back to true.
     */
    private Boolean permission = true;
    private Handler handler;

    /**
     * Driver id from the latest voice_start broadcast. It is 0 before any broadcast arrives or
     * when the extra is absent, and updateUI names this speaker while the recorder is disabled.
     */
    private int currentDriverId;

    /**
     * Lets updateUI choose the pressed, loading or busy visuals while the finger is down, and the
     * idle visuals otherwise.
     */
    private boolean mButtonIsDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio);

        // Created on the UI thread and used to post and cancel the delayed resetState.
        handler = new Handler();

        // Must exist before the touch listener, broadcast receivers and lifecycle callbacks, which
        // all call it.
        r = new Recorder();

        mRecordButton = (Button) findViewById(R.id.record);
        mRecordButton.setText("");
        hint = (TextView) findViewById(R.id.hint);

        // The runtime check applies only from API 23. Request code 2 is matched in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permission = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
        }

        mRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if(!speakDisabled) {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        mButtonIsDown = true;
                        r.start();

                    } else if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                        // Any action other than down or move, such as up or cancel, counts as a
                        // release.
                        mButtonIsDown = false;
                        r.stop();
                    }
                }
                // Returns true even when speaking is disabled, so the touch stream is consumed
                // here and is not passed on.
                return true;
            }
        });

        if(speakDisabled) {
            mRecordButton.setEnabled(false);
            mRecordButton.setBackgroundResource(R.drawable.ic_microphone_disabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array means the request was cancelled, so permission keeps its
                // false value.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission = true;
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onServiceConnect() {
        // A null app state closes the screen. Any mode other than "full", including a null mode,
        // blocks speaking; "private" has its own hint text.
        if (getAppState() != null) {
            if(getAppState().connectionMode == null || !getAppState().connectionMode.equals("full")) {
                speakDisabled = true;

                if (getAppState().connectionMode != null && getAppState().connectionMode.equals("private"))
                    hint.setText("Вы сняты со смены, рация не доступна");
                else
                    hint.setText("Вы сняты с терминала, рация не доступна");
            }
            else
            {
                if(permission)
                    hint.setText("Нажмите, чтобы говорить");
                else
                    hint.setText("Необходимы разрешения на использование микрофона");
            }
        } else {
            finish();
        }
    }

    private Recorder r;
    /**
     * Fallback that stops any recording and re-enables the recorder when no voice_stop from the
     * other driver arrives within 15 seconds.
     */
    private Runnable resetState = new Runnable() {
        @Override
        public void run() {
            r.reset();
        }
    };
    private BroadcastReceiver mVoiceStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int driverId = intent.getIntExtra("driver_id",0);
            currentDriverId = driverId;
            // Another driver started talking, so local talk is blocked. Removing the pending reset
            // before posting it again makes the 15 seconds count from the latest start. A start
            // carrying our own id re-enables the recorder.
            if(driverId != getStateService().getAppState().driverId) {
                r.disable();
                handler.removeCallbacks(resetState);
                handler.postDelayed(resetState,15000);
            }
            else {
                r.enable();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the encoder and interrupts the reading thread so it does not outlive the screen.
        if (r != null) {
            r.stop();
            r.stopReadData();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 3 is the id that onOptionsItemSelected checks. The icon shows the app-wide voice
        // flag.
        MenuItem radioItem = menu.add(Menu.FIRST, 3, 3, "");
        if (app.isVoiceEnabled())
            radioItem.setIcon(R.drawable.ic_action_micro_enabled);
        else
            radioItem.setIcon(R.drawable.ic_action_micro_disabled);
        MenuItemCompat.setShowAsAction(radioItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            app.setVoiceEnabled(!app.isVoiceEnabled());
            // Rebuilds the menu so onCreateOptionsMenu draws the icon for the new state.
            supportInvalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private BroadcastReceiver mVoiceStopped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int driverId = intent.getIntExtra("driver_id",0);
            // Only a stop from another driver lifts the block, and the pending fallback reset is
            // no longer needed.
            if(driverId != getStateService().getAppState().driverId) {
                r.enable();
                handler.removeCallbacks(resetState);
            }
        }
    };

    @Override
    protected void onPause() {
        // Receivers are unregistered here, so broadcasts sent while the screen is paused are not
        // seen.
        r.stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoiceStarted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoiceStopped);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any leftover recording and enables the recorder. Otherwise a voice_stop missed
        // while paused would leave it disabled.
        r.reset();
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoiceStarted, new IntentFilter("voice_start"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mVoiceStopped, new IntentFilter("voice_stop"));
    }

    private class Recorder {


        private VorbisRecorder recorder;
        /**
         * Starts false, so the button stays disabled until onResume calls reset.
         */
        private boolean enabled = false;
        /**
         * True from a press until stopRecorder, which also covers the time spent waiting for the
         * server's reply.
         */
        private boolean working = false;

        private Thread recordingThread;

        /**
         * Volatile because the reading thread checks it in its loop while the UI side writes it.
         */
        private volatile boolean recording = false;

        public Recorder() {
        }

        public void start() {

            // Repeated presses during a session do nothing.
            if (isWorking()) {
                //Recorder working now
                return;
            }

            // A disabled recorder clears working, and updateUI then shows the disabled state.
            if(!isEnabled()) {
                stopWithError();
                return;
            }

            setWorking(true);

            // An encoder still running from an earlier session prevents a second one from
            // starting.
            if(isRecording() || recorder != null && recorder.isRecording()) {
                App.log("Recorder already recording");
                return;
            }

            // The reply arrives asynchronously. A release in the meantime clears working, which
            // the callback checks.
            getStateService().sendPacket(new ClientSetVoiceStartPacket(), new StateService.PacketResultListener() {
                @Override
                public void onResult(ServerBean bean) {

                    if(!isWorking()) //Stopped while waiting for the server
                        return;

                    // On an error reply working is cleared; if the button is still held, updateUI
                    // then shows the busy-channel state.
                    if(bean.hasError()) {
                        stopWithError();
                        return;
                    }

                    // Must be set before the reader starts, because its loop continues only while
                    // recording is true.
                    setRecording(true);

                    try {
                        // Status 2 clears recording and tells the server the voice session has
                        // ended. Status 0 or -2 interrupts the reading thread.
                        Handler recordProcessHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Status codes sent by VorbisRecorder
                                switch (msg.what) {
                                    case 2: {
                                        App.log("Stop encoding. Send voice finish");
                                        setRecording(false);
                                        getStateService().sendPacket(new ClientSetVoiceFinishPacket(), new StateService.PacketResultListener() {
                                            @Override
                                            public void onResult(ServerBean bean) {
                                                updateUI();
                                            }
                                        });
                                    }
                                    break;
                                    case 0:
                                    case -2:
                                        App.log("Stop recordingThread");
                                        stopReadData();
                                        break;
                                }
                            }
                        };

                        // The encoder writes into outputStream, and the reader thread below drains
                        // the connected input end.
                        final PipedInputStream inputStream = new PipedInputStream();
                        PipedOutputStream outputStream = new PipedOutputStream(inputStream);
                        recorder = new VorbisRecorder(outputStream, recordProcessHandler);

                        recorder.start(8000, 1, 1);

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                                ByteArrayBuffer b = new ByteArrayBuffer(4096);
                                byte[] buf = new byte[2048];
                                int read;
                                try {
                                    // The loop ends when recording is cleared or read returns -1
                                    // at the end of the stream.
                                    do {
                                        read = inputStream.read(buf, 0, buf.length);
                                        if (read > 0) {
                                            b.append(buf, 0, read);
                                        }
                                        // Bytes are sent once more than 128 have gathered. For
                                        // example, reads of 100 and then 50 bytes go out as a
                                        // single 150-byte packet, while a full 2048-byte read is
                                        // sent at once.
                                        if (read == 0 || b.length() > 128) {
                                            App.log("Send packet to server: " + b.length());
                                            getStateService().sendPacketNoConfirm(new ClientSoundPacket(b.buffer(), 0, b.length()));
                                            b.clear();
                                        }
                                    } while (recording && read > 0);

                                } catch (IOException e) {
                                    // An interrupt from stopReadData while the thread is blocked
                                    // in read surfaces here as an IOException.
                                    e.printStackTrace();
                                } finally {
                                    // Flushes the tail that stayed under the 128-byte threshold so
                                    // it is not lost.
                                    if ((b.length() > 0)) {
                                        App.log("Send packet to server finally: " + b.length());
                                        getStateService().sendPacketNoConfirm(new ClientSoundPacket(b.buffer(), 0, b.length()));
                                        b.clear();
                                    }
                                }
                            }
                        };

                        // The thread name includes the name of the thread that created it.
                        recordingThread = new Thread(runnable, "AudioRecorder Thread:" + Thread.currentThread().getName());
                        recordingThread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failure to set up the pipe is handled the same way as a refusal from
                        // the server.
                        stopWithError();
                    }
                }
            });
        }

        private void setWorking(Boolean val) {
            working = val;
            updateUI();
        }

        private boolean isWorking() {
            return working;
        }

        private void setRecording(boolean val) {
            recording = val;
            updateUI();
        }

        private boolean isRecording() { return recording; }

        public boolean isEnabled() {
            return enabled;
        }

        public void stop() {
            stopRecorder();
        }

        /**
         * Disabling also stops a running encoder.
         */
        public void disable() {
            enabled = false;
            stopRecorder();
        }

        public void enable() {
            enabled = true;
            updateUI();
        }

        /**
         * Stops any session and enables the recorder.
         */
        public void reset() {
            stopRecorder();
            enable();
        }

        public void stopWithError() {
            stopRecorder();
        }

        /**
         * Only a running encoder is stopped and dropped. Working is cleared in every case, which
         * also makes a start still waiting for the server reply return early.
         */
        private void stopRecorder() {
            if(recorder != null && recorder.isRecording()) {
                recorder.stop();
                recorder = null;
            }
            setWorking(false);
        }

        /**
         * Interrupting the thread wakes it from a blocking read, and clearing the field lets a
         * later session start a new thread.
         */
        private void stopReadData() {
            if (recordingThread != null) {
                recordingThread.interrupt();
                recordingThread = null;
            }
        }

        private void updateUI() {


            // While disabled or blocked by the connection mode, the button is always disabled. The
            // hint names the speaker when another driver's broadcast disabled the recorder,
            // otherwise it explains the blocked mode, and in any other case it is left unchanged.
            if (!this.enabled || speakDisabled) {

                if(currentDriverId != 0 && currentDriverId != getAppState().driverId && !enabled) {
                    hint.setText("Говорит " + currentDriverId + " позывной");
                }
                else {
                    if(speakDisabled) {
                        if (getAppState().connectionMode != null && getAppState().connectionMode.equals("private"))
                            hint.setText("Вы сняты со смены, рация не доступна");
                        else
                            hint.setText("Вы сняты с терминала, рация не доступна");
                    }
                }

                mRecordButton.setEnabled(false);
                mRecordButton.setBackgroundResource(R.drawable.ic_microphone_disabled);

                return;
            }

            mRecordButton.setEnabled(true);

            //Button enabled

            if(mButtonIsDown) {
                // With the button held: recording means speaking, working without recording means
                // waiting for the server, and neither means the start was refused or failed.
                if (recording) {
                    hint.setText("Говорите");
                    mRecordButton.setBackgroundResource(R.drawable.ic_microphone_pressed);
                } else if (working) {
                    hint.setText("Установка соединения...");
                    mRecordButton.setBackgroundResource(R.drawable.ic_microphone_loading);
                } else {
                    hint.setText("Канал занят");
                    mRecordButton.setBackgroundResource(R.drawable.ic_microphone_error);
                }
            }
            else {
                // When released, the hint depends on the microphone permission, and without it the
                // button stays disabled.
                if (permission) {
                    hint.setText("Нажмите, чтобы говорить");
                    mRecordButton.setBackgroundResource(R.drawable.ic_microphone_default);
                } else {
                    hint.setText("Необходимы разрешения на использование микрофона");
                    mRecordButton.setBackgroundResource(R.drawable.ic_microphone_disabled);
                    mRecordButton.setEnabled(false);
                }
            }
        }
    }
}
