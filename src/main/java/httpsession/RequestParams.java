/*
 * Collects string form fields in a HashMap and encodes them as a UTF-8 URL-encoded body; field
 * order follows the map's iteration order.
 */
package httpsession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {

	private Map params = new HashMap();

	public void put(String key, String value) {

		params.put(key, value);
	}

	public byte[] encode() {

		byte[] result = null;

		try {

			StringBuffer sb = new StringBuffer();

			for (Object key : params.keySet()) {

				// Only values are URL-encoded: a value "x y" becomes "x+y", while keys are
				// appended as given.
				String value = URLEncoder.encode((String)params.get(key), "UTF-8");
				if (0 < sb.length()) sb.append("&");
				sb.append((String)key + "=" + value);
			}

			result = sb.toString().getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {

		}

		return result;
	}
}
