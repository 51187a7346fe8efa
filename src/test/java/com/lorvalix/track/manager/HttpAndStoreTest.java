/*
 * Checks HttpClient and TrackDao directly, without UCarTrack: the form encoding and the null
 * result on a refused connection, then the five-row read limit and deletion by id.
 */
package com.lorvalix.track.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvalix.track.http.HttpClient;
import com.lorvalix.track.manager.db.TableDTO;
import com.lorvalix.track.manager.db.TrackDao;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpAndStoreTest {

	@Test
	public void httpClientFormEncodesQAndGivesNullWhenRefused() throws Exception {
		CaptureServer server = new CaptureServer();
		try {
			String answer = new HttpClient().post(server.url(),
					Collections.singletonMap("q", "{\"data\":[{\"v\":\"a&q=b+c %ü\"}]}"));
			assertEquals("{\"code\":1}", answer);
			assertEquals("a&q=b+c %ü", server.records().get(0).getString("v"));
		} finally {
			server.stop();
		}
		int closedPort;
		// Binds a free port and closes it again, so a request to that port finds nothing listening
		// and post gives null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(new HttpClient().post("http://127.0.0.1:" + closedPort + "/", Collections.singletonMap("q", "{}")));
	}

	@Test
	public void daoReadsAtMostFiveAndDeletesOnlyThoseIds() {
		TrackDao dao = new TrackDao(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 7; i++)
			dao.insertEvent("{\"n\":" + i + "}");
		// Seven rows are stored, but one read returns at most five.
		List<TableDTO> batch = dao.getEventDataList();
		assertEquals(5, batch.size());

		dao.deleteEventData(batch);
		List<TableDTO> rest = dao.getEventDataList();
		assertEquals(2, rest.size());
		// Only the five returned ids are deleted. The remaining two come back in insertion order.
		assertEquals("{\"n\":5}", rest.get(0).getData());
		assertEquals("{\"n\":6}", rest.get(1).getData());
	}
}
