/*
 * Shows a "more" menu screen whose list rows open other screens, show feedback, share a text, or
 * close this activity. onCreate finds the views, sets the settings button listener and fills the
 * list, in that order. MoreAdapter stores each row's position in the row's tag, and the click
 * listener maps that position back to the row order built in getData. Sharing goes through share,
 * which sends either a bundled default string, a cached text saved the same day, or text fetched
 * in the background, then cached and passed to a share chooser.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.uibase.NavigBarTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.AdView;
import net.youmi.android.AdViewListener;

/**
 * 更多
 * 
 */
public class MoreActivity extends Activity {

	private static final String TAG = "MoreActivity";
	private static final String ICON = "icon";
	private static final String NAME = "name";
	private Button btSetting;
	private ListView list;
	private Context context;
	private AdView adView;
	private RelativeLayout root;
	/**
	 * Stays null until the first ad switch, so a non-null value means the close icon has already
	 * been added to root.
	 */
	private ImageView delete;
	/** 分享内容的缓存对象 */
	private HashMap<String, String> cashData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more);
		context = this;
		// initUi must run before getData, because getData sets the adapter on the list that initUi
		// finds.
		initUi();
		initListener();
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so that analytics sees each visit to this
		// screen.
		MobclickAgent.onResume(context);
		// Runs on every resume so the "more" tab is highlighted again when the user returns from
		// another screen.
		new NavigBarTool(this).hightlightTab(R.id.tab_more);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}

	private void initUi() {
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (AdView) findViewById(R.id.adView);
		btSetting = (Button) findViewById(R.more_id.bt_setting);
		// The ad listener is installed only when the remote config value equals "true"; any other
		// value hides the ad view instead.
		String config = MobclickAgent.getConfigParams(context, "ad_switcher");
		if (config.equals("true")) {
			adView.setAdViewListener(new AdViewListener() {

				public void onConnectFailed(AdView view) {
				}

				public void onAdViewSwitchedAd(AdView view) {
					// 折叠广告
					if (delete == null) {
						// On the first ad switch the list moves below the ad and a close icon is
						// placed under the top bar at the right; the null check on delete keeps
						// later switches from adding it again. list is assigned further down in
						// initUi, but this callback only runs later, once list is set.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, R.id.adView);
						list.setLayoutParams(layoutParams);
						list.setStackFromBottom(true);
						list.setSelection(0);
						delete = new ImageView(context);
						delete.setImageResource(R.drawable.delete);
						RelativeLayout.LayoutParams delParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						delParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
						delParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						delete.setLayoutParams(delParams);
						delete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Removes both the ad and the close icon and anchors the list
								// under the top bar again, undoing the layout change above.
								root.removeView(adView);
								root.removeView(delete);
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) list
										.getLayoutParams();
								layoutParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
								list.setLayoutParams(layoutParams);
								list.setStackFromBottom(false);
							}

						});
						root.addView(delete, delParams);
					}
				}
			});
		} else {
			adView.setVisibility(View.GONE);
		}

		list = (ListView) findViewById(R.layout_more.list);
		// A transparent selector is used because each row supplies its own selector background in
		// MoreAdapter.
		list.setSelector(android.R.color.transparent);
	}

	private void initListener() {
		btSetting.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreActivity.this, SmsSettingActivity.class));
			}

		});
	}

	private void getData() {
		// Builds ten rows in display order; the two maps with no keys, at positions 2 and 7,
		// become hidden spacers. These positions must match both switch statements in
		// MoreAdapter.getView, so inserting a row means renumbering those cases.
		List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_wodechenghuguanli_1_0);
		map.put(NAME, "我的称呼管理");
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_wodeqianmingguanli_1_0);
		map.put(NAME, "我的签名管理");
		listData.add(map);

		map = new HashMap<String, Object>();
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_yijianfankui_1_0);
		map.put(NAME, "意见反馈");
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_fenxiang_1_0);
		map.put(NAME, "分享");
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_tuijian_1_0);
		map.put(NAME, "应用推荐");
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_chakanjiaocheng_1_0);
		map.put(NAME, "查看功能特点");
		listData.add(map);

		map = new HashMap<String, Object>();
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_guanyu_1_0);
		map.put(NAME, "关于");
		listData.add(map);

		map = new HashMap<String, Object>();
		map.put(ICON, R.drawable.icon_tuichu_1_0);
		map.put(NAME, "退出");
		listData.add(map);
		list.setAdapter(new MoreAdapter(context, listData));
		// Dividers are removed because rows are grouped by their top, center and bottom
		// backgrounds.
		list.setDivider(null);
	}

	private void feedback() {
		// Shows a two-button message dialog: the first button opens the feedback screen through
		// UMFeedbackService and then closes the dialog, and the second only closes it.
		final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
		dialog.setSfsTitle("发送短信给豆豆的产品经理").setSfsMessage("你有什么建议或投诉吗？\n     请发短信给我们吧！").setButton1ClickListener("好",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UMFeedbackService.openUmengFeedbackSDK(context);
						dialog.cancel();
					}
				}).setButton2ClickListener("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Turns each map from getData into either a hidden spacer or an item row with an icon, a
	 * title, a background that depends on its position, and a click action.
	 */
	class MoreAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> listData;
		private Context context;
		private LayoutInflater inflater;

		MoreAdapter(Context c, List<HashMap<String, Object>> listData) {
			context = c;
			this.listData = listData;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> map = listData.get(position);
			ViewHolder vh = null;
			// Maps without an icon are spacers: a fresh view is inflated, made not clickable and
			// hidden, and the view passed in for reuse is ignored.
			if (!map.containsKey(ICON)) {
				convertView = inflater.inflate(R.layout.index_item_02, null);
				convertView.setClickable(false);
				convertView.setVisibility(View.GONE);
			} else {
				// A recycled view is reused only if it carries a tag; this method tags item rows
				// with their ViewHolder and never tags spacers.
				if (convertView != null && convertView.getTag() != null) {
					vh = (ViewHolder) convertView.getTag();
				} else {
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.index_item_01, null);
					vh.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_item_bg);
					vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_item_01);
					vh.tv_title = (TextView) convertView.findViewById(R.id.tv_item_02);
					convertView.setTag(vh);
				}
				if (map.containsKey(ICON)) {
					vh.iv_icon.setBackgroundResource((Integer) map.get(ICON));
				}
				if (map.containsKey(NAME)) {
					vh.tv_title.setText((String) map.get(NAME));
				}
				// Rows 0–1, 3–6 and 8–9 each form a block, with top and bottom selectors at the
				// block ends; rows 4 and 5 fall to the default center selector.
				switch (position) {

				case 0:
				case 3:
				case 8:
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_top);
					break;
				case 1:
				case 6:
				case 9:
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
					break;
				default:
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
					break;
				}
				// The click listener reads this tag back, so a reused row always acts on its
				// current position.
				vh.rl_bg.setTag(position);
				vh.rl_bg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent;
						// Each case sends the same event key to MobclickAgent and to
						// AppContent.postBackLogService before or after starting its screen.
						switch ((Integer) v.getTag()) {
						// 我的称呼管理
						case 0:
							intent = new Intent(MoreActivity.this, MyNameActivity.class);
							intent.putExtra("title", getResources().getString(R.string.my_name_title));
							startActivity(intent);

							MobclickAgent.onEvent(context, "more_click", "more_click_wdcf");
							AppContent.postBackLogService.noticeAopUserLog("more_click_wdcf");
							break;
						// 我的签名管理
						case 1:
							// Opens the same activity as row 0; only the "title" extra differs.
							intent = new Intent(MoreActivity.this, MyNameActivity.class);
							intent.putExtra("title", getResources().getString(R.string.name_title));
							startActivity(intent);
							MobclickAgent.onEvent(context, "more_click", "more_click_qm");
							AppContent.postBackLogService.noticeAopUserLog("more_click_qm");
							break;
						case 3:
							UMFeedbackService.openUmengFeedbackSDK(context);
							MobclickAgent.onEvent(context, "more_click", "more_click_feedback");
							AppContent.postBackLogService.noticeAopUserLog("more_click_feedback");
							break;
						// 分享
						case 4:
							MobclickAgent.onEvent(context, "more_click", "more_click_share");
							AppContent.postBackLogService.noticeAopUserLog("more_click_share");
							share();
							break;
						// 应用推荐
						case 5:
							MobclickAgent.onEvent(context, "more_click", "more_click_recommend");
							AppContent.postBackLogService.noticeAopUserLog("more_click_recommend");
							intent = new Intent(MoreActivity.this, RecommendActivity.class);
							startActivity(intent);
							break;
						case 6:
							MobclickAgent.onEvent(context, "more_click", "more_click_tutorial");
							AppContent.postBackLogService.noticeAopUserLog("more_click_tutorial");
							intent = new Intent(MoreActivity.this, TutorialActivity.class);
							startActivity(intent);
							break;
						case 8:
							MobclickAgent.onEvent(context, "more_click", "more_click_about");
							AppContent.postBackLogService.noticeAopUserLog("more_click_about");
							intent = new Intent(MoreActivity.this, AboutActivity.class);
							startActivity(intent);
							break;
						case 9:
							// Closes only this activity.
							finish();
							break;
						default:
							break;
						}
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv_icon;
			RelativeLayout rl_bg;
			TextView tv_title;
		}

	}

	/**
	 * 分享
	 */
	private void share() {
		// The cache is read from DataService on the first share only; later shares reuse the
		// in-memory map. If the read throws, an empty map is stored so that an online share
		// fetches fresh text.
		String message = new String();
		// 首次分享时先读取缓存；有网络时，缓存为当天数据则直接使用，否则从服务器端获取
		if (cashData == null) {
			try {
				cashData = DataService.getShareContentData(context);
			} catch (Exception e) {
				Log.e(TAG, "CashUtil.readCash:" + e);
				cashData = new HashMap<String, String>();
			}

		}
		// Offline, the bundled share text is sent and the cache is not used.
		if (!isConnectInternet()) {
			message = getString(R.string.share_content);
			sendShareContent(message);
		} else {
			if (cashData == null || cashData.isEmpty()) {
				getShareContent();
			} else {
				// Cached text is used only if its "current_time" key equals today's key from
				// getDate; a key from any earlier day triggers a new fetch.
				if (getDate().equals(cashData.get("current_time"))) {
					message = cashData.get("data");
					sendShareContent(message);
				} else {
					getShareContent();
				}
			}
		}
	}

	private void saveShareContent(HashMap<String, String> result) {
		// The in-memory cache is replaced before the null check, so a failed fetch leaves it empty
		// and the next online share fetches again; only a non-null result is written through
		// DataService.
		cashData = new HashMap<String, String>();
		String message = new String();
		if (result != null) {
			message = result.get("share_content_key");
			cashData.put("data", message);
			cashData.put("current_time", getDate());
			// 将分享内容存入缓存
			DataService.saveShareContentData(cashData, context);
		} else {
			message = getString(R.string.share_content);
		}
		sendShareContent(message);
	}

	private String getDate() {
		// Calendar.getInstance uses the device's default time zone, so the key changes at local
		// midnight.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH);// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		// Builds the day key from year, Calendar's zero-based month index and day of month, joined
		// by "-" so that no two days share a key. It is compared only with keys made by this method.
		return mYear + "-" + mMonth + "-" + mDay;
	}

	private void getShareContent() {
		// Fetches share text off the UI thread while a spinner dialog blocks the screen, then
		// hands the result to saveShareContent on the UI thread.
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			// Built when the task is constructed, on the thread that calls getShareContent.
			ProgressDialog mypDialog = new ProgressDialog(context);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setMessage("加载数据……");
				mypDialog.show();
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				// Sends an empty parameter map; a null return is handled in saveShareContent.
				return AppContent.smsRecommendService.getShareContent(new HashMap<String, String>());
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				super.onPostExecute(result);
				// The spinner is dismissed before saveShareContent opens the share chooser.
				mypDialog.cancel();
				saveShareContent(result);
			}
		}.execute();
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @return 网络是否可用
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo(); // 获取网络状态
		// With no active network, getActiveNetworkInfo returns null and the method reports no
		// connection.
		if (networkInfo != null) { // 判断网络连接状态
			return networkInfo.isAvailable(); // 返回是否连接
		}
		return false; // 否则，未连接
	}

	/**
	 * 发送分享短信
	 * 
	 * @param message 分享内容
	 */
	private void sendShareContent(String message) {
		// Wraps a plain-text ACTION_SEND in a chooser titled "分享", so the user picks the app that
		// sends the text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * 获取定时推送联系人的总数
	 * 
	 * @return sum
	 */
	private int getTimingSum() {
		// Adds up the sizes of the "linkman_data" lists in all entries from
		// DataService.getTimingData; a failed read, a null result or no entries gives 0. For
		// example, two entries holding 3 and 2 contacts give 5. The local list shadows the share
		// cache field of the same name.
		int sum = 0;
		ArrayList<HashMap<String, Object>> cashData = new ArrayList<HashMap<String, Object>>();
		try {
			cashData = DataService.getTimingData(context);
		} catch (Exception e) {
			Log.e("TestCashDataActivity", "CashUtil.readCash:" + e);
			cashData = new ArrayList<HashMap<String, Object>>();
		}
		if (cashData == null) {
			cashData = new ArrayList<HashMap<String, Object>>();
		}
		if (cashData.size() > 0) {
			Log.i("getTimingSum", cashData + "");
			for (HashMap<String, Object> map : cashData) {
				if (map.containsKey("linkman_data")) {
					ArrayList<HashMap<String, Object>> linkmanData = (ArrayList<HashMap<String, Object>>) map
							.get("linkman_data");
					sum = sum + linkmanData.size();
				}
			}
		}
		return sum;
	}

}
