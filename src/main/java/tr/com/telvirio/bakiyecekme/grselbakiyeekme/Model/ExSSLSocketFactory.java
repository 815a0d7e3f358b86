/*
 * Lets Apache HttpClient open HTTPS sockets from a supplied SSLContext. Both createSocket
 * overrides delegate to that context's socket factory: one layers TLS over an existing socket, and
 * the other returns a new socket that is not yet connected.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient icin https soket fabrikasi; soketler verilen SSLContext ile olusturulur.
 * Sertifika dogrulamasi context'in, host adi dogrulamasi cagiranin ayarladigi dogrulayicinin isidir.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; each createSocket call obtains a socket factory from it.
     */
    SSLContext sslContext;

    public ExSSLSocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException,
            KeyStoreException, UnrecoverableKeyException {
        // The parent constructor requires a trust store argument and receives null here, while the
        // overridden createSocket methods obtain their sockets from sslContext.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // With autoClose true, closing the returned TLS socket also closes the wrapped socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
