/*
 * Builds exception records carrying an error code, remark, stack text and time. Queued through
 * execute, it follows the send policy like the other tasks. saveCrashToDB runs the same build
 * steps on the calling thread instead and always writes to the database, with no upload attempt.
 */
package com.lorvalix.track.manager;

import android.content.Context;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传统计错误的日志信息 在json中作为一个对象实体,发送到服务器端
 * 
 */
public class UploadErrorTask extends TrackTask {
	private String mErrorType;
	private String mErrorRemark;
	private String mErrorStack;

	/** error日志类型 */
	private static final String TYPE = "exception";

	public UploadErrorTask(Context mContext, String errorType,
			String errorRemark, String errorStack) {
		super();
		this.mContext = mContext;
		this.mErrorType = errorType;
		this.mErrorRemark = errorRemark;
		this.mErrorStack = errorStack;
	}

	@Override
	protected String getTaskType() {
		return TYPE;
	}

	@Override
	protected JSONObject parseJSON(JSONObject onePV) {
		try {
			// The type value exception is what saveData checks to route this record into the error
			// table.
			onePV.put("type", TYPE);
			// 异常的类型
			onePV.put("exception_code", mErrorType);
			// 异常的信息
			onePV.put("exception_remark", mErrorRemark);
			// 异常的具体信息
			onePV.put("exception_stack", mErrorStack);
			// 发送时间
			onePV.put("exception_time", DeviceInfo.getDeviceTime());

		} catch (JSONException e) {
			TrackLog.e(TrackConstants.LOG_TAG,TrackTask.class, e.toString());
			return null;
		}
		return onePV;
	}

	/**
	 * 保存崩溃数据到数据库
	 */
	public void saveCrashToDB() {
		try {
			JSONObject onePV = prepareCommonJSON(mContext);
			JSONObject parseJSON = parseJSON(onePV);
			if (parseJSON != null) {
					// This path stores the record whatever the send policy, so it is uploaded
					// later by the history task.
					saveData(parseJSON);// 先把数据缓存起来
			} else {
				TrackLog.d(TrackConstants.LOG_TAG,getClass(),
						" parseJSON error.");
			}
		} catch (Exception e) {
			TrackLog.e(TrackConstants.LOG_TAG,e);
		}
	}

}
