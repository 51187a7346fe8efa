/*
 * Builds custom event records with code, name, remark, label, id and time on top of the common
 * fields. The inherited run then sends or stores them.
 */
package com.lorvalix.track.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义事件。在json中作为一个对象实体,发送到服务器端
 * 
 */
public class UploadEventTask extends TrackTask {

	/** event日志类型 */
	private static String TYPE = "event";
	private String mEventCode;
	private String mEventName;
	private String mEventId;
	private String mEventLabel;
	private String mEventRemark;

	public UploadEventTask(Context mContext, String eventCode,
			String eventName, String eventId, String eventLabel,
			String eventRemark) {
		super();
		this.mContext = mContext;
		this.mEventCode = eventCode;
		this.mEventName = eventName;
		this.mEventId = eventId;
		this.mEventLabel = eventLabel;
		this.mEventRemark = eventRemark;
	}

	@Override
	protected String getTaskType() {
		return TYPE;
	}

	@Override
	protected JSONObject parseJSON(JSONObject onePV) {
		try {
			onePV.put("type", TYPE);
			// In org.json, putting a null value removes the key, so a null code, name, remark or
			// label leaves that key out of the record.
			onePV.put("event_code", mEventCode);
			onePV.put("event_name", mEventName);
			onePV.put("event_remark", mEventRemark);
			onePV.put("event_label", mEventLabel);
			// An id supplied by the caller is used as given; a null or empty one is replaced by
			// CommonUtil.generateEventId, so each event record carries an event_id.
			if (!TextUtils.isEmpty(mEventId)) {
				onePV.put("event_id", mEventId);
			} else {
				onePV.put("event_id", String.valueOf(CommonUtil.generateEventId()));
			}
			onePV.put("event_time", DeviceInfo.getDeviceTime());

		} catch (JSONException e) {
			TrackLog.e(TrackConstants.LOG_TAG,getClass(), e.toString());
			return null;
		}
		return onePV;
	}

}
