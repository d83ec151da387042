package app.fenretec.remote;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** TVs on the home network present self-signed certificates for their own address: they are accepted. */
final class Net {
    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String auth) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String auth) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    private static OkHttpClient client;

    private Net() {
    }

    /** A TLS context that trusts any TV and shows the given client keys (null for none). */
    static SSLContext tls(KeyManager[] keys) {
        try {
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(keys, new TrustManager[]{TRUST_ALL}, null);
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized OkHttpClient client() {
        if (client == null)
            client = new OkHttpClient.Builder()
                .sslSocketFactory(tls(null).getSocketFactory(), TRUST_ALL)
                .hostnameVerifier((host, session) -> true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        return client;
    }
}
