/*
 * Holds shared static settings used across the tracker: the upload URL, the crash flag, the send
 * policy and the debug switch, plus fixed log tag, log level and session length.
 */
package com.lorvalix.track.constants;

import com.lorvalix.track.utils.TrackLog;

public class TrackConstants {
	public static String  BASE_URL = "";
	public static final String LOG_TAG = "UCarTrack";
	/** app是否已经crash */
	public static boolean APP_CRASHED = false;
	public static SendPolicy SEND_POLICY = SendPolicy.POST_NOW;
	/** debug是否打开 */
	public static boolean DebugEnabled = false;
	public static final TrackLog.LogLevel DebugLevel = TrackLog.LogLevel.Debug;

	/**
	 * 数据发送策略
	 * @SendPolicy POST_ONSTART // 程序每次启动时发送数据 POST_NOW // 生成数据时立即发送
	 *             POST_INTERVAL // 间隔时间发送数据
	 */
	public static enum SendPolicy {
		POST_ONSTART, POST_NOW, POST_INTERVAL;
	}

	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	public final static long kContinueSessionMillis = 30 * 60 * 1000;
	
}
