/*
 * Keeps a background socket connection to the server, logs in over it and reconnects after drops
 * for as long as the driver stays authorized. connect stores the credentials and starts a thread
 * running ConnectRunnable. Each pass of that thread opens a socket, wraps it in a KolibriClient,
 * sends the auth packet from localListener.onConnect and starts the client. When the pass ends it
 * closes the socket, sleeps one second and repeats while authorized and not interrupted.
 * sendPacket and sendNoConfirmPacket forward through whichever KolibriClient is current, under
 * LOCKER. loginResultListener gets the first auth reply, or null if the first socket open fails.
 */
package com.milavel.driverclient.Services.Util;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Beans.ServerAuthBean;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.ClientAuthPacket;
import com.milavel.driverclient.NewApi.ClientPacket;
import com.milavel.driverclient.NewApi.ClientSetVoiceStatusPacket;
import com.milavel.driverclient.Services.StateService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerConnector {
    /**
     * Created with new Handler() in the constructor, so it is bound to the Looper of the
     * constructing thread, and that thread must have one. KolibriClient and the failed-login
     * callback post through it.
     */
    private Handler uiThreadHandler;
    private StateService service;
    /**
     * Replaced by the worker thread on every connection pass. It stays null until the first socket
     * connects.
     */
    private KolibriClient kolibriClient;
    private KolibriClient.KolibriClientListener listener;

    //data to auth
    private String ip;
    private int port;
    private String login;
    private String password;
    /**
     * One-shot: it is set to null after its first delivery, so auth replies on later reconnects
     * don't reach the login caller.
     */
    private StateService.PacketResultListener loginResultListener;

    private ConnectRunnable connect;
    private Thread executingThread;
    /**
     * A boxed Integer used only as the monitor for the two send methods.
     */
    private final Integer LOCKER = 1;

    public ServerConnector(StateService service,  KolibriClient.KolibriClientListener listener){
        this.service = service;
        this.listener = listener;
        uiThreadHandler = new Handler();
        connect = new ConnectRunnable();
    }

    /**
     * The fields are written before Thread.start, so the runnable sees them. Each call starts a
     * new thread on the same ConnectRunnable, and executingThread refers to the latest one.
     */
    public void connect(final String ip, final int port, final String login, final String password, final StateService.PacketResultListener listener){
        this.ip = ip;
        this.port = port;
        this.login = login;
        this.password = password;
        this.loginResultListener = listener;

        executingThread = new Thread(connect);
        executingThread.start();
    }

    /**
     * The interrupt alone may not end the loop, because one that lands in Thread.sleep is caught
     * there and clears the flag. Setting authorized to false is what stops reconnecting, so it
     * comes first: the loop that the interrupt wakes then sees it.
     */
    public void disconnect(){
        connect.setAuthorized(false);
        executingThread.interrupt();
    }

    /**
     * With no current client, the packet is dropped and listener is never called.
     */
    public void sendPacket(ClientPacket packet, StateService.PacketResultListener listener){
        synchronized (LOCKER){
            if (kolibriClient!=null)
                kolibriClient.sendPacket(packet, listener);
        }
    }

    public void sendNoConfirmPacket(ClientPacket packet){
        synchronized (LOCKER){
            if (kolibriClient!=null)
                kolibriClient.sendNoConfirmPacket(packet);
        }
    }

    public boolean isAuthorized(){
        return connect.isAuthorized();
    }

    public boolean isNetworkActive(){
        return connect.isNetworkActive();
    }

    private class ConnectRunnable implements Runnable{

        /**
         * Handles onConnect itself by sending the auth packet, and forwards disconnects and events
         * to the outer listener. The loop calls its onConnect directly, while KolibriClient is
         * given the outer listener.
         */
        private KolibriClient.KolibriClientListener localListener;

        /**
         * True from a successful socket.connect until the sleep at the end of that pass finishes.
         */
        private boolean networkActive = false;
        /**
         * Volatile because both the worker thread and the thread calling disconnect write it.
         */
        private volatile boolean authorized = false;

        public void setAuthorized(boolean val){
            authorized = val;
        }

        public boolean isAuthorized(){
            return authorized;
        }

        public boolean isNetworkActive(){ return networkActive; }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            localListener = new KolibriClient.KolibriClientListener() {
                @Override
                public void onConnect() {
                    App.log("Сокет успешно открыт");

                    // The three Build fields joined by single spaces, sent as the device
                    // signature.
                    String signature = Build.MANUFACTURER
                            + " "
                            + Build.BRAND
                            + " "
                            + Build.MODEL;
                    ClientAuthPacket packet = new ClientAuthPacket(login, password, signature, String.valueOf(App.version), App.imei);
                    kolibriClient.sendPacket(packet, new StateService.PacketResultListener() {
                        @Override
                        public void onResult(ServerBean packet) {
                            // Sent after every auth reply, including a failed or null one, through
                            // the outer sendPacket with no result listener.
                            ClientSetVoiceStatusPacket p = new ClientSetVoiceStatusPacket(service.getApp().isVoiceEnabled() ? "on" : "off");
                            sendPacket(p, null);

                            if (packet != null && !packet.hasError()) {
                                // The outer onConnect restores the state on the first successful
                                // auth only. On reconnects authorized is already true, so it is
                                // skipped.
                                if (!authorized)
                                    listener.onConnect();
                                // The cast relies on the reply to the auth packet having been
                                // parsed as a ServerAuthBean.
                                service.setDriver(((ServerAuthBean) packet).driver);
                                authorized = true;
                            }
                            if (loginResultListener != null) {
                                loginResultListener.onResult(packet);
                                loginResultListener = null;
                            }
                        }
                    });
                }

                @Override
                public void onDisconnect() {
                    listener.onDisconnect();
                }

                @Override
                public void onEvent(ServerEventBean bean) {
                    listener.onEvent(bean);
                }
            };
            do {
                App.log("Инициализация сокета, ip:" + ip + ", порт:" + String.valueOf(port));
                // The socket is closed whenever this pass ends, connected or not.
                try (Socket socket = new Socket()) {

                    // Reads time out after 30 s and the connect attempt waits up to 15 s. A linger
                    // of 0 makes close reset the connection instead of draining it.
                    socket.setSoTimeout(30000);
                    socket.setSoLinger(true, 0);
                    socket.connect(new InetSocketAddress(ip, port), 15000);

                    networkActive = true;

                    try {
                        // The outer listener is passed here, so disconnects and events from the
                        // client go straight to it.
                        kolibriClient = new KolibriClient(socket, listener, uiThreadHandler);
                        // The auth packet is queued before start() runs.
                        localListener.onConnect();
                        // The same broadcast goes out after a connect and on each failure path, so
                        // the UI can re-read isNetworkActive.
                        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("network_state_changed"));
                        kolibriClient.start();
                    } catch (Exception ex){
                        ex.printStackTrace();
                        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("network_state_changed"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("network_state_changed"));

                    // Before the first successful auth, a failed socket open ends the loop and
                    // reports null to the login caller on the handler thread. After auth, the loop
                    // keeps retrying.
                    if (!authorized) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loginResultListener != null)
                                    loginResultListener.onResult(null);
                            }
                        });

                        break;
                    }
                }

                try {
                    // Limits reconnects to one attempt per second plus the time each connect
                    // takes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset only after the pause, so isNetworkActive stays true for a second after a
                // drop.
                networkActive = false;
            } while (!Thread.interrupted() && authorized);
        }
    }
}
