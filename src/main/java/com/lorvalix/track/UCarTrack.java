package com.lorvalix.track;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.manager.ScheduleTask;
import com.lorvalix.track.manager.UCarCrashHandler;
import com.lorvalix.track.manager.UploadAppInfoTask;
import com.lorvalix.track.manager.UploadErrorTask;
import com.lorvalix.track.manager.UploadEventTask;
import com.lorvalix.track.manager.UploadHistoryTask;
import com.lorvalix.track.manager.UploadPageTask;
import com.lorvalix.track.utils.AppInfo;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.DeviceInfo;
import com.lorvalix.track.utils.TrackLog;

/**
 * Static entry point. onResume, onPause and the user/mobile setters use the context saved by init,
 * so init must be called first.
 */
public class UCarTrack {
	private static Context sContext;

	/**
	 * 初始化 在代码里初始化
	 * 
	 * @param context
	 *            ：上下文
	 * @param sendPolicy
	 *            :发送策略 由业务方制定发送策略
	 * @param baseURL
	 *            :数据上传地址
	 * @param appName
	 *            :应用名称
	 * @param channelId
	 *            :渠道号
	 */

	public static void init(Context context, TrackConstants.SendPolicy sendPolicy,
			String baseURL, String appName, String channelId) {
		// Kept for the life of the process and used by every later call that takes no context.
		sContext = context;
		// Set before the post, so tasks queued right after init already see the upload address and
		// the policy.
		TrackConstants.BASE_URL = baseURL;
		// Clears the crash flag. While it is true, TrackTask.uploadData skips the network and
		// records are only stored.
		TrackConstants.APP_CRASHED = false;
		TrackConstants.SEND_POLICY = sendPolicy;
		// new Handler() binds to the calling thread's Looper, so init must run on a thread that
		// has one, such as the main thread. The body runs after init returns, so app name, channel
		// and device info are set a little later than the fields above.
		new Handler().post(new Runnable() {
            public void run() {
        		AppInfo.setAppName(sContext, appName);
        		AppInfo.setChannelId(sContext, channelId);
        		DeviceInfo.init(sContext);
        		CommonUtil.generateSession(sContext);
        		new UploadAppInfoTask(sContext).execute();

        		// History upload runs once on every init, whatever the policy. Only POST_INTERVAL
        		// adds the periodic upload every 5 minutes.
        		new UploadHistoryTask(sContext).execute();
        		if(TrackConstants.SendPolicy.POST_INTERVAL == TrackConstants.SEND_POLICY){
        			new ScheduleTask(sContext).execute();
        		}
            }
        });
		
	}

	/**
	 * 设置自定义异常捕获
	 * @param context
	 */
	public static void setCrashHandler(Context context) {
		UCarCrashHandler.getInstance().init(context);
	}

	/**
	 * 设置用户id
	 * 
	 * @param userId
	 *            用户id
	 */
	public static void setUserId(String userId) {
		CommonUtil.setUserId(sContext, userId);
	}

	/**
	 * 移除用户id
	 */
	public static void removeUserId() {
		CommonUtil.removeUserId(sContext);
	}

	/**
	 * 设置手机号码
	 * 
	 * @param mobile
	 *            手机号码
	 */
	public static void setMobile(String mobile) {
		CommonUtil.setMobile(sContext, mobile);
	}

	/**
	 * 移除手机号码
	 */
	public static void removeMobile() {
		CommonUtil.removeMobile(sContext);
	}

	/**
	 * 设置是否为调试者模式
	 * 
	 * @param isEnableDebug
	 *            是否打开调试模式
	 */

	public static void setDebugEnabled(boolean isEnableDebug) {
		TrackConstants.DebugEnabled = isEnableDebug;
	}

	/**
	 * 页面统计 ---进入界面，自动以Activity名字为PageCode(该方法需要在界面（Activity）进入时调用)
	 * 
	 * @param activity
	 */

	public static void onResume(Activity activity) {
		// The remark is "", so the matching onPause must also use "" to find this entry.
		String pageCode = CommonUtil.getActivityName(activity);
		onResume(pageCode, "");
	}
	/**
	 * 页面统计 ---进入界面(该方法需要在界面（Fragment）进入时调用)
	 * 
	 * @param fragment
	 */
	@TargetApi(23)
	public static void onResume(Fragment fragment) {
		// A null fragment is logged and nothing is queued.
		if( fragment == null){
			TrackLog.e(TrackConstants.LOG_TAG,UCarTrack.class, "onResume: fragment is null.");
			return;
		}
		// Fully qualified class name, so onPause(Fragment) on the same class yields the same page
		// code.
		String pageCode = fragment.getClass().getName();
		onResume(pageCode);
	}

