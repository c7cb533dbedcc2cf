/*
 * Stand-in for the keyed relay on port 48217 that a camera's "relay" setting names (Watch.relayLoop
 * and Core.route): a camera connects and sends "CAM <id>"; a viewer connects and sends
 * "VIEW <id>". The relay pairs a waiting camera with a viewer asking for the same id, answers "OK"
 * to the viewer and "GO" to the camera, then copies bytes both ways until either side closes.
 * With no camera waiting for that id (within 3 s) the viewer gets "OFFLINE" and is closed.
 * Start it with stubs/relay; it listens on 127.0.0.1:48217.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyedRelay implements Closeable {
    private final ServerSocket server;
    private final Map<String, Socket> waiting = new ConcurrentHashMap<>();

    private KeyedRelay(ServerSocket server) {
        this.server = server;
    }

    public static KeyedRelay start() throws IOException {
        KeyedRelay relay = new KeyedRelay(new ServerSocket(48217, 50, InetAddress.getByName("127.0.0.1")));
        thread("keyed relay", relay::accept);
        return relay;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Keyed relay on 127.0.0.1:48217; stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    private static void thread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                thread("keyed relay client", () -> greet(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || line.length() > 200) throw new IOException("No line");
            line.append((char) c);
        }
        return line.toString().trim();
    }

    private void greet(Socket socket) {
        try {
            socket.setSoTimeout(10_000);
            String[] hello = line(socket.getInputStream()).split(" ", 2);
            socket.setSoTimeout(0);
            if (hello.length == 2 && hello[0].equals("CAM")) {
                // A camera that asks again replaces its earlier wait.
                Socket earlier = waiting.put(hello[1], socket);
                if (earlier != null) earlier.close();
                return;
            }
            if (hello.length == 2 && hello[0].equals("VIEW")) {
                Socket camera = null;
                for (int i = 0; i < 30 && (camera = waiting.remove(hello[1])) == null; i++) Thread.sleep(100);
                if (camera == null) {
                    socket.getOutputStream().write("OFFLINE\n".getBytes(StandardCharsets.US_ASCII));
                    socket.close();
                    return;
                }
                camera.getOutputStream().write("GO\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.US_ASCII));
                Socket peer = camera;
                thread("keyed relay up", () -> pipe(socket, peer));
                pipe(peer, socket);
                return;
            }
            socket.close();
        } catch (IOException | InterruptedException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override public void close() throws IOException {
        server.close();
        for (Socket socket : waiting.values()) socket.close();
    }
}
