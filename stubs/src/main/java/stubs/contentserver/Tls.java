// Part of the stand-in content server of the e-paper reader: the port the app is given, which answers http and
// https alike, as the reader turns some of its addresses (bundle products, push server) into https on the same host
// and port. The certificate is self-signed, made by the JDK's keytool once a JVM, for 127.0.0.1 and localhost.
package stubs.contentserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts connections on the server's port; one whose first byte opens a TLS handshake (0x16) is served over TLS,
 * any other as it is. Either way the plain HTTP stream is handed on to the HTTP server's own port.
 */
final class Tls {

    /** The password of the key store and of the trust store. */
    static final String PASSWORD = "contentserver";

    private static File sKeyStore;
    private static File sTrustStore;

    private final ServerSocket mSocket;
    private final int mTarget;
    private final ExecutorService mExecutor;
    private final SSLSocketFactory mFactory;

    Tls(int port, int target, ExecutorService executor) throws IOException {
        mTarget = target;
        mExecutor = executor;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                ks.load(in, PASSWORD.toCharArray());
            }
            // the JDK's own provider: it serves a socket whose first bytes were read already
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            mFactory = ctx.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up: " + e, e);
        }
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::accept, "contentserver-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return mSocket.getLocalPort();
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!mSocket.isClosed()) {
            try {
                Socket s = mSocket.accept();
                mExecutor.execute(() -> serve(s));
            } catch (IOException | RuntimeException e) {
                // closed, or the executor was shut down with the server
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            InputStream consumed = new ByteArrayInputStream(new byte[] { (byte) first });
            Socket front = client;
            InputStream frontIn;
            if (first == 0x16) {
                SSLSocket tls = (SSLSocket) mFactory.createSocket(client, consumed, true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                front = tls;
                frontIn = tls.getInputStream();
            } else {
                frontIn = new SequenceInputStream(consumed, in);
            }
            Socket back = new Socket(InetAddress.getLoopbackAddress(), mTarget);
            Socket f = front;
            mExecutor.execute(() -> pipe(frontIn, back, back, f));
            pipe(back.getInputStream(), f, back, f);
        } catch (IOException | RuntimeException e) {
            closeQuietly(client);
        }
    }

    /** Copies from in to the socket out until either side ends, then closes both sockets. */
    private static void pipe(InputStream in, Socket out, Socket a, Socket b) {
        try {
            OutputStream o = out.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                o.write(buf, 0, n);
                o.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(a);
            closeQuietly(b);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The key store with the server's key and self-signed certificate, made on first use. */
    static synchronized File keyStore() throws IOException {
        if (sKeyStore == null) {
            File dir = Files.createTempDirectory("contentserver-tls").toFile();
            dir.deleteOnExit();
            File ks = new File(dir, "server.p12");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            ks.deleteOnExit();
            sKeyStore = ks;
        }
        return sKeyStore;
    }

    /** A trust store that holds just the server's certificate. */
    static synchronized File trustStore() throws IOException {
        if (sTrustStore == null) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keyStore())) {
                    ks.load(in, PASSWORD.toCharArray());
                }
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("contentserver", ks.getCertificate("server"));
                File f = new File(keyStore().getParentFile(), "trust.p12");
                try (OutputStream out = new FileOutputStream(f)) {
                    trust.store(out, PASSWORD.toCharArray());
                }
                f.deleteOnExit();
                sTrustStore = f;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("trust store: " + e, e);
            }
        }
        return sTrustStore;
    }

    private static void keytool(String... args) throws IOException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes());
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
