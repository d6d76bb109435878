package nie.translator.rtranslator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The HTTPS server that the app's .example hosts reach in tests: the test JVM's hosts file maps
 * them to this machine and its trust store holds this server's certificate. It serves the bodies
 * put into {@link #files} by path, with byte ranges, and answers 404 for anything else.
 */
public final class LocalHttpsServer extends Dispatcher implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final MockWebServer server = new MockWebServer();
    /** When set, bodies go out 100 bytes at a time, one piece every 200 ms. */
    public volatile boolean slow;

    public LocalHttpsServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(sslContext.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("downloads.example"), 443);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = serve(request);
        return slow ? response.throttleBody(100, 200, TimeUnit.MILLISECONDS) : response;
    }

    private MockResponse serve(RecordedRequest request) {
        byte[] body = files.get(request.getPath());
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        String range = request.getHeader("Range");
        if (range == null) {
            return new MockResponse().setBody(new Buffer().write(body));
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
        if (start >= body.length) {
            return new MockResponse().setResponseCode(416);
        }
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                .setBody(new Buffer().write(body, start, end - start + 1));
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