	/**
	 * 页面统计 ---进入界面(该方法需要在界面（Activity/Fragment）进入时调用)
	 * 
	 * @param pageCode
	 */
	public static void onResume(String pageCode) {
		onResume(pageCode, "");
	}
	/**
	 * 页面统计 ---进入界面(该方法需要在界面（Activity/Fragment）进入时调用)
	 * 
	 * @param pageCode
	 * @param pageRemark
	 */
	public static void onResume(String pageCode, String pageRemark) {
		// true marks entry. The task records the page under pageCode + pageRemark and sends only a
		// start time.
		new UploadPageTask(sContext, pageCode, pageRemark, true)
				.execute();
	}

	/**
	 * 页面统计 ---离开界面，自动以Activity名字为pageCode(该方法需要在界面（Activity）离开时调用)
	 * 
	 * @param activity
	 */

	public static void onPause(Activity activity) {
		String pageCode = CommonUtil.getActivityName(activity);
		onPause(pageCode, "");
	}
	/**
	 * 页面统计 ---离开界面，自动以Fragment名字为pageCode(该方法需要在界面（Fragment）离开时调用)
	 * 
	 * @param fragment
	 */
	@TargetApi(23)
	public static void onPause(Fragment fragment) {
		if (fragment == null) {
			TrackLog.e(TrackConstants.LOG_TAG, UCarTrack.class,
					"onPause:fragment is null.");
			return;
		}
		String pageCode = fragment.getClass().getName();
		onPause(pageCode);
	}
	/**
	 * 页面统计 ---离开界面(该方法需要在界面（Activity）离开时调用)
	 * 
	 * @param pageCode
	 */
	
	public static void onPause(String pageCode) {
		onPause(pageCode, "");
	}
	/**
	 * 页面统计 ---离开界面(该方法需要在界面（Activity/Fragment）离开时调用)
	 * 
	 * @param pageCode
	 * @param pageRemark
	 */
	public static void onPause(String pageCode, String pageRemark) {
		// false marks leave. A record is produced only if an entry with the same pageCode +
		// pageRemark was recorded earlier. Otherwise nothing is sent or stored.
		new UploadPageTask(sContext, pageCode, pageRemark, false)
				.execute();
	}

	/**
	 * 事件统计--用于统计按钮或其控件响应事件
	 * 
	 * @param context
	 * @param eventCode
	 *            代码段
	 */
	public static void onEvent(Context context, String eventCode) {
		onEvent(context, eventCode, "");
	}
	/**
	 * 事件统计--用于统计按钮或其控件响应事件
	 * 
	 * @param context
	 * @param eventCode
	 *            代码段
	 * @param eventName
	 *            事件描述
	 */
	public static void onEvent(Context context, String eventCode,
			String eventName) {
		// An empty trackId makes UploadEventTask generate the event id.
		onEvent(context, eventCode, eventName, "", "", "");
	}
	/**
	 * 事件统计--用于统计按钮或其控件响应事件
	 * 
	 * @param context
	 * @param eventCode
	 *            代码段
	 * @param eventName
	 *            事件描述
	 * @param jsonRemark
	 *            事件备注(json格式)
	 */
	public static void onEvent(Context context, String eventCode,
			String eventName, String jsonRemark) {
		onEvent(context, eventCode, eventName, "", "", jsonRemark);
	}
	/**
	 * 事件统计--用于统计按钮或其控件响应事件
	 * 
	 * @param context
	 * @param eventCode
	 *            代码段
	 * @param eventName
	 *            事件描述
	 * @param trackId
	 *            事件id，该id必须为数字，且不能和已使用的id重复，否则会导致统计不准
	 * @param label
	 *            自定标签
	 * @param jsonRemark
	 *            事件备注(json格式)
	 */
	public static void onEvent(Context context, String eventCode,
			String eventName, String trackId, String label, String jsonRemark) {
		// Uses the passed context, not the one saved by init.
		new UploadEventTask(context, eventCode, eventName, trackId, label,
				jsonRemark).execute();
	}

	/**
	 * 异常统计。
	 * 
	 * @param context
	 * @param remark
	 *            异常描述
	 */
	public static void onError(Context context, String remark) {
		// All public overloads report type "error". With no exception, null is passed to
		// getErrorInfo.
		onError(context, "error", remark, null);
	}
	
	/**
	 * 异常统计。
	 * 
	 * @param context
	 * @param e
	 *            异常
	 */
	public static void onError(Context context, Exception e) {
		onError(context, "error", "", e);
	}

	private static void onError(Context context, String errorType,
			String remark, Exception e) {
		String errorStack = CommonUtil.getErrorInfo(e);
		new UploadErrorTask(context, errorType, remark, errorStack).execute();
	}

}
