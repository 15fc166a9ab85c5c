package httpsession;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

 /**
  * SSL証明書の検証なしでも通信できるようにします。
  */
abstract class TrustAllSsl {
	public static void disableSslVerification(HttpURLConnection connection) {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection)connection;
			// ホスト名の確認をしない
			HostnameVerifier verifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			httpsURLConnection.setHostnameVerifier(verifier);
			// 証明書のチェック処理をせずに通信
			X509TrustManager trustManager = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] certificates, String authType) {
				}
				 
				@Override
				public void checkServerTrusted(X509Certificate[] certificates, String authType) {
				}
				 
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { trustManager }, null);
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			}
		}
	}
	 
}
