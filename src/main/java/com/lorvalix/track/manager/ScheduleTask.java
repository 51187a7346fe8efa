/*
 * Schedules the history upload every five minutes on the shared single-thread executor, adding the
 * schedule at most once per executor instance.
 */
package com.lorvalix.track.manager;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 定时上传历史数据的任务
 *
 */
public class ScheduleTask extends UploadHistoryTask {

	 /**
	  * Five minutes: 1000 * 60 * 5 = 300,000 ms, used as both the first delay and the period.
	  */
	 private static final long sIntervalTime = 1000 * 60 * 5;// 历史数据上传器上传数据间隔
	 private static boolean sHasExecute = false;	
	 
	public ScheduleTask(Context context) {
		super(context);
	}

	public void execute() {
		synchronized (TrackTask.class) {
			if (sExecutorService == null || sExecutorService.isShutdown()) {
				sExecutorService = Executors.newScheduledThreadPool(1);
				//重新建立线程池就再执行一次
				sHasExecute = false;
			}
			// Repeated execute calls on the same pool add no duplicate schedules, because the flag
			// is reset only when a new pool is created.
			if(!sHasExecute){
				sHasExecute = true;
			sExecutorService.scheduleAtFixedRate(this, sIntervalTime, sIntervalTime, TimeUnit.MILLISECONDS);
			}
		}
	}

}
