/*
 * Runs a non-blocking TCP listener whose single background thread accepts clients, reads from them
 * and reports connects, data and disconnects to a handler. startServer opens and binds the
 * channel, registers it for accepts on a new selector and starts ServerThread; that thread's loop,
 * governed by mIsRunning, is where clients are added, read and removed. mClientList is shared
 * between that thread and callers of closeAllClient and getClientCount, and every access to it is
 * inside a synchronized block on the list. stopServer follows a successful startServer: it
 * half-closes clients, waits for them to go, clears mIsRunning, joins the thread and then closes
 * the channel.
 */
package com.caltalin.vurexlib;

import android.os.StrictMode;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TcpServer {

    /**
     * All three callbacks run on the server thread. onReceived gets a buffer whose position is 0
     * and whose limit is still its full capacity, so only the first size bytes hold data.
     */
    public interface ReceiveEventHandler {
        void onReceived(SocketChannel client, ByteBuffer buf, int size);
        void onClientConnected(SocketChannel client);
        void onClientDisconnected(SocketChannel client);
    }

    /**
     * Each read allocates a fresh buffer of this size (1,048,576 bytes), so one read hands at most
     * that many bytes to onReceived; anything further is read on a later select pass.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Non-null only while a server started here is running; startServer, stopServer and
     * closeAllClient use it as the started flag.
     */
    protected ServerSocketChannel mChannel;
    protected ServerThread mThread;

    public TcpServer() {

    }

    public boolean isOpened() {
        if( mChannel == null ) {
            return false;
        }

        return mChannel.isOpen();
    }

    /**
     * permitAll lifts StrictMode's check on network calls for the calling thread, so these methods
     * can be called from the UI thread; the policy stays in force on that thread after the call
     * returns.
     */
    protected void setNetworkThreadPolicy() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy( policy );
    }

    /**
     * Returns true only when a new server was started. A call made while mChannel is set does
     * nothing and returns false.
     */
    public boolean startServer(int port, ReceiveEventHandler handler) {
        boolean ret = false;

        setNetworkThreadPolicy();

        try {
            if( mChannel == null ) {
                mChannel = ServerSocketChannel.open();
                // A channel must be non-blocking before it can be registered with a selector.
                mChannel.configureBlocking( false );
                mChannel.socket().bind( new InetSocketAddress( port ) );

                Selector selector = Selector.open();
                mChannel.register( selector, SelectionKey.OP_ACCEPT );

                // The handler may be null; each callback is then skipped.
                mThread = new ServerThread( mChannel, selector, handler );
                mThread.start();
                ret = true;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();

            // A failed start lets the port go, so this server can be started again.
            try {
                mChannel.close();
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
            mChannel = null;
        }

        return ret;
    }

    /**
     * Half-closes every client, then waits until the server thread has removed them all. A client
     * is removed only when the thread sees its read fail or return end-of-stream. A peer that
     * keeps its side open is waited for at most 2 seconds; the thread's end closes it.
     */
    public void stopServer() {

        setNetworkThreadPolicy();

        try {
            if( mChannel != null ) {
                mThread.closeAllClient();
                // Waits at most 20 × 100 ms = 2 s, and stops early once the list is empty or the
                // thread has ended.
                for( int i = 0; i < 20 && mThread.getClientCount() > 0 && mThread.isAlive(); i++ ) {
                    Thread.sleep( 100 );
                }

                if( mThread != null ) {
                    // The flag is read at the top of each loop pass, and select waits up to 2000
                    // ms, so join can take about another 2 s.
                    mThread.mIsRunning = false;
                    mThread.join();
                }

                // The thread's end has already closed the selector, so closing the channel here
                // releases the port.
                mChannel.close();
                mChannel = null;

                System.out.println( "tcp server channel closed" );
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Only half-closes; clients stay listed until the server thread reads their end-of-stream.
     */
    public void closeAllClient() {

        setNetworkThreadPolicy();

        if( mChannel != null ) {
            mThread.closeAllClient();
        }
    }

    /**
     * Counts as sent only when a single write covers the buffer's remaining bytes. A partial write
     * on a non-blocking channel returns false, and the rest is not retried.
     */
    public boolean send(SocketChannel client, ByteBuffer buf) {
        try {
            int remaining = buf.remaining();
            int size = client.write( buf );
            if( size == remaining ) {
                return true;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        return false;
    }

    protected class ServerThread extends Thread {

        public volatile boolean mIsRunning = false;
        private ServerSocketChannel mChannel;
        private Selector mSelector;
        private List<SocketChannel> mClientList = new ArrayList<>();
        private ReceiveEventHandler mHandler;

        public ServerThread(ServerSocketChannel channel, Selector selector, ReceiveEventHandler handler) {
            mChannel = channel;
            mSelector = selector;
            mIsRunning = true;
            mHandler = handler;
        }

        /**
         * shutdownOutput sends the peer an end-of-stream while reads from it still work. Holding
         * the lock keeps the accept path from changing the list during the loop.
         */
        public void closeAllClient() {

            synchronized( mClientList ) {
                for (int i = 0; i < mClientList.size(); i++) {
                    try {
                        SocketChannel client = mClientList.get( i );
                        client.socket().shutdownOutput();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        public int getClientCount() {
            int size = 0;
            synchronized( mClientList ) {
                size = mClientList.size();
            }

            return size;
        }

        public void run() {
            System.out.println( "server thread start" );
            SocketChannel client = null;

            while(mIsRunning) {
                try {
                    // The 2000 ms timeout bounds how long a cleared mIsRunning goes unnoticed when
                    // no events arrive.
                    mSelector.select( 2000 );
                    Set<SelectionKey> readyKeys = mSelector.selectedKeys();
                    Iterator<SelectionKey> iterator = readyKeys.iterator();
                    while( iterator.hasNext() ) {
                        SelectionKey key = iterator.next();
                        // The selector never clears its selected-key set itself; without this
                        // removal the same key would be handled again on the next pass.
                        iterator.remove();

                        if( key.isAcceptable() ) {
                            client = mChannel.accept();
                            client.configureBlocking( false );
                            client.register( mSelector, SelectionKey.OP_READ );

                            synchronized(mClientList) {
                                mClientList.add( client );
                            }

                            System.out.println( "client connected : " + client.socket().getRemoteSocketAddress().toString() );

                            if( mHandler != null ) {
                                mHandler.onClientConnected( client );
                            }
                        }
                        else if( key.isReadable() ) {
                            client = (SocketChannel)key.channel();

                            // Clearing a freshly allocated buffer changes nothing.
                            ByteBuffer buf = ByteBuffer.allocate( BUFFER_SIZE );
                            ((Buffer) buf).clear();

                            int ret = 0;

                            try {
                                ret = client.read( buf );
                            }
                            catch( Exception ex ) {
                                ex.printStackTrace();
                                key.cancel();

                                synchronized(mClientList) {
                                    mClientList.remove( client );
                                }

                                System.out.println( "client disconnected : " + client.socket().getRemoteSocketAddress().toString() );

                                if( mHandler != null ) {
                                    mHandler.onClientDisconnected( client );
                                }
                                client.close();
                                continue;
                            }

                            // A read returns -1 at end of stream; a read of 0 bytes is treated the
                            // same way and also drops the client.
                            if( ret <= 0 ) {
                                key.cancel();

                                synchronized(mClientList) {
                                    mClientList.remove( client );
                                }

                                System.out.println( "socket read : " + ret + ", client disconnected : " + client.socket().getRemoteSocketAddress().toString() );

                                if( mHandler != null ) {
                                    mHandler.onClientDisconnected( client );
                                }
                                client.close();
                                continue;
                            }

                            ((Buffer) buf).rewind();

                            if( mHandler != null ) {
                                mHandler.onReceived( client, buf, ret );
                            }
                        }
                    }
                }
                // An accept, register or handler that throws loses only its own event; the loop
                // goes on serving the other clients.
                catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            // Closing the selector deregisters the server channel, so closing it lets the port go.
            // Clients still connected are closed.
            try {
                // Runs only after the loop ends, so no client is read or accepted while they are
                // closed here.
                mSelector.close();
                synchronized( mClientList ) {
                    for( SocketChannel remaining : mClientList ) {
                        remaining.close();
                    }
                    mClientList.clear();
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }

            System.out.println( "server thread end" );
        }
    }
}
