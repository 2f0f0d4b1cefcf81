/*
 * Stub server, not part of the app: it stands in for the podcast host on this machine and serves
 * the placeholder episodes' and tracks' audio over HTTP on the loopback address (port 18080 unless given).
 * Any path ending in .wav gets a WAV file made on the spot, a tone of ?seconds=N (1 by default);
 * a path ending in .html gets a web page, which is not audio; anything else is 404.
 * Run by the tests and the start example; alone: java StubAudioServer.java [port].
 */
package com.galrivio.abdurahmansudys;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StubAudioServer implements HttpHandler {
	public static final int DEFAULT_PORT = 18080;
	private static final int SAMPLE_RATE = 8000;

	private final HttpServer server;

	private StubAudioServer(HttpServer server) {
		this.server = server;
	}

	public static StubAudioServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubAudioServer stub = new StubAudioServer(server);
		server.createContext("/", stub);
		server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A mono 8-bit WAV file holding a 440 Hz tone of the given length.
	 */
	public static byte[] wav(int seconds) {
		int samples = SAMPLE_RATE * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
		writeText(out, "RIFF");
		writeInt(out, 36 + samples, 4);
		writeText(out, "WAVEfmt ");
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, SAMPLE_RATE, 4);
		writeInt(out, SAMPLE_RATE, 4);
		writeInt(out, 1, 2);
		writeInt(out, 8, 2);
		writeText(out, "data");
		writeInt(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
		}
		return out.toByteArray();
	}

	private static void writeText(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body;
		if (path.endsWith(".wav")) {
			int seconds = query != null && query.startsWith("seconds=") ? Integer.parseInt(query.substring(8)) : 1;
			body = wav(seconds);
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
		} else if (path.endsWith(".html")) {
			body = ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
		} else {
			body = new byte[0];
			exchange.sendResponseHeaders(404, -1);
		}
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Serving placeholder audio on http://localhost:" + port + "/");
	}
}
