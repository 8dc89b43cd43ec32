/*
 * Runs a timed SMS send in the background whenever the screen is started or re-delivered with an
 * "id" extra. It shows a short prompt with a button that opens LoadingActivity and one that
 * deletes waiting send records. startSendTesk loads the saved timing entries from DataService on a
 * new thread and finds the entry with the matching id. It turns each of that entry's contacts into
 * a personalized send record through sendsms and getSMsIdList, then removes the entry and saves
 * the rest. smsContent is a field set just before sendsms, so getSMsIdList can read the template.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.SMSSendRecordEntity;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DialogFixSendSmsActivity extends Activity {

	private static String TAG = "DialogFixSendSmsActivity";
	private TextView dialog_startapp = null;
	private LinearLayout dialog_cancel = null;
	private Context context = null;
	/**
	 * Holds the timing entries most recently loaded by a send thread. Each thread reassigns it
	 * before searching.
	 */
	private ArrayList<HashMap<String, Object>> cashData;
	/**
	 * Template of the entry being sent. getSMsIdList reads it, so it must be set before sendsms is
	 * called.
	 */
	private String smsContent;
	private int timeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_sending_sms);
		context = this;

		dialog_startapp = (TextView) this.findViewById(R.sending_sms.dialog_startapp);
		dialog_cancel = (LinearLayout) this.findViewById(R.sending_sms.dialog_cancel);

		dialog_startapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DialogFixSendSmsActivity.this,
						LoadingActivity.class);
				DialogFixSendSmsActivity.this.startActivity(i);
				DialogFixSendSmsActivity.this.finish();
			}
		});
		dialog_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> out_error_holder = new HashMap<String, String>();
				// Passes only the wait state, with no record id, so the removal is chosen by state
				// alone. Errors land in out_error_holder, which is not read afterwards.
				AppContent.dao_sms_sr.delSMSSendRecord2State(
						String.valueOf(SMSSendRecordEntity.SEND_RECORD_STATE_WAIT),
						out_error_holder);
				DialogFixSendSmsActivity.this.finish();
			}
		});

		startSendTesk(getIntent());

		final Timer timer = new Timer();
		// The first tick comes 500 ms after scheduling and calls finish(), so the screen closes about
		// half a second after opening; the timer is cancelled with it.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				
				// timeCount is only counted while AppContent.willBeSendSmsId is non-empty. Because
				// of the finish and cancel below, at most one tick runs.
				if (AppContent.willBeSendSmsId != null
						&& !AppContent.willBeSendSmsId.isEmpty()) {
					if (timeCount > 600000) {
						Log.i(TAG, " 发送短信超时退出！");
					}
					timeCount ++;
				}
				DialogFixSendSmsActivity.this.finish();
				timer.cancel();
			}
		}, 500, 500);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The id comes from the new intent, so each timed send delivered here is run.
		startSendTesk(intent);
	}

	private void startSendTesk(final Intent i) {
		// -1 marks a missing id. In that case no thread is started and nothing is sent.
		final int id = i.getIntExtra("id", -1);
		if (id != -1) {
			new Thread() {
				public void run() {

					try {
						// Loading runs off the main thread. If it throws, an empty list is used,
						// so nothing matches and the saved data is left as it was.
						cashData = DataService.getTimingData(context);
					} catch (Exception e) {
						Log.e("TestCashDataActivity", "CashUtil.readCash:" + e);
						cashData = new ArrayList<HashMap<String, Object>>();
					}

					if (cashData == null) {
						return;
					}

					for (HashMap<String, Object> timing : cashData) {
						// The stored id is cast and unboxed directly, so an entry without an
						// Integer "id" throws and ends the thread.
						if (((Integer) timing.get("id")).intValue() == id) {

							smsContent = timing.get("sms_content").toString();
							Log.i("send",
									"触发事件1:" + smsContent + "  联系人:"
											+ timing.get("linkman_data")
													.toString());
							sendsms((ArrayList<HashMap<String, Object>>) timing
									.get("linkman_data"));
							// Removing during the for-each works only because the break below
							// leaves the loop at once. Another iteration would throw
							// ConcurrentModificationException. The shortened list is then saved,
							// so each timed entry is sent once.
							cashData.remove(timing);

							DataService.saveTimingData(cashData, context);
							break;
						}
					}

				}
			}.start();

		}
	}

	/**
	 * 执行发送短信程序
	 * 
	 * @param lv_Data
	 */
	private void sendsms(ArrayList<HashMap<String, Object>> lv_Data) {
		// A null contact list sends nothing. Each item keeps its contact fields under "lm_data",
		// and those inner maps are what getSMsIdList reads.
		if (lv_Data != null) {
			ArrayList<HashMap<String, String>> lm_datalist = new ArrayList<HashMap<String, String>>();
			for (HashMap<String, Object> item : lv_Data) {
				HashMap<String, String> linkman = (HashMap<String, String>) item
						.get("lm_data");
				// 测试数据输出
				Set<Map.Entry<String, String>> entries = linkman.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					Log.e("send", entry.getKey() + " " + entry.getValue());
				}
				Log.e("send", "------------------");
				lm_datalist.add(linkman);
			}

			// --------插入数据------------------------
			ArrayList<Integer> sendtolist_int = getSMsIdList(lm_datalist);
			ArrayList<String> sendtolist = new ArrayList<String>();
			for (Integer i : sendtolist_int) {
				sendtolist.add(i.toString());
			}
			// ------------------------------------end---------------------------------------------------

			try {
				Log.e("send", "发送成功");
			} catch (IllegalArgumentException e) {
				Log.e("send", "" + e);
			}

		}
	}

	/**
	 * 把待发送的短信插入到短信发送记录里,然后返回要插入的短信id number
	 * 
	 * @param list
	 *            要发送给的联系人
	 * @return
	 */
	private ArrayList<Integer> getSMsIdList(ArrayList<HashMap<String, String>> list) {
		List<HashMap<String, String>> listSms = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> recordIds = null;
		if (list != null) {
			int i = 0;
			// The same template serves every contact. replace returns a new string, so oldSms
			// keeps the marker for the next contact.
			String oldSms = smsContent;
			for (HashMap<String, String> item : list) {
				String newSms = "";
				String nickname = item.get("linkman_nickname");
				String name = item.get("linkman_name");
				// A nickname is used if it is non-blank and not the literal text "null". Otherwise
				// a non-blank name is used, and failing that a fixed fallback word. For example,
				// nickname "  " and name "Li" give the template with its marker replaced by "Li".
				if (nickname != null && !nickname.trim().equals("") && !nickname.trim().equals("null")) {
					newSms = oldSms.replace("の㊣宀", nickname);
				} else if (name != null && !name.trim().equals("")) {
					newSms = oldSms.replace("の㊣宀", item.get("linkman_name"));
				} else {
					newSms = oldSms.replace("の㊣宀", "您");
				}

				// Each record starts with send state "0", template id "-1" and scheduled task "0".
				// The sending number and the end time are left empty.
				HashMap<String, String> itemSms = new HashMap<String, String>();
				itemSms.put("link_man_id",
						item.get("linkman_id"));
				itemSms.put("sms_content",
						newSms);
				itemSms.put("sms_send_state",
						"0");
				itemSms.put(
						"sms_recieve_num",
						item.get("linkman_phone"));
				itemSms.put("sms_template_id",
						"-1");
				itemSms.put("sms_send_num",
						"");

				// The time is read once per contact and used for the added, scheduled and start
				// times, so these three match within a record.
				String nowtime = StringUtil.getNowTime();
				itemSms.put(
						"add_send_record_time",
						nowtime);
				itemSms.put(
						"scheduled_task_id",
						"0");
				itemSms.put(
						"sms_scheduled_send_time",
						nowtime);
				itemSms.put(
						"sms_send_start_time",
						nowtime);
				itemSms.put(
						"sms_send_end_time",
						"");

				listSms.add(itemSms);
				i++;
			}
			Log.i("sms", i + ":" + listSms.toString());

			// ---------------------添加发送短信记录------------------------------------
			HashMap<String, String> out_error_holder = new HashMap<String, String>();

			// All records are added in one call, and the returned ids become this method's result.
			// Any error text in out_error_holder is not checked here.
			recordIds = AppContent.dao_sms_sr.addSMSSendRecord(listSms,
					out_error_holder);
		}

		return recordIds;
	}
}
