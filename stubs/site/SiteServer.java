package site;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the site that the app shows: serves the files of stubs/site/pages by path ("/" or
 * none gives index.html, a missing file 404) on 127.0.0.1 at a free port, and points the JVM's
 * HTTP proxy at itself so that every http:// host the app asks for reaches it. Close it to stop.
 */
public class SiteServer {
	public static ServerSocket start() throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> serve(socket));
		thread.setDaemon(true);
		thread.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		return socket;
	}

	private static void serve(ServerSocket socket) {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String path = URI.create(in.readLine().split(" ")[1]).getPath();
				while (!in.readLine().isEmpty()) {
					// request headers are not used
				}
				File file = new File("stubs/site/pages", path.isEmpty() || path.equals("/") ? "index.html" : path);
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				OutputStream out = client.getOutputStream();
				out.write(((file.isFile() ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes());
				out.write(body);
			} catch (IOException | RuntimeException e) {
				// a broken request ends only its own connection
			}
		}
	}
}
