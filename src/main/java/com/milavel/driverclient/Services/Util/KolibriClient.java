/*
 * Runs a framed socket protocol with the server. start() reads frames on the calling thread and
 * launches a writer thread. sendPacket queues commands, which the writer sends one at a time; it
 * waits until the reader matches a response to the PENDING packet and removes it. Server events
 * are parsed, posted to the listener on the handler's thread and confirmed at once, and frames
 * whose data starts with byte 4 are played as voice. The queue's monitor serializes the writer's
 * choice of packet against the reader's completion of it, and writePacket is synchronized because
 * both threads write.
 */
package com.milavel.driverclient.Services.Util;

import android.os.Handler;

import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.ClientEventConfirmPacket;
import com.milavel.driverclient.NewApi.ClientPacket;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Utils.StringUtil;
import com.milavel.driverclient.Utils.TimeUtil;
import com.milavel.driverclient.Utils.VoiceManager2;
import com.milavel.driverclient.json.EntityParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KolibriClient {

    /**
     * The writer and the reader share this queue; each locks it for its check-then-update steps.
     */
    private final PacketConcurrentLinkedQueue packetQueue = new PacketConcurrentLinkedQueue();
    
    private Handler uiThreadHandler;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private KolibriClientListener listener;
    
    private Runnable writeWorker;
    private Thread writeThread;
    
    
    /**
     * Nothing runs yet: the streams are opened and the writer is started only in start().
     */
    public KolibriClient(Socket socket, KolibriClientListener listener , Handler handler) {
    	uiThreadHandler = handler;
        this.socket = socket;
        this.listener = listener;
        writeWorker = new WriteThread(this);
        writeThread = new Thread(writeWorker);
    }

    public PacketConcurrentLinkedQueue getPacketQueue() {
        return packetQueue;
    }

    public void sendPacket(ClientPacket packet, StateService.PacketResultListener listener) {
    	App.log("Добавлен пакет в очередь: "+packet.toString());
        // The packet enters as WAITING; its listener later gets the matched response on the
        // handler thread.
        packetQueue.add(new PacketHandler(packet, listener));
    }
    
    public void sendNoConfirmPacket(ClientPacket packet)
    {
    	// This skips the queue, so the reader looks for no response to it and the write result is
    	// dropped; event confirmations use it.
    	writePacket(packet);
    }

    // Both the writer thread and the reader thread, which confirms events, write here.
    private synchronized boolean writePacket(ClientPacket packet) {
        // out is null until start() runs; the writer then gets false and keeps the packet WAITING
        // for a later retry.
        if (out != null) {
        	byte[] packBytes = packet.getBytes();
        	// An auth packet's bytes carry the password, so they are not logged.
        	String packString = packet.getPacketType() == ClientPacket.CLIENT_AUTH_PACKET ? "" : StringUtil.bytesToHex(packBytes);
        	App.log("Отправка пакета: "+packet.toString()+", В виде байт: "+packString );
        	
        	// лог по частям, не длиннее 500 символов
        	for ( int i = 0; i < Math.ceil( packString.length() / 500.0 ); i++ )
        	{
        		// For a 1200-character string, ceil(2.4) gives 3 chunks: 0–500, 500–1000 and
        		// 1000–1200.
        		App.log(packString.substring(i*500, Math.min(i*500+500, packString.length())));
        	}
            try {
	        	out.write(packBytes);
                out.flush();
                return true;
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Blocks the caller until the stream ends, the thread is interrupted or an exception is
     * rethrown. A frame is one ignored type byte, a 3-byte length, the data and two trailing
     * bytes.
     */
    public void start() throws Exception {
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();

        	if ( writeThread.isAlive() == false )
        		writeThread.start();
            
            EventParser parsingEvent = new EventParser();
            PacketParser parserPacket = new PacketParser();
            
            while (!Thread.interrupted()) {
                // тип пакета
                in.read();
                int dl_byte1 = in.read();
                int dl_byte2 = in.read();
                int dl_byte3 = in.read();
                // The length is 24-bit big-endian: bytes 0x00 0x01 0x2C give 300.
                final int dataLength = (dl_byte1 << 16) + (dl_byte2 << 8) + (dl_byte3);
                // A -1 from any length byte means end of stream, which ends the loop without an
                // exception.
                if (dl_byte1 == -1 || dl_byte2 == -1 || dl_byte3 == -1) {
                    break;
                }
                if (dataLength <= 0) {
                    throw new Exception("Incomplete Packet is sent from the server, closing connection.(LS)");
                }
                byte[] data = new byte[dataLength];
                int offset = 0;
                int readLength = 0;
                int dataRemainder = dataLength;
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // frame is full or the stream ends.
                while (readLength != -1 && offset < dataLength) {
                    readLength = in.read(data, offset, dataRemainder);
                    offset += readLength;
                    dataRemainder -= readLength;
                }
                // два завершающих байта пакета
                in.read();
                in.read();
                // A frame cut short by end of stream is caught here, after the trailing bytes were
                // read.
                if (offset != dataLength) {
                    throw new Exception("Incomplete Packet is sent from the server, closing connection.(LS)");
                }
                
                
                // The audio starts at offset 4, so a voice frame needs at least 4 bytes; playback
                // is posted to the handler thread.
                if ( data[0] == 4 )
				{
                	if (data.length < 4) {
                		throw new Exception("Incomplete Packet is sent from the server, closing connection.(LS)");
                	}
                	App.log("Получен голосовой пакет: "+data.length);
                	uiThreadHandler.post(new Runnable() {
		                @Override
		                public void run() {
		                	VoiceManager2.getInstance().playVoice(data, 4, data.length-4);
		                }
                	});
				}
                else
                {
                	String val = StringUtil.FromBytes(data);
                	App.log("Ответ сервера: " + val);
                	App.log("В виде байт: "+StringUtil.bytesToHex(data));
                	// Bare "ok" and "unknown" are not JSON, so they are wrapped: "ok" becomes
                	// {"ok":true}.
                	if( val.equals("ok") || val.equals("unknown") )
                	{
                		val = "{\""+val+"\":true}";
                		App.log("Нормализованный ответ: "+val);
                	}
                    ServerBean responsePacket = EntityParser.parseEntity(val, ServerBean.class);
                    if (responsePacket.isEvent()) {
                        final ServerEventBean serverEvent = parsingEvent.parseEvent(responsePacket, val);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            	listener.onEvent(serverEvent);
                            }
                        });
                        // The listener still receives close_connection, since it was posted before
                        // this throw; no confirmation is sent and the finally block stops the
                        // writer.
                        if (serverEvent.event.equals(EventParser.EVENT_CLOSE_CONNECTION)) {
                            throw new Exception("connection closed");
                        }
                        sendNoConfirmPacket(new ClientEventConfirmPacket(serverEvent.id));
                    } else {
                        // Holding the queue lock keeps the writer from sending the next packet
                        // between the lookup and the removal below.
                        synchronized (packetQueue) {
                            // The writer sends only while nothing is PENDING, so any non-event
                            // response belongs to the single PENDING packet; if none is pending,
                            // the connection ends.
                            PacketHandler packetHandler = packetQueue.getPendingPacket();
                            if (packetHandler == null) {
                                throw new Exception("Incorrect packet");
                            }
                            ClientPacket packet = packetHandler.getPacket();
                            if (packet == null) {
                                throw new Exception("Incorrect packet");
                            }
                            // PacketParser reads the raw text in the light of the request it
                            // answers.
                            responsePacket = parserPacket.parse(packet, val);
                            // Обработка событий \ ошибок если не смог подключиться к оперативке\заказам и всё такое
                            if ( responsePacket.hasError() && EventParser.EVENT_DRIVER_CANT_CONNECT.equals(responsePacket.error))
                            {
                            	ServerEventBean errorEvent = new ServerEventBean();
                            	errorEvent.event = EventParser.EVENT_DRIVER_CANT_CONNECT;
                            	// Unlike the other callbacks, this one runs directly on the reader
                            	// thread and is not posted to the handler.
                            	listener.onEvent(errorEvent);
                            }
                            
                            
                            if (packetHandler.getListener() != null) {
                            	final PacketHandler ph = packetHandler;
                            	final ServerBean spacketResponse = responsePacket;
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ph.getListener().onResult(spacketResponse);
                                    }
                                });
                            }
                            // Removing the answered packet frees the writer to send the next one.
                            packetQueue.remove(packetHandler);
                        }
                    }
                }
                try {
                	// Frames are read at most every 100 ms, and an interrupt during the pause ends
                	// the loop.
                	Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // However the loop ends, closed by the server, interrupted or failed, the writer
            // stops too.
            writeThread.interrupt();
        }
    }
    
    public enum PacketState {
        WAITING, PENDING, COMPLETE
    }

    public static class PacketConcurrentLinkedQueue extends ConcurrentLinkedQueue<PacketHandler> {
        /**
         * This synchronizes on the queue itself, the same monitor the writer and reader lock, so
         * reentrant calls from inside their blocks do not deadlock.
         */
        public PacketHandler getPendingPacket() {
           synchronized(this){
                Iterator<PacketHandler> iterator = iterator();
                while (iterator.hasNext()) {
                    PacketHandler packet = iterator.next();
                    if (packet.getState().equals(PacketState.PENDING)) {
                        return packet;
                    }
                }
                return null;
           }
        }

        public boolean hasPendingPacket() {
            return getPendingPacket() != null;
        }
    }

    public static class PacketHandler {
        private ClientPacket packet;
        private PacketState state;
        private StateService.PacketResultListener listener;
        /**
         * Unix time in seconds, set when the packet is written successfully.
         */
        private int sendTime;

        public PacketHandler(ClientPacket packet, StateService.PacketResultListener listener) {
            state = PacketState.WAITING;
            this.packet = packet;
            this.listener = listener;
        }

        public ClientPacket getPacket() {
            return packet;
        }

        public StateService.PacketResultListener getListener() {
            return listener;
        }

        public void setState(PacketState state) {
            this.state = state;
        }

        public PacketState getState() {
            return state;
        }
        
        public void setSendTime(int time) {
            this.sendTime = time;
        }

        public int getSendTime() {
            return sendTime;
        }
    }
    
    public static interface KolibriClientListener {
        void onConnect();
        void onDisconnect();
        void onEvent(ServerEventBean event);
    }
    
    /**
     * Sends queued packets in FIFO order, at most one awaiting a response at a time.
     */
    private class WriteThread implements Runnable {
    	final PacketConcurrentLinkedQueue packetQueue;
    	KolibriClient client;
    	
    	public WriteThread(KolibriClient client)
    	{
    		this.client = client;
    		this.packetQueue = client.getPacketQueue();
    	}
    	
		@Override
        public void run() {

            PacketHandler p;
            while (!Thread.interrupted()) {
            	// следующий пакет отправляется только после ответа на предыдущий
            	synchronized(packetQueue){
            		// A packet is sent only when one is queued, none is PENDING and the socket is
            		// open.
            		if ( packetQueue.size() > 0 && packetQueue.hasPendingPacket() == false && socket.isClosed() == false )
            		{
            			// The head is the next to send, because answered packets are removed and
            			// only the head ever becomes PENDING.
            			p = packetQueue.element();
            			if (writePacket(p.packet)) {
                            // The state changes only after a successful write; a failure leaves
                            // the packet WAITING for the next 50 ms cycle.
                            p.state = PacketState.PENDING;
                            p.sendTime = TimeUtil.unixTimestamp();
                        }
            		}
            	}
                
                try {
                	// Polls every 50 ms; the interrupt from start()'s finally block ends the loop
                	// here or at the while check.
                	Thread.sleep(50);
                } catch (InterruptedException e2) {
                	e2.printStackTrace();
                	break;
                }

            }
		}
		
	}
}
