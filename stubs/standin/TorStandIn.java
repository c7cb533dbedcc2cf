/*
 * Stand-in for Tor (the program libtor.so that Remote starts from the app's native library
 * folder; Phone puts a launcher for this class there, as the package installer would). With
 * --HiddenServiceDir it keeps a key in that folder, writes "hostname" with an onion name derived
 * from the key, and records where the name leads (its --HiddenServicePort mapping) in a folder
 * that the phones of this machine share; with --SocksPort N it serves SOCKS5 on 127.0.0.1:N and
 * connects a CONNECT to a known onion name and port to the address its mapping names. It prints
 * "Bootstrapped 100%" as Tor does, and runs until it is killed or the phone that started it ends.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class TorStandIn {
    /** Where onion names lead, shared by the phones on this machine. */
    static final File SERVICES = new File(System.getProperty("java.io.tmpdir"), "camery-onion-services");

    private TorStandIn() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // Options take one value each, but for the few flags Tor knows without one.
            if (args[i].equals("--ignore-missing-torrc") || args[i].equals("--quiet")) continue;
            if (i + 1 < args.length) options.put(args[i], args[++i]);
        }
        if (options.containsKey("--HiddenServiceDir")) publish(new File(options.get("--HiddenServiceDir")),
                options.getOrDefault("--HiddenServicePort", ""));
        int socks = Integer.parseInt(options.getOrDefault("--SocksPort", "0"));
        if (socks > 0) {
            ServerSocket server = new ServerSocket(socks, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> connect(client)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        System.out.println("Bootstrapped 100% (done): Done");
        System.out.flush();
        // Ends with the phone that started it, as Tor ends with its owning controller.
        ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        while (parent == null || parent.isAlive()) Thread.sleep(1000);
        System.exit(0);
    }

    /** The onion name of a key: 35 bytes of its digest, in lowercase base32, as v3 names are long. */
    static String name(byte[] key) throws Exception {
        // Real v3 names encode the ed25519 public key, a two-byte SHA3-256 checksum and version
        // byte 3; here two SHA-256 digests of a random key match only their length and alphabet.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] first = sha.digest(key), second = sha.digest(first), bytes = new byte[35];
        System.arraycopy(first, 0, bytes, 0, 32);
        System.arraycopy(second, 0, bytes, 32, 3);
        String alphabet = "abcdefghijklmnopqrstuvwxyz234567";
        StringBuilder out = new StringBuilder();
        for (int bit = 0; bit < bytes.length * 8; bit += 5) {
            int value = 0;
            for (int i = 0; i < 5; i++) value = value << 1 | (bytes[(bit + i) / 8] >> (7 - (bit + i) % 8) & 1);
            out.append(alphabet.charAt(value));
        }
        return out.toString();
    }

    private static void publish(File folder, String mapping) throws Exception {
        folder.mkdirs();
        // Tor keeps its key in hs_ed25519_secret_key; this file holds 32 random bytes instead, so
        // a folder Tor made gets a fresh key and name here.
        File secret = new File(folder, "hs_secret_key");
        if (!secret.isFile()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(secret.toPath(), key);
        }
        String onion = name(Files.readAllBytes(secret.toPath())) + ".onion";
        Files.write(new File(folder, "hostname").toPath(), (onion + "\n").getBytes(StandardCharsets.US_ASCII));
        SERVICES.mkdirs();
        Files.write(new File(SERVICES, onion).toPath(), mapping.getBytes(StandardCharsets.US_ASCII));
    }

    /** One SOCKS5 client: no authentication, CONNECT to a domain name. */
    private static void connect(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            // Tor also serves CONNECT to an IPv4 address and its own RESOLVE commands; everything
            // but CONNECT to a domain name gets reply 7 here.
            if (head[0] != 5 || head[1] != 1 || head[3] != 3) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            byte[] host = new byte[in.readUnsignedByte()];
            in.readFully(host);
            int port = in.readUnsignedShort();
            File service = new File(SERVICES, new String(host, StandardCharsets.US_ASCII));
            String[] mapping = service.isFile() ? new String(Files.readAllBytes(service.toPath()),
                    StandardCharsets.US_ASCII).trim().split("\\s+") : new String[0];
            Socket target = null;
            if (mapping.length == 2 && mapping[0].equals(String.valueOf(port))) {
                int colon = mapping[1].lastIndexOf(':');
                try {
                    target = new Socket(mapping[1].substring(0, colon), Integer.parseInt(mapping[1].substring(colon + 1)));
                } catch (IOException unreachable) {
                    target = null;
                }
            }
            if (target == null) {
                out.write(new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
            try (Socket peer = target) {
                Thread up = new Thread(() -> copy(socket, peer));
                up.start();
                copy(peer, socket);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
            try {
                from.close();
                to.close();
            } catch (IOException ignoredToo) {
            }
        }
    }
}
