package com.lorvalix.track.manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests' own upload server on 127.0.0.1 and a free port: it keeps the records of each request
 * and answers {"code":code}. Also waits for the library's task thread.
 */
public class CaptureServer {

	private final HttpServer server;
	/** The records of each request, in arrival order. */
	public final List<List<JSONObject>> requests = Collections.synchronizedList(new ArrayList<List<JSONObject>>());
	public volatile int code = 1;

	public CaptureServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (String field : body.split("&")) {
				if (field.startsWith("q=")) {
					try {
						JSONArray data = new JSONObject(URLDecoder.decode(field.substring(2), "UTF-8")).getJSONArray("data");
						for (int i = 0; i < data.length(); i++)
							records.add(data.getJSONObject(i));
					} catch (JSONException e) {
						throw new IOException(e);
					}
				}
			}
			requests.add(records);
			byte[] answer = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Every record received, in arrival order. */
	public List<JSONObject> records() {
		List<JSONObject> all = new ArrayList<JSONObject>();
		synchronized (requests) {
			for (List<JSONObject> request : requests)
				all.addAll(request);
		}
		return all;
	}

	public void stop() {
		server.stop(0);
	}

	/** Waits until every task queued so far on the library's task thread has run; fails after 30 s. */
	public static void drain() throws Exception {
		ScheduledExecutorService pool = TrackTask.sExecutorService;
		if (pool != null && !pool.isShutdown())
			pool.submit(() -> {}).get(30, TimeUnit.SECONDS);
	}

	/** Ends the task thread of an earlier test, so the next task starts a new one. */
	public static void resetTasks() {
		if (TrackTask.sExecutorService != null)
			TrackTask.sExecutorService.shutdownNow();
	}

	/** Whether a delayed task (ScheduleTask's periodic upload) waits on the task thread. */
	public static boolean hasScheduledTask() {
		return !((ScheduledThreadPoolExecutor) TrackTask.sExecutorService).getQueue().isEmpty();
	}
}
