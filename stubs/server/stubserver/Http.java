// Stand-in for the app's server: the HTTP layer of StubServer, a small HTTP/1.1 server on a
// ServerSocket. com.sun.net.httpserver writes header names as "Set-cookie", while the app looks up
// "Set-Cookie" by its exact name (HttpResponse.getCookies), so headers are written here as given.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Http {

	interface Handler {
		Response handle(Request request) throws Exception;
	}

	static class Request {
		String method;
		String path;
		Map<String, String> query = new HashMap<>();
		Map<String, String> form = new HashMap<>();
		Map<String, String> headers = new HashMap<>();

		String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** A query parameter, else a form field of the body. */
		String param(String name) {
			return query.containsKey(name) ? query.get(name) : form.get(name);
		}

		String cookie(String name) {
			String cookies = header("cookie");
			if (cookies != null) {
				for (String pair : cookies.split(";")) {
					String[] kv = pair.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) return kv[1];
				}
			}
			return null;
		}
	}

	static class Response {
		int status;
		byte[] body;
		List<String[]> headers = new ArrayList<>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			if (type != null) header("Content-Type", type);
		}

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Response header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}
	}

	private final Handler handler;
	private ServerSocket serverSocket;
	private ExecutorService workers;

	Http(Handler handler) {
		this.handler = handler;
	}

	/** Listens on the loopback address with a free port and answers until stop. */
	synchronized void start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket listening = serverSocket;
		workers.execute(() -> {
			while (!listening.isClosed()) {
				try {
					Socket socket = listening.accept();
					workers.execute(() -> serve(socket));
				} catch (IOException e) {
					// closed by stop
				}
			}
		});
	}

	String host() {
		return serverSocket.getInetAddress().getHostAddress();
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// already closed
			}
			workers.shutdownNow();
			serverSocket = null;
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30 * 1000);
			InputStream in = s.getInputStream();
			Request request = read(in);
			if (request == null) return;
			Response response;
			try {
				response = handler.handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = new Response(500, "text/plain; charset=utf-8", String.valueOf(e));
			}
			write(s.getOutputStream(), response);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static Request read(InputStream in) throws IOException {
		String first = readLine(in);
		if (first == null || first.isEmpty()) return null;
		String[] parts = first.split(" ");
		Request request = new Request();
		request.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		request.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
		if (q >= 0) parseForm(target.substring(q + 1), request.query);
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			// Names are lowercased, and a repeated header keeps only its last value, where
			// HTTP/1.1 lets repeats be combined.
			if (colon > 0) request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String length = request.header("content-length");
		// Only a Content-Length body is read; a chunked body, which HTTP/1.1 allows, is left
		// unread and the form stays empty.
		if (length != null) {
			byte[] body = in.readNBytes(Integer.parseInt(length));
			// The body is parsed as a URL-encoded form whatever its Content-Type says.
			parseForm(new String(body, StandardCharsets.UTF_8), request.form);
		}
		return request;
	}

	private static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 302: return "Found";
			case 303: return "See Other";
			case 402: return "Payment Required";
			case 404: return "Not Found";
			default: return "Status";
		}
	}

	private static void write(OutputStream out, Response response) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
		for (String[] h : response.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		// Each connection carries one request and is then closed, where HTTP/1.1 keeps connections
		// open by default.
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(response.body);
		out.flush();
	}
}
