/*
 * Robolectric tests that drive UCarTrack as an app would, against a CaptureServer that keeps the
 * records of each upload request. setUp ends any earlier task thread and turns debug off; tearDown
 * waits for the queued tasks before stopping the server. The helpers start, init and sent give
 * each test a known point: init's posted work has run, the tasks are drained, and earlier requests
 * are forgotten. Assertions then read either what the server received, in arrival order, or what
 * TrackDao still holds.
 */
package com.lorvalix.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.constants.TrackConstants.SendPolicy;
import com.lorvalix.track.manager.CaptureServer;
import com.lorvalix.track.manager.db.DBHelper;
import com.lorvalix.track.manager.db.TrackDao;
import com.lorvalix.track.utils.CommonUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The public surface, as an app calls it: a test for each use, then the store's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class UCarTrackTest {

	private Application app;
	private CaptureServer server;
	/**
	 * Opens the same database the library writes, so tests can seed rows and check which ones
	 * remain.
	 */
	private TrackDao dao;

	@Before
	public void setUp() throws Exception {
		// Starts each test on a new task thread, so drain and hasScheduledTask see only this
		// test's tasks.
		CaptureServer.resetTasks();
		TrackConstants.DebugEnabled = false;
		app = RuntimeEnvironment.getApplication();
		dao = new TrackDao(app);
		server = new CaptureServer();
	}

	@After
	public void tearDown() throws Exception {
		// Drains before stopping, so no task of this test posts to a stopped server or is still
		// running in the next test.
		CaptureServer.drain();
		server.stop();
	}

	/** init, with its posted work run as the main Looper runs it. */
	private void start(SendPolicy policy) {
		UCarTrack.init(app, policy, server.url(), "Demo", "store");
		// Runs the messages that init posted to the main Looper; until idle is called,
		// Robolectric's main Looper holds them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** start, with its tasks done and what they sent forgotten. */
	private void init(SendPolicy policy) throws Exception {
		start(policy);
		CaptureServer.drain();
		// Forgets this init's device record and any history it uploaded, so the test counts only
		// its own records.
		server.requests.clear();
	}

	private List<JSONObject> sent() throws Exception {
		// Waits for the task thread first, since the uploads run there and not on the test thread.
		CaptureServer.drain();
		return server.records();
	}

	@Test
	public void initSendsDeviceRecordAndUploadsStoredOnce() throws Exception {
		// A row stored before init, standing for history left from an earlier run.
		dao.insertEvent("{\"type\":\"event\",\"event_code\":\"stored\"}");
		start(SendPolicy.POST_NOW);
		List<JSONObject> records = sent();

		// The device record comes first, then the stored row. Two records in all means the row was
		// uploaded once, and the empty table shows it was deleted after the upload.
		assertEquals(2, records.size());
		JSONObject device = records.get(0);
		assertEquals("device", device.getString("type"));
		assertEquals("Demo", device.getString("app_name"));
		assertEquals("store", device.getString("channel"));
		assertEquals("stored", records.get(1).getString("event_code"));
		assertTrue(dao.getEventDataList().isEmpty());
		// POST_NOW leaves no delayed task, unlike POST_INTERVAL in the next test.
		assertFalse(CaptureServer.hasScheduledTask());
	}

	@Test
	public void intervalPolicySchedulesHistoryUpload() throws Exception {
		init(SendPolicy.POST_INTERVAL);
		assertTrue(CaptureServer.hasScheduledTask());
	}

	@Test
	public void pageEntryAndLeave() throws Exception {
		init(SendPolicy.POST_NOW);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		UCarTrack.onResume(activity);
		UCarTrack.onPause(activity);
		// The second onPause and the null Fragment send nothing, so only one leave record follows
		// the one entry record.
		UCarTrack.onPause(activity);
		UCarTrack.onPause((Fragment) null);
		List<JSONObject> records = sent();

		assertEquals(2, records.size());
		assertEquals("route", records.get(0).getString("type"));
		assertEquals("into", records.get(0).getString("action"));
		assertEquals(Activity.class.getName(), records.get(0).getString("route_activity_code"));
		JSONObject leave = records.get(1);
		assertEquals("leave", leave.getString("action"));
		assertTrue(Long.parseLong(leave.getString("route_duration")) >= 0);
		// The leave record carries the same start time as its entry record, and the duration is
		// measured from it.
		assertEquals(leave.getString("route_start_time"), records.get(0).getString("route_start_time"));
		assertNotNull(leave.getString("route_end_time"));
	}

	@Test
	public void eventsCarryFieldsAndUniqueNumericIds() throws Exception {
		init(SendPolicy.POST_NOW);
		// An event id passed in, "42", is sent as given. The shorter overloads get generated
		// numeric ids.
		UCarTrack.onEvent(app, "pay", "Pay", "42", "shop", "{\"sum\":3}");
		UCarTrack.onEvent(app, "open");
		UCarTrack.onEvent(app, "open", "Open", "{\"n\":1}");
		List<JSONObject> records = sent();

		JSONObject given = records.get(0);
		assertEquals("event", given.getString("type"));
		assertEquals("pay", given.getString("event_code"));
		assertEquals("Pay", given.getString("event_name"));
		assertEquals("42", given.getString("event_id"));
		assertEquals("shop", given.getString("event_label"));
		assertEquals("{\"sum\":3}", given.getString("event_remark"));
		long first = Long.parseLong(records.get(1).getString("event_id"));
		long second = Long.parseLong(records.get(2).getString("event_id"));
		assertNotEquals(first, second);
		assertEquals("{\"n\":1}", records.get(2).getString("event_remark"));
		Set<Long> ids = new HashSet<Long>();
		// 1000 calls in a tight loop run far faster than the clock's milliseconds advance. The
		// sLastEventId + 1 step in generateEventId keeps every id distinct.
		for (int i = 0; i < 1000; i++)
			ids.add(CommonUtil.generateEventId());
		assertEquals(1000, ids.size());
	}

	@Test
	public void errorsSendStackAndAreStoredInErrorTable() throws Exception {
		init(SendPolicy.POST_NOW);
		UCarTrack.onError(app, new IllegalStateException("boom"));
		JSONObject error = sent().get(0);
		assertEquals("exception", error.getString("type"));
		assertEquals("error", error.getString("exception_code"));
		assertTrue(error.getString("exception_stack").contains("IllegalStateException: boom"));

		// POST_ONSTART stores instead of sending. A message-only error is kept in the error table
		// with an empty stack, and the event table stays empty.
		init(SendPolicy.POST_ONSTART);
		UCarTrack.onError(app, "no stack");
		CaptureServer.drain();
		JSONObject stored = new JSONObject(dao.getErrorData().getData());
		assertEquals("no stack", stored.getString("exception_remark"));
		assertEquals("", stored.getString("exception_stack"));
		assertTrue(dao.getEventDataList().isEmpty());
	}

	@Test
	public void crashIsStoredHandedOnAndUploadedAtNextInit() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// Installs a default handler that records what it receives, so the crash handler's hand-on
		// can be checked; finally puts the earlier handler back.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			init(SendPolicy.POST_NOW);
			// The crash handler takes over and keeps the recording handler as the one it hands
			// each exception to.
			UCarTrack.setCrashHandler(app);
			final RuntimeException crash = new RuntimeException("fatal");
			Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			// The uncaught exception runs the default handler on that thread before it ends, so
			// join waits until the crash is saved and handed on.
			thread.join();

			// Same object: the crash handler saved it and passed it on unchanged.
			assertSame(crash, handedOn[0]);
			assertTrue(TrackConstants.APP_CRASHED);
			assertNotNull(dao.getErrorData());
			// After the crash, records are stored instead of sent.
			UCarTrack.onEvent(app, "after-crash");
			assertTrue(sent().isEmpty());
			assertEquals(1, dao.getEventDataList().size());

			// The next init uploads the stored crash, clears APP_CRASHED and empties the error
			// table.
			start(SendPolicy.POST_NOW);
			boolean uploaded = false;
			for (JSONObject record : sent())
				uploaded |= record.optString("exception_stack").contains("RuntimeException: fatal");
			assertTrue(uploaded);
			assertFalse(TrackConstants.APP_CRASHED);
			assertEquals(null, dao.getErrorData());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void userIdAndMobileUntilRemoved() throws Exception {
		init(SendPolicy.POST_NOW);
		UCarTrack.setUserId("u-7");
		UCarTrack.setMobile("13800000000");
		UCarTrack.onEvent(app, "with-user");
		CaptureServer.drain();
		UCarTrack.removeUserId();
		UCarTrack.removeMobile();
		UCarTrack.onEvent(app, "without-user");
		List<JSONObject> records = sent();

		assertEquals("u-7", records.get(0).getString("user_id"));
		assertEquals("13800000000", records.get(0).getString("mobile"));
		// Removal stores "", and a record built after that has no such key at all.
		assertFalse(records.get(1).has("user_id"));
		assertFalse(records.get(1).has("mobile"));
	}

	@Test
	public void debugLogOnlyWhileEnabled() {
		UCarTrack.setDebugEnabled(true);
		// onPause with a null Fragment logs under LOG_TAG only while debug is on, and it needs no
		// init.
		UCarTrack.onPause((Fragment) null);
		assertFalse(ShadowLog.getLogsForTag(TrackConstants.LOG_TAG).isEmpty());

		ShadowLog.reset();
		UCarTrack.setDebugEnabled(false);
		UCarTrack.onPause((Fragment) null);
		assertTrue(ShadowLog.getLogsForTag(TrackConstants.LOG_TAG).isEmpty());
	}

	@Test
	public void postNowStoresWhatTheServerOrNetworkRefuses() throws Exception {
		init(SendPolicy.POST_NOW);
		// A code other than 1 counts as refused. The request arrives (1 request), and the record
		// is still stored (1 row).
		server.code = 0;
		UCarTrack.onEvent(app, "refused");
		CaptureServer.drain();
		assertEquals(1, server.requests.size());
		assertEquals(1, dao.getEventDataList().size());

		server.code = 1;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the library does not send at all: the request count stays 1 and a
		// second row is stored.
		shadowOf(cm).setActiveNetworkInfo(null);
		UCarTrack.onEvent(app, "offline");
		CaptureServer.drain();
		assertEquals(1, server.requests.size());
		assertEquals(2, dao.getEventDataList().size());
	}

	@Test
	public void onStartStoresAndHistoryUploadsFiveEventsAndOneErrorARequest() throws Exception {
		init(SendPolicy.POST_ONSTART);
		for (int i = 0; i < 12; i++)
			UCarTrack.onEvent(app, "e" + i);
		UCarTrack.onError(app, "first");
		UCarTrack.onError(app, "second");
		assertTrue(sent().isEmpty());

		server.code = 0;
		init(SendPolicy.POST_ONSTART);
		// getEventDataList reads at most five rows, so 5 shows only that rows remain after the
		// refused upload; the error row remains too.
		assertEquals(5, dao.getEventDataList().size());
		assertNotNull(dao.getErrorData());

		server.code = 1;
		start(SendPolicy.POST_ONSTART);
		sent();
		// Counts the records in each request, in arrival order.
		int[] sizes = new int[server.requests.size()];
		for (int i = 0; i < sizes.length; i++)
			sizes[i] = server.requests.get(i).size();
		// 14 stored events (12 and the device records of the last two inits) five a request, then
		// each error alone: the refusing server kept them all.
		assertEquals("[5, 5, 4, 1, 1]", java.util.Arrays.toString(sizes));
		assertTrue(dao.getEventDataList().isEmpty());
		assertEquals(null, dao.getErrorData());

		// A batch the server takes but the store fails to delete is sent once, and the upload ends,
		// keeping the rows.
		dao.insertEvent("{\"type\":\"event\",\"event_code\":\"kept\"}");
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		// A trigger that aborts every delete on tb_event makes the delete after an accepted batch
		// fail.
		db.execSQL("create trigger keep before delete on tb_event begin select raise(abort, 'kept'); end");
		db.close();
		server.requests.clear();
		start(SendPolicy.POST_NOW);
		// Two records arrive: this init's device record and the kept row, sent once. The row is
		// still in the table.
		assertEquals(2, sent().size());
		assertEquals(1, dao.getEventDataList().size());
	}

	/** Moves the session's last record the given minutes into the past. */
	private void shiftLastRecord(int minutes) throws Exception {
		// Drains first, so the last record's own write of session_time is done before it is moved.
		CaptureServer.drain();
		SharedPreferences sp = app.getSharedPreferences("ucar_track", Context.MODE_PRIVATE);
		long last = Long.parseLong(sp.getString("session_time", "0"));
		// Moves the stored time back, so the next record sees a gap of that many minutes plus the
		// real time that has passed.
		sp.edit().putString("session_time", String.valueOf(last - minutes * 60 * 1000L)).commit();
	}

	@Test
	public void sessionContinuesUntilThirtyMinuteGap() throws Exception {
		init(SendPolicy.POST_NOW);
		UCarTrack.onEvent(app, "a");
		shiftLastRecord(20);
		UCarTrack.onEvent(app, "b");
		shiftLastRecord(20);
		UCarTrack.onEvent(app, "c");
		// Each record resets the last time, so the two 20-minute gaps keep one session. The
		// 31-minute gap is past the thirty minutes the test expects, so it starts a new session.
		shiftLastRecord(31);
		UCarTrack.onEvent(app, "d");
		List<JSONObject> records = sent();

		assertEquals(records.get(0).getString("session_id"), records.get(1).getString("session_id"));
		assertEquals(records.get(1).getString("session_id"), records.get(2).getString("session_id"));
		assertNotEquals(records.get(2).getString("session_id"), records.get(3).getString("session_id"));
	}
}
