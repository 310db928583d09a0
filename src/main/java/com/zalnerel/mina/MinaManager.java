/*
 * Wraps one Apache MINA connector and session for a request-reply exchange. connect opens the
 * session, writeToServer sends a line and blocks until the next line arrives, and closeSession
 * tears both down. Received lines pass from MINA's I/O thread to the calling thread through the
 * replies queue. writeToServer and closeSession assume that connect has already returned true.
 */
package com.zalnerel.mina;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One client session with the game server: one UTF-8 text line a message.
 */
public class MinaManager {

    /**
     * 1024 * 1024 = 1,048,576, the longest line the codec will encode or decode in either
     * direction.
     */
    private static final int MAX_LINE_LENGTH = 1024 * 1024;
    private static final long CONNECT_TIMEOUT_MILLIS = 5000;
    private static final long REPLY_TIMEOUT_SECONDS = 15;

    /**
     * Only passed as the first argument to the observer; nothing notifies through it.
     */
    private final Observable observable = new Observable();
    /**
     * Unbounded, so offer from the I/O thread always succeeds; lines wait here until they are
     * polled.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    private NioSocketConnector connector;
    private IoSession session;

    public static ProtocolCodecFilter textLineCodec() {
        TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
        codec.setDecoderMaxLineLength(MAX_LINE_LENGTH);
        codec.setEncoderMaxLineLength(MAX_LINE_LENGTH);
        return new ProtocolCodecFilter(codec);
    }

    /** Opens the session; false, with nothing left running, when none opens in time. */
    public boolean connect(String host, int port) {
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLIS);
        connector.getFilterChain().addLast("codec", textLineCodec());
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession s, Object message) {
                // Runs on MINA's I/O thread; the text line codec delivers one decoded line without
                // its terminator.
                replies.offer(message.toString());
            }
        });
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            // Waits up to 5000 ms and ignores interrupts; getSession then throws if the connect
            // failed, and the catch turns that into null.
            future.awaitUninterruptibly(CONNECT_TIMEOUT_MILLIS);
            session = future.getSession();
        } catch (RuntimeException e) {
            session = null;
        }
        if (session == null) {
            // On failure the connector is disposed here so its threads stop, and closeSession is
            // not needed.
            connector.dispose();
        }
        return session != null;
    }

    /**
     * Writes one line and hands the next line received to the observer, on the calling thread.
     * No reply in time: the observer is not called.
     */
    public void writeToServer(String msg, Observer observer) {
        session.write(msg);
        try {
            // Blocks up to 15 s for a line and returns null on timeout, so the observer is
            // skipped.
            String line = replies.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (line != null) {
                observer.update(observable, line);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the poll cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void closeSession() {
        if (session != null) {
            session.closeNow();
        }
        // Releases the connector's threads; the session and connector fields are not reset.
        connector.dispose();
    }
}
