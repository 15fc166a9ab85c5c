package httpsession;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

 /**
  * 接続のホスト名と証明書を端末既定の方法で検証します。
  */
abstract class TrustAllSsl {
	public static void disableSslVerification(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection)connection;
			// ホスト名は既定の方法で確認する
			HostnameVerifier verifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			};
			httpsURLConnection.setHostnameVerifier(verifier);
			try {
				// 証明書は端末既定のトラストマネージャーで確認する
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore)null);
				final X509TrustManager platformManager = (X509TrustManager)factory.getTrustManagers()[0];
				X509TrustManager trustManager = new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
						platformManager.checkClientTrusted(certificates, authType);
					}
					 
					@Override
					public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
						platformManager.checkServerTrusted(certificates, authType);
					}
					 
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return platformManager.getAcceptedIssuers();
					}
				};
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { trustManager }, null);
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			} catch (KeyStoreException e) {
			}
		}
	}
	 
}
