/*
 * Gives an HTTPS connection the platform's default hostname verifier and a socket factory built on
 * the device's default trust store. Connections that are not HTTPS are left unchanged.
 */
package httpsession;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

 /**
  * 接続のホスト名と証明書を端末既定の方法で検証します。
  */
abstract class SslVerification {
	public static void useDefaultVerification(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection)connection;
			// ホスト名は既定の方法で確認する
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			httpsURLConnection.setHostnameVerifier(verifier);
			try {
				// 証明書は端末既定のトラストマネージャーで確認する
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the system's default trusted
				// certificates.
				factory.init((KeyStore)null);
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, factory.getTrustManagers(), null);
				// If building the context throws, the connection keeps its previous socket
				// factory, with the hostname verifier already set.
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			} catch (KeyStoreException e) {
			}
		}
	}
	 
}
