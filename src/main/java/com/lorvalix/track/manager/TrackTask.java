/*
 * Base for tracking records. execute queues the task on one shared single-thread executor. run
 * builds a JSON record from common app, device, session and user fields, lets the subclass add its
 * own fields, and then sends or stores it. Under POST_NOW the record is posted at once and written
 * to the database only if the post fails; under any other policy it is stored for a later history
 * upload.
 */
package com.lorvalix.track.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.http.HttpClient;
import com.lorvalix.track.manager.db.TrackDao;
import com.lorvalix.track.utils.AppInfo;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackTask implements Runnable {
	
	Context mContext;
	/**
	 * Shared by every subclass and guarded by the TrackTask.class lock. With one thread, tasks
	 * queued by execute run one at a time in submit order.
	 */
	static ScheduledExecutorService sExecutorService = null;

	/**
	 * Subclasses add their type-specific fields to the common record and return it, or return null
	 * so that run logs and drops the record.
	 */
	protected abstract JSONObject parseJSON(JSONObject onePV);

	protected abstract String getTaskType();

	public void execute() {
		synchronized (TrackTask.class) {
			if (sExecutorService == null || sExecutorService.isShutdown()) {
				sExecutorService = Executors.newScheduledThreadPool(1);
			}
			sExecutorService.execute(this);
		}
	}

	protected JSONObject prepareCommonJSON(Context context) throws JSONException {
		JSONObject onePV = new JSONObject();
		onePV.put("time", DeviceInfo.getDeviceTime());
		onePV.put("app_version", AppInfo.getAppVersion(context));
		onePV.put("app_name", AppInfo.getAppName(context));
		// A new session id is generated when CommonUtil judges the session over; otherwise the
		// stored one is reused.
		onePV.put("session_id", (CommonUtil.isNewSession(context))? CommonUtil.generateSession(context)
				:CommonUtil.getSessionId(context));
		onePV.put("channel", AppInfo.getChannelId(context));
		onePV.put("latitude", DeviceInfo.getLatitude());
		onePV.put("longitude", DeviceInfo.getLongitude());
		onePV.put("device_imei", DeviceInfo.getDeviceIMEI());
		onePV.put("device_udid", DeviceInfo.getDeviceId());
		onePV.put("platform", "android");

		// Mobile and user_id are added only when non-empty, so unset values leave the keys out.
		String mobile = CommonUtil.getMobile(context);
		String user_id = CommonUtil.getUserId(context);
		if (!TextUtils.isEmpty(mobile)) 
			onePV.put("mobile", mobile);
		if (!TextUtils.isEmpty(user_id)) 
			onePV.put("user_id", user_id);
		
		return onePV;
	}

	@Override
	public void run() {
		try {  
			JSONObject onePV = prepareCommonJSON(mContext);
			JSONObject parseJSON = parseJSON(onePV);

			if (parseJSON != null) {
				// 上传策略是：立马上传SendPolicy.POST_NOW的，先upload，upload成功了就不save
				if (TrackConstants.SendPolicy.POST_NOW == TrackConstants.SEND_POLICY) {
					boolean isSuccess = uploadData(parseJSON);
					if (!isSuccess)// 上传不成功就Save
						saveData(parseJSON);
				} else {
					// 其他上传策略
					saveData(parseJSON);// 先把数据缓存起来
				}
			} else {
				TrackLog.d(TrackConstants.LOG_TAG,getClass(), " parseJSON error.");
			}
		} catch (Exception e) {
			TrackLog.e(TrackConstants.LOG_TAG,e);
		}
	}

	/**
	 * 数据上传服务器
	 * 
	 * @param parseJSON
	 * @return true 数据上传成功 false 数据上传失败
	 */
	protected boolean uploadData(JSONObject parseJSON) {

		boolean result = false;

		JSONArray pvArray = new JSONArray();
		pvArray.put(parseJSON);

		Map<String, String> params = new HashMap<String, String>();
		// The server gets one form field q holding {"data":[record]}, the same envelope the
		// history upload uses for batches.
		params.put("q", "{\"data\":" + pvArray.toString() + "}");

		// No request is made after a crash or without network; result stays false, so run falls
		// back to saving the record.
		if (!TrackConstants.APP_CRASHED && CommonUtil.isNetworkAvailable(mContext)) {
			HttpClient http = new HttpClient();
			String response = http.post(TrackConstants.BASE_URL, params);
			try {
				JSONObject obj = new JSONObject(response);
				int code = obj.optInt("code");
				// Only a code field equal to 1 counts as success; a missing code reads as 0, and
				// an unparseable response is swallowed, so both count as failure.
				if (1 == code) {
					result = true;
				}
			} catch (Exception e) {
			}
		}
		if (!result) {
			TrackLog.e(TrackConstants.LOG_TAG,getClass(), " upload data to server is error.");
		}
		return result;
	}

	/**
	 * 缓存数据到DB
	 * 
	 * @param parseJSON
	 */
	protected void saveData(JSONObject parseJSON) {
		TrackDao trackDao = new TrackDao(mContext);
		// Records typed exception go to the error table and all others to the event table, which
		// the history upload drains separately.
		if ("exception".equals(parseJSON.optString("type"))) {
			trackDao.insertError(parseJSON.toString());
		} else {
			trackDao.insertEvent(parseJSON.toString());
		}

	}
}
