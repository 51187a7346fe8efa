/*
 * Builds a device record that adds root status, operator, network type, screen resolution, OS
 * version, device time, brand and model to the common fields. The inherited run then sends or
 * stores it like any other record.
 */
package com.lorvalix.track.manager;

import android.content.Context;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传用户手机系统、 网络类型、分辨率、操作系统等信息 在json中作为一个对象实体,发送到服务器端
 * 
 */
public class UploadAppInfoTask extends TrackTask {

	private static final String TYPE = "device";

	public UploadAppInfoTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected String getTaskType() {
		return TYPE;
	}

	@Override
	protected JSONObject parseJSON(JSONObject onePV) {
		try {
			onePV.put("type", TYPE);
			//root状态
			onePV.put("system_status", CommonUtil.getRootAuth() ? "ROOT": "NORMAL");
			//手机运营商
			onePV.put("mobile_operator", DeviceInfo.getMobileOperator());
			//网络类型
			onePV.put("net_type", DeviceInfo.getNetworkTypeWIFI2G3G());
			//手机分辨率
			onePV.put("device_screen_resolution", DeviceInfo.getScreenSize(mContext));
			//系统版本
			onePV.put("device_system_version", DeviceInfo.getOsVersion());
			//手机当前时间
			onePV.put("device_time", DeviceInfo.getDeviceTime());
			//手机品牌
			onePV.put("device_brand", DeviceInfo.getBrand());
			//具体型号信息
			onePV.put("device_model", DeviceInfo.getDeviceName());

		} catch (JSONException e) {
			TrackLog.e(TrackConstants.LOG_TAG,TrackTask.class, e.toString());
			// Returning null makes the inherited run log and drop the record instead of sending a
			// partial one.
			return null;
		}
		return onePV;
	}

}
