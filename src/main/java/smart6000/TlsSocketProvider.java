/*
 * Hands out the platform's default TLS socket factory and puts a given factory on an HTTPS
 * connection; callers take the factory from getSocketFactory and pass it to secure.
 */
package smart6000;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gives the supervision's HTTPS connections their TLS socket factory: the platform's default one,
 * which trusts the system's certificate authorities.
 */
class TlsSocketProvider
{
    SSLSocketFactory getSocketFactory()
    {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    void secure(HttpsURLConnection connection, SSLSocketFactory factory)
    {
        connection.setSSLSocketFactory(factory);
    }
}
