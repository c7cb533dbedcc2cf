/*
 * Holds one private key and certificate from a KeyStore and serves as its own
 * X509ExtendedKeyManager, so the TLS context built in the constructor presents that entry as the
 * server identity and never as a client identity. verifyOnDevice runs a loopback round trip: a
 * background thread acts as a TLS server with this context, and a client built by
 * Core.clientContext with this fingerprint connects, reads the fingerprint sent by the server, and
 * compares it with its own.
 */
package com.quadanex.camery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

final class CameraIdentity extends X509ExtendedKeyManager {
    final String alias;
    final PrivateKey key;
    final X509Certificate cert;
    final String fingerprint;
    final SSLContext context;

    /**
     * key and cert are loaded before context.init, because the key-manager methods that the
     * context calls read them. Null trust managers and a null random source leave those to the
     * platform defaults.
     */
    CameraIdentity(KeyStore store, String alias, char[] password) throws Exception {
        this.alias = alias;
        key = (PrivateKey) store.getKey(alias, password);
        cert = (X509Certificate) store.getCertificate(alias);
        fingerprint = Core.fingerprint(cert);
        context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{this}, null, null);
    }

    @Override  public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
        // Offers the alias only when the requested key type matches the key's algorithm, ignoring
        // case (e.g. "RSA" and "rsa"); otherwise it returns null and the entry is not used for
        // that type.
        return key.getAlgorithm().equalsIgnoreCase(type) ? alias : null;
    }

    @Override public String chooseEngineServerAlias(String type, Principal[] issuers,
                                                    SSLEngine engine) {
        return chooseServerAlias(type, issuers, null);
    }

    @Override public String[] getServerAliases(String type, Principal[] issuers) {
        return chooseServerAlias(type, issuers, null) == null
                ? null : new String[]{alias};
    }

    @Override public PrivateKey getPrivateKey(String name) {
        return alias.equals(name) ? key : null;
    }

    @Override public X509Certificate[] getCertificateChain(String name) {
        return alias.equals(name) ? new X509Certificate[]{cert} : null;
    }

    /**
     * Both client methods return null, so this key manager never offers a client certificate.
     */
    @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
    @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; }

    /**
     * Binds an ephemeral loopback port with a backlog of 1. Timeouts are 5.5 s for accept, 5 s for
     * server reads, 5.5 s for client reads and 6 s for the final wait. Any failure on the server
     * side surfaces from peer.get as an ExecutionException, and a hang surfaces as a
     * TimeoutException.
     */
    void verifyOnDevice() throws Exception {
        InetAddress loop = InetAddress.getLoopbackAddress();
        try (ServerSocket probeServer = new ServerSocket(0, 1, loop)) {
            probeServer.setSoTimeout(5500);
            FutureTask<Void> peer = new FutureTask<>(() -> {
                try (Socket socket = probeServer.accept();
                     SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(
                            socket, loop.getHostAddress(), socket.getPort(), true)) {
                    tls.setUseClientMode(false);
                    tls.setSoTimeout(5000);
                    tls.startHandshake();
                    new DataOutputStream(tls.getOutputStream()).writeUTF(fingerprint);
                }
                return null;
            });
            Thread thread = new Thread(peer, "Camery camera self-test");
            // As a daemon, the probe thread cannot keep the process alive if the wait gives up.
            thread.setDaemon(true);
            thread.start();
            try (SSLSocket client = (SSLSocket) Core.clientContext(false, fingerprint)
                    .getSocketFactory().createSocket(loop, probeServer.getLocalPort())) {
                client.setSoTimeout(5500);
                client.startHandshake();
                // If the text sent by the server differs from the expected fingerprint, the check
                // fails with "Identity".
                if (!fingerprint.equals(new DataInputStream(client.getInputStream()).readUTF())) {
                    throw new IOException("Identity");
                }
            }
            // The client closes before this wait, which returns the server side's result or
            // rethrows its failure.
            peer.get(6, TimeUnit.SECONDS);
        }
    }
}
