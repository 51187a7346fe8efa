package com.lorvalix.track.manager;

import android.content.Context;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.CommonUtil;

/**
 * 崩溃捕获：把未捕获的异常存入数据库，下次init时上传
 *
 */
public class UCarCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final UCarCrashHandler sInstance = new UCarCrashHandler();

	private Context mContext;
	/** The handler that was the default before init, handed every exception after saving it. */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private UCarCrashHandler() {
	}

	public static UCarCrashHandler getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
		// A second init keeps the first earlier handler, so this handler never calls itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// Set first, so no record made from here on goes to the network until the next init.
		TrackConstants.APP_CRASHED = true;
		new UploadErrorTask(mContext, "crash", e.toString(), CommonUtil.getErrorInfo(e)).saveCrashToDB();
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, e);
		}
	}
}
