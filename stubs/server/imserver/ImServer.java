/*
 * Stand-in for the IM server that KeepAliveService connects to: a small WebSocket server on
 * loopback, built on okhttp's MockWebServer. Every text frame it receives is kept in received()
 * and, unless it is the client's {"type":"heartbeat"}, sent on to every connected socket, the
 * sender included. main starts one and prints its ws:// url.
 */
package imserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ImServer implements Closeable {

    private static final String HEARTBEAT = "{\"type\":\"heartbeat\"}";

    private final MockWebServer mServer = new MockWebServer();
    private final Set<WebSocket> mSockets = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

    public ImServer() throws IOException {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Relay());
            }
        });
        mServer.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** ws:// url of this server. */
    public String url() {
        return "ws://" + mServer.getHostName() + ":" + mServer.getPort() + "/";
    }

    /** Every text frame received so far, heartbeats included, in arrival order. */
    public BlockingQueue<String> received() {
        return mReceived;
    }

    /** Stops the server, dropping every connected socket. */
    @Override
    public void close() throws IOException {
        mServer.shutdown();
    }

    private final class Relay extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, okhttp3.Response response) {
            mSockets.add(ws);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            mReceived.add(text);
            if (HEARTBEAT.equals(text)) return;
            for (WebSocket s : mSockets) s.send(text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            mSockets.remove(ws);
            ws.close(code, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) {
            mSockets.remove(ws);
        }
    }

    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer();
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
