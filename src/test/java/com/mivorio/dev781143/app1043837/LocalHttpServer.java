/*
 * A loopback HTTP server whose single handler answers every path. It records the Accept header,
 * then prefers a body registered with serve, then a file under stubs/radio, and otherwise answers
 * 404. Passing port 0 binds a free port, which url reports; close stops the server at once.
 */
package com.mivorio.dev781143.app1043837;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: serves stubs/radio (the remote host's files) and any extra bodies on 127.0.0.1,
 * recording each request's Accept header.
 */
final class LocalHttpServer implements AutoCloseable
{
	static final File RADIO = new File("stubs/radio");

	/**
	 * Holds the latest Accept header per path, or an empty string when the request sent none; it
	 * is a concurrent map because the handler runs on the server's threads while tests read it.
	 */
	final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
	private final Map<String, String[]> extra = new HashMap<>();
	private final HttpServer server;

	LocalHttpServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String accept = exchange.getRequestHeaders().getFirst("Accept");
			acceptHeaders.put(path, accept == null ? "" : accept);
			byte[] body;
			String type;
			String[] custom = extra.get(path);
			// Dropping the leading slash makes the path relative to RADIO; the bare root path is
			// excluded below because it would name the directory itself.
			File file = new File(RADIO, path.substring(1));
			if (custom != null)
			{
				type = custom[0];
				body = custom[1].getBytes("UTF-8");
			}
			else if (path.length() > 1 && file.isFile())
			{
				body = Files.readAllBytes(file.toPath());
				// The type follows the extension: .html and .m3u get their own types, and every
				// other file is sent as WAV audio.
				type = path.endsWith(".html") ? "text/html" : path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-wav";
			}
			else
			{
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	/** Serves the given body under path, in place of any file there. */
	LocalHttpServer serve(String path, String contentType, String body)
	{
		extra.put(path, new String[] {contentType, body});
		return this;
	}

	String url(String path)
	{
		// Reads the bound port, so the URL is right even when the server was created with port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
