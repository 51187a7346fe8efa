package com.lorvalix.track.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.http.HttpClient;
import com.lorvalix.track.manager.db.TableDTO;
import com.lorvalix.track.manager.db.TrackDao;
import com.lorvalix.track.utils.CommonUtil;
import com.lorvalix.track.utils.TrackLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传历史数据的任务
 *
 */
public class UploadHistoryTask extends TrackTask {

	/**
	 * Hides TrackTask.mContext. All code in this class reads this field.
	 */
	private Context mContext;
	private static Object BLOCK = new Object();

	public UploadHistoryTask(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	public void run() {
		// Everything is caught here, because a task that throws under scheduleAtFixedRate is not
		// run again. This keeps ScheduleTask repeating.
		try { 
			// 如果没有网络就不尝试上传历史任务
			if (!CommonUtil.isNetworkAvailable(mContext)) {
				TrackLog.d(TrackConstants.LOG_TAG,getClass()," UploadHistoryTask.isNetworkAvailable is false.");
				return;
			}
			// Static lock, so one history upload runs at a time across all instances and rows are
			// not sent twice before deletion.
			synchronized (BLOCK) {
				TrackDao trackDao = new TrackDao(mContext);
				List<TableDTO> eventList;
				boolean uploadResult;
				// Rows are deleted only after the server accepts them. The loop ends when a batch
				// fails, its rows can't be deleted, or the table is empty, since an empty list makes
				// uploadData return false.
				while (true) {
					eventList = trackDao.getEventDataList();
					uploadResult = uploadData(eventList);
					if (uploadResult) {
						if (!trackDao.deleteEventData(eventList))
							break;
					} else {
						break;
					}
				}

				// Error rows go one per request, stopping at the first failure (to send or to
				// delete) or when none are left.
				while (true) {
					TableDTO errorTask = trackDao.getErrorData();
					if(errorTask != null && !TextUtils.isEmpty(errorTask.getData())){
						eventList = new ArrayList<TableDTO>();
						eventList.add(errorTask);
						uploadResult = uploadData(eventList);
						if (uploadResult) {
							if (!trackDao.deleteErrorData(eventList))
								break;
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}

		} catch (Exception e) {
			TrackLog.e(TrackConstants.LOG_TAG, e);
		}
	}

	@Override
	protected String getTaskType() {
		return "history";
	}
	
	/**
	 * run is overridden, so this is never used for history.
	 */
	@Override
	protected JSONObject parseJSON(JSONObject onePV) {
		return null;
	}
	
	/**
	 * Rows already hold JSON text and are joined raw: {"a":1} and {"b":2} give q =
	 * {"data":[{"a":1},{"b":2}]}.
	 */
	private boolean uploadData (List<TableDTO> eventList){
		boolean result = false;
		if(eventList != null && !eventList.isEmpty()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("[");
			for(int i = 0 ;i<eventList.size();i++){
				if(i != 0){ // 从第二个开始 就要逗号
					buffer.append(",");
				}
				buffer.append(eventList.get(i).getData());
			}
			buffer.append("]");
			Map<String , String > params = new HashMap<String, String>();
			params.put("q", "{\"data\":" + buffer + "}");
			
			HttpClient http = new HttpClient();
			String response = http.post(TrackConstants.BASE_URL, params);
			
			try {  
				JSONObject obj = new JSONObject(response);
				int code = obj.optInt("code");
				if (1 == code) {
					result = true;
				}
			} catch (Exception e) {
			}
			if (!result) {
				TrackLog.d(TrackConstants.LOG_TAG,getClass(), " upload historyData to server is error.");
			}
		}
		return result;
	}
}
