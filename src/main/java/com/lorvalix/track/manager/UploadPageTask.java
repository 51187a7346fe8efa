/*
 * Records page enter and leave events. When an enter task runs, it stores itself in a static map
 * keyed by page code plus remark. A later leave task with the same key removes that entry and uses
 * its creation time to compute start, end and duration. A leave task that finds no stored entry
 * produces no record.
 */
package com.lorvalix.track.manager;

import android.content.Context;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传页面启动 在json中作为一个对象实体,发送到服务器端
 * 
 */
public class UploadPageTask extends TrackTask {
	private static final String TYPE = "route";
	private String mPageCode;
	private String mPageRemark;
	private long mTime;
	private boolean mRoute = true;

	private static final Map<String, UploadPageTask> pageMap = new HashMap<String, UploadPageTask>();
 

	public UploadPageTask(Context context, String pageCode, String pageRemark, boolean route) {
		this.mContext = context;
		this.mPageCode = pageCode;
		this.mPageRemark = pageRemark;
		this.mRoute = route;
		// The time is taken at construction on the caller's thread, not when the queued task runs.
		this.mTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		if (mRoute) {
			// A second enter for the same key replaces the first, so the duration is measured from
			// the latest enter.
			pageMap.put(mPageCode+mPageRemark, this);
		}
		super.run();
	}
	
	@Override
	protected String getTaskType() {
		return TYPE;
	}

	@Override
	protected JSONObject parseJSON(JSONObject onePV) {
		UploadPageTask resumeTask;
		String key = mPageCode+mPageRemark;
		if(mRoute){
			resumeTask = pageMap.get(key);
		} else{
			resumeTask = pageMap.remove(key);
		}

		if (resumeTask != null) {
			try {
				onePV.put("type", TYPE);
				// 页面名称
				onePV.put("route_activity_code", mPageCode);
				// 进入该页面的时间
				onePV.put("route_start_time", CommonUtil.getFormatTime(resumeTask.mTime));
				// 离开页面的时间
				if(!mRoute){
				onePV.put("route_end_time", CommonUtil.getFormatTime(this.mTime));
				//页面停留的时长
				onePV.put("route_duration", String.valueOf(this.mTime-resumeTask.mTime));
				}

				onePV.put("route_remark", mPageRemark);
				// 当前时间
				onePV.put("route_time", DeviceInfo.getDeviceTime());

				// 事件id
				onePV.put("event_id", String.valueOf(CommonUtil.generateEventId()));
				
				onePV.put("action", mRoute?"into":"leave");

			} catch (JSONException e) {
				TrackLog.e(TrackConstants.LOG_TAG,UploadPageTask.class, e.toString());
			}

			return onePV;
		} else {
			TrackLog.e(TrackConstants.LOG_TAG,UploadPageTask.class, "resume page is null.");
			return null;
		}
	}

}
