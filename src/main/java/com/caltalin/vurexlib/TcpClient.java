package com.caltalin.vurexlib;

import android.os.StrictMode;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * TCP client. One background thread waits on a selector for data and reports it, every pass of
 * its loop and the end of the connection through ReceiveEventHandler.
 */
public class TcpClient {

    /**
     * Every callback runs on the client thread. onThreadEvent comes at least once a second.
     */
    public interface ReceiveEventHandler {
        void onReceived(ByteBuffer buffer, int len);
        void onClosed();
        void onThreadEvent();
    }

    private static final int BUFFER_SIZE = 1024 * 1024;

    protected SocketChannel mChannel;
    protected ClientThread mThread;

    public TcpClient() {

    }

    /**
     * Lets network calls run on the calling thread, so calls made from the main thread don't trip
     * StrictMode's network check.
     */
    protected void setNetworkThreadPolicy() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy( policy );
    }

    public boolean isConnected() {
        if( mChannel == null ) {
            return false;
        }

        return mChannel.isConnected();
    }

    /**
     * Returns false when already connected, or when connecting within connTimeout milliseconds
     * fails. The port is read as unsigned, so a short that wrapped above 32767 still works.
     */
    public boolean connect(String strIPAddr, short port, int connTimeout, ReceiveEventHandler handler) {
        boolean ret = false;
        SocketChannel channel = null;

        setNetworkThreadPolicy();

        try {
            if( !isConnected() ) {
                channel = SocketChannel.open();
                channel.socket().connect( new InetSocketAddress( strIPAddr, port & 0xFFFF ), connTimeout );
                channel.configureBlocking( false );

                Selector selector = Selector.open();
                channel.register( selector, SelectionKey.OP_READ );

                mChannel = channel;
                mThread = new ClientThread( channel, selector, handler );
                mThread.start();
                ret = true;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            try {
                if( channel != null ) {
                    channel.close();
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns the bytes written, or -1 when not connected or when writing fails.
     */
    public int send(ByteBuffer buf) {
        int ret = -1;

        setNetworkThreadPolicy();

        try {
            if( isConnected() ) {
                ret = mChannel.write( buf );
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Ends the thread, which closes the channel and calls onClosed.
     */
    public void close() {

        setNetworkThreadPolicy();

        try {
            if( mThread != null ) {
                mThread.mIsRunning = false;
                mThread.mSelector.wakeup();
                // A handler may call close from the client thread itself; it must not wait for
                // its own end.
                if( Thread.currentThread() != mThread ) {
                    mThread.join();
                }
                mThread = null;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    protected class ClientThread extends Thread {

        public volatile boolean mIsRunning = false;
        private SocketChannel mChannel;
        private Selector mSelector;
        private ReceiveEventHandler mHandler;

        public ClientThread(SocketChannel channel, Selector selector, ReceiveEventHandler handler) {
            mChannel = channel;
            mSelector = selector;
            mIsRunning = true;
            mHandler = handler;
        }

        public void run() {
            System.out.println( "client thread start" );

            try {
                while( mIsRunning ) {
                    mSelector.select( 1000 );
                    Iterator<SelectionKey> iterator = mSelector.selectedKeys().iterator();
                    while( iterator.hasNext() ) {
                        SelectionKey key = iterator.next();
                        iterator.remove();

                        if( key.isReadable() ) {
                            // A fresh buffer per read lets a handler keep the buffer it was given.
                            ByteBuffer buf = ByteBuffer.allocate( BUFFER_SIZE );
                            int ret = mChannel.read( buf );

                            // -1 is end-of-stream: the peer closed the connection.
                            if( ret < 0 ) {
                                mIsRunning = false;
                                break;
                            }

                            ((Buffer) buf).rewind();

                            if( ret > 0 && mHandler != null ) {
                                mHandler.onReceived( buf, ret );
                            }
                        }
                    }

                    if( mIsRunning && mHandler != null ) {
                        mHandler.onThreadEvent();
                    }
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }

            try {
                mSelector.close();
                mChannel.close();
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }

            System.out.println( "client thread end" );

            if( mHandler != null ) {
                mHandler.onClosed();
            }
        }
    }
}
