/*
 * Stand-in for the remote hosts the app's track data names (podcast feed, audio files, a live
 * stream's Shoutcast v1 status page 7.html): a plain HTTP file server on loopback that serves the
 * files under stubs/www. A path under /slow/ serves the same file in small timed pieces, so that a
 * download can be cancelled while it runs. Started by the tests and by the start example.
 */
package com.lorririx.myapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StandInServer {
	/** The port the track data's URLs name (http://localhost:8686/...). */
	public static final int PORT = 8686;
	private static HttpServer server;

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		final File root = new File(System.getProperty("user.dir"), "stubs/www");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> serve(exchange, root));
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stand-in-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean slow = path.startsWith("/slow/");
		if (slow)
			path = path.substring(5);
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			int step = slow ? 256 : body.length;
			for (int i = 0; i < body.length; i += step) {
				out.write(body, i, Math.min(step, body.length - i));
				out.flush();
				if (slow)
					Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away (a cancelled download)
		}
		exchange.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".wav"))
			return "audio/wav";
		return "application/octet-stream";
	}

	private StandInServer() {}
}
