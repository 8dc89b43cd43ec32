/*
 * Builds the "more" menu screen inside the activity it is given and sends taps on each row to an
 * action. The constructor sets the layout, then initView finds the list and ad view, then initData
 * fills the list; initData needs the list that initView finds. Rows are MoreItem records, and a
 * record with a null title becomes a hidden spacer between groups. getView binds each row and
 * dispatches its taps by item id. Share reads text from a cache kept for one day, loads it in the
 * background when the cache is stale, and uses a string resource when offline. The ad view is
 * shown only when the remote "ad_switcher" setting is "true". Once the first ad shows, a close
 * button is added that removes the ad.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.utils.NetworkUtil;
import com.lormera.smsfsend.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.AdView;
import net.youmi.android.AdViewListener;

/**
 * 我的窗口
 */
public class UserCenterWindow implements IWindow, AdViewListener {

	/**
	 * Item ids that the row click handler in getView switches on to choose an action.
	 */
	private static final int CONTACT_NICKNAME_MANAGEMENT = 0;
	private static final int MY_NICKNAME_MANAGEMENT = 1;
	private static final int MY_AUTOGRAPH_MANAGEMENT = 2;
	private static final int TRANSFER = 3;
	private static final int BACKUP = 4;
	private static final int FEEDBACK = 5;
	private static final int SHARE = 6;
	private static final int ABOUT = 7;
	private static final int TUTORIAL = 8;
	private static final int HELP = 9;
	private static final int EXIT = 10;
	/**
	 * Where a row sits in its visual group: alone, top, middle or bottom. getView maps each value
	 * to a selector drawable with matching rounded edges.
	 */
	private static final int BACKGROUND_ONE = 0;
	private static final int BACKGROUND_TOP = 1;
	private static final int BACKGROUND_CENTER = 2;
	private static final int BACKGROUND_BOTTOM = 3;

	private Activity ctx;
	private ListView list;
	private AdView adView;
	private RelativeLayout root;
	private ImageView delete;
	/**
	 * Cached share text under the keys "data" and "current_time". It stays null until the first
	 * share, and becomes an empty map if reading the stored copy fails.
	 */
	private HashMap<String, String> cashData = null;
	private SharedPreferences sp;

	public UserCenterWindow(Activity activity) {
		this.ctx = activity;
		activity.setContentView(R.layout.layout_more);

		initView();
		initData();

	}

	// 初始化数据
	private void initData() {
		AssetManager am = ctx.getAssets();

		List<MoreItem> itemsInfo = new ArrayList<MoreItem>();
		// Rows are grouped by spacers, and each group marks its first row TOP and its last row
		// BOTTOM, or ONE when the group has a single row.
		MoreItem mi = new MoreItem(MY_NICKNAME_MANAGEMENT, "我的称呼管理", ResourceUtil.LoadIcon(am, "icon_wodechenghuguanli_1_0"),
				BACKGROUND_TOP);
		itemsInfo.add(mi);
		mi = new MoreItem(MY_AUTOGRAPH_MANAGEMENT, "我的签名管理", ResourceUtil.LoadIcon(am, "icon_wodeqianmingguanli_1_0"),
				BACKGROUND_BOTTOM);
		itemsInfo.add(mi);
		// The no-argument MoreItem has a null title, which getView turns into a hidden spacer row
		// that separates the groups.
		itemsInfo.add(new MoreItem());
		mi = new MoreItem(TRANSFER, "管理设置/转信", ResourceUtil.LoadIcon(am, "icon_yijianfankui_1_0"), BACKGROUND_ONE);
		itemsInfo.add(mi);
		itemsInfo.add(new MoreItem());
		mi = new MoreItem(FEEDBACK, "意见反馈", ResourceUtil.LoadIcon(am, "icon_yijianfankui_1_0"), BACKGROUND_TOP);
		itemsInfo.add(mi);
		mi = new MoreItem(SHARE, "分享", ResourceUtil.LoadIcon(am, "icon_fenxiang_1_0"), BACKGROUND_CENTER);
		itemsInfo.add(mi);
		mi = new MoreItem(TUTORIAL, "查看功能特点", ResourceUtil.LoadIcon(am, "icon_chakanjiaocheng_1_0"), BACKGROUND_BOTTOM);
		itemsInfo.add(mi);
		itemsInfo.add(new MoreItem());
		mi = new MoreItem(ABOUT, "关于", ResourceUtil.LoadIcon(am, "icon_guanyu_1_0"), BACKGROUND_ONE);
		itemsInfo.add(mi);

		// Spacer rows supply the gaps between groups, so the default divider is removed.
		list.setAdapter(new MoreAdapter(ctx, itemsInfo));

		list.setDivider(null);
	}

	/** 初始化控件 */
	private void initView() {
		list = (ListView) ctx.findViewById(R.id.lv_menu);
		// The list draws no pressed highlight of its own; each row sets a selector background in
		// getView.
		list.setSelector(android.R.color.transparent);
		root = (RelativeLayout) ctx.findViewById(R.id.root);
		adView = (AdView) ctx.findViewById(R.id.adView);
		// The literal comes first in the comparison, so a missing or null config value hides the
		// ad instead of throwing.
		String switcher = MobclickAgent.getConfigParams(ctx, "ad_switcher");
		if ("true".equals(switcher)) {
			adView.setAdViewListener(this);
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * One menu row. id chooses the click action, state holds one of the BACKGROUND_ values, and
	 * the no-argument constructor leaves title null to mark a spacer.
	 */
	class MoreItem {
		int id;
		String title;
		Bitmap icon;
		private View.OnClickListener listener;
		int state;

		public MoreItem() {

		}

		public MoreItem(int id, String title, Bitmap icon, int state) {
			super();
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.state = state;
		}
	}

	class MoreAdapter extends BaseAdapter implements View.OnClickListener {
		private Context context;
		private List<MoreItem> items;
		private LayoutInflater inflater;

		MoreAdapter(Context c, List<MoreItem> items) {
			this.context = c;
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the MoreItem, so callers must index items
			// themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/** 条目事件 */
		public void onClick(View v) {
			// Dispatches on the clicked view's resource id, not on a MoreItem id; any other id
			// does nothing.
			switch (v.getId()) {
			case R.id.iv_name:
				// 联系人称呼
				ctx.startActivity(new Intent(ctx, HeNameActivity.class));
				// 友盟统计
				MobclickAgent.onEvent(context, "more_click", "more_click_lxrcf");
				// AOP统计日志
				AppContent.postBackLogService.noticeAopUserLog("more_click_lxrcf");
				break;
			case R.id.iv_sign:
				// 我的姓名
				Intent nicknameIntent = new Intent(ctx, MyNameActivity.class);
				nicknameIntent.putExtra("title", ctx.getResources().getString(R.string.my_name_title));
				ctx.startActivity(nicknameIntent);
				// 友盟统计
				MobclickAgent.onEvent(context, "more_click", "more_click_wdcf");
				// AOP统计日志
				AppContent.postBackLogService.noticeAopUserLog("more_click_wdcf");
				break;
			case R.id.bt_reg:
				ctx.startActivity(new Intent(ctx, RegisterActivity.class));
				break;
			default:
				break;
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final MoreItem item = items.get(position);
			// Spacer rows are inflated fresh on every call and carry no tag.
			if (item.title == null) {
				convertView = inflater.inflate(R.layout.index_item_02, null);
				convertView.setClickable(false);
				convertView.setVisibility(View.GONE); // 当条目的标题为空的时候，就认为不显示
			} else {
				ViewHolder vh;
				// A recycled view without a tag came from a spacer, so it is replaced rather than
				// reused. Only tagged menu rows reuse their holder.
				if (convertView == null || (convertView != null && convertView.getTag() == null)) {
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_menu_item, null);
					vh.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_row);
					vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_image);
					vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}

				vh.tv_title.setText(item.title);
				vh.iv_icon.setImageBitmap(item.icon);
				// A state outside 0 to 3 sets no background, so a recycled row keeps the one it
				// had before.
				if (item.state == BACKGROUND_ONE) {
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_one);
				} else if (item.state == BACKGROUND_TOP) {
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_top);
				} else if (item.state == BACKGROUND_CENTER) {
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
				} else if (item.state == BACKGROUND_BOTTOM) {
					vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
				}
				// A new listener is set on every bind and captures this position's item, so a
				// recycled row always acts for the item it currently shows.
				vh.rl_bg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An id with no case here does nothing.
						switch (item.id) {
						case EXIT:
							// 退出系统
							ctx.finish();
							break;
						case CONTACT_NICKNAME_MANAGEMENT:
							// 称呼管理
							ctx.startActivity(new Intent(ctx, HeNameActivity.class));
							// 友盟统计
							MobclickAgent.onEvent(context, "more_click", "more_click_lxrcf");
							// AOP统计日志
							AppContent.postBackLogService.noticeAopUserLog("more_click_lxrcf");
							break;
						case MY_NICKNAME_MANAGEMENT:
							// 我的姓名
							Intent nicknameIntent = new Intent(ctx, MyNameActivity.class);
							nicknameIntent.putExtra("title", ctx.getResources().getString(R.string.my_name_title));
							ctx.startActivity(nicknameIntent);
							// 友盟统计
							MobclickAgent.onEvent(context, "more_click", "more_click_wdcf");
							// AOP统计日志
							AppContent.postBackLogService.noticeAopUserLog("more_click_wdcf");
							break;
						case MY_AUTOGRAPH_MANAGEMENT:
							// 我的签名
							Intent signatureIntent = new Intent(ctx, MyNameActivity.class);
							signatureIntent.putExtra("title", ctx.getResources().getString(R.string.name_title));
							ctx.startActivity(signatureIntent);
							// 友盟统计
							MobclickAgent.onEvent(context, "more_click", "more_click_qm");
							// AOP统计日志
							AppContent.postBackLogService.noticeAopUserLog("more_click_qm");
							break;
						case TRANSFER:
							// 管理设置
							ctx.startActivity(new Intent(ctx, TransferManagerActivity.class));
							break;
						case FEEDBACK:
							// 意见反馈
							UMFeedbackService.openUmengFeedbackSDK(context);
							// 友盟统计
							MobclickAgent.onEvent(context, "more_click", "more_click_feedback");
							// AOP统计日志
							AppContent.postBackLogService.noticeAopUserLog("more_click_feedback");
							break;
						case SHARE:
							// 友盟统计
							MobclickAgent.onEvent(context, "more_click", "more_click_share");
							// AOP统计日志
							AppContent.postBackLogService.noticeAopUserLog("more_click_share");
							share();
							break;
						case TUTORIAL:
							// 查看功能特点
							ctx.startActivity(new Intent(ctx, TutorialActivity.class));
							break;
						case HELP:
							// 帮助
							ctx.startActivity(new Intent(ctx, AboutHelpActivity.class));
							break;
						case ABOUT:
							// 关于
							ctx.startActivity(new Intent(ctx, AboutActivity.class));
							break;
						}
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			RelativeLayout rl_bg;
			ImageView iv_icon;
			TextView tv_title;
		}
	}

	/** 意见反馈 */
	private void feedback() {
		// Asks before opening the feedback SDK; both buttons close the dialog.
		final SfsDailog dialog = new SfsDailog(ctx, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
		dialog.setSfsTitle("发送短信给豆豆的产品经理")
				.setSfsMessage("你有什么建议或投诉吗？\n     请发短信给我们吧！")
				.setButton1ClickListener("好", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UMFeedbackService.openUmengFeedbackSDK(ctx);
						dialog.cancel();
					}
				}).setButton2ClickListener("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
	}

	// 分享
	private void share() {
		String data = new String();
		// 缓存判断
		if (cashData == null) {
			try {
				cashData = DataService.getShareContentData(ctx);
			} catch (Exception e) {
				Log.e("MoreActivity", "CashUtil.readCash:" + e);
				cashData = new HashMap<String, String>(); // 当在读取缓存信息时候要注意这个map需要初始化
			}
		}

		// Offline shares always use the bundled text, whatever the cache holds.
		if (!(NetworkUtil.isConnectInternet(ctx))) { // 网络连接判断，没有网络一定要提供数据
			data = ctx.getString(R.string.share_content);
			sendShareContent(data);
		} else if (cashData != null && !(cashData.isEmpty())) {
			// Cached text is reused only on the calendar day it was saved; a value saved on an
			// earlier day no longer equals getDate(), so it is fetched again.
			if (getDate().equals(cashData.get("current_time"))) {
				data = cashData.get("data");
				sendShareContent(data);
			} else {
				getShareContent();
			}
		} else {
			getShareContent();
		}

	}

	private void saveShareContent(HashMap<String, String> result) {
		// The cache is replaced even when the fetch returned null. In that case it stays empty, so
		// the next online share fetches again.
		cashData = new HashMap<String, String>();
		String data = new String();
		if (result != null) {
			data = result.get("share_content_key");
			cashData.put("data", data);
			cashData.put("current_time", getDate());
			// Only a successful result is written to storage together with today's date.
			DataService.saveShareContentData(cashData, ctx);
		} else {
			data = ctx.getString(R.string.share_content);
		}
		sendShareContent(data);
	}

	private String getDate() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH); // 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		// Month is zero-based and no field is padded, so this string is meant only for equality
		// checks against the stored "current_time", not for display or ordering. The "-" keeps
		// two days from sharing a key.
		return mYear + "-" + mMonth + "-" + mDay;
	}

	private void getShareContent() {
		// The spinner opens on the UI thread before the background request and closes in
		// onPostExecute. saveShareContent then runs on the UI thread and opens the share chooser.
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			private ProgressDialog mypDialog = new ProgressDialog(ctx);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setMessage("加载数据……");
				mypDialog.show();
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				// The request is sent with an empty parameter map.
				return AppContent.smsRecommendService.getShareContent(new HashMap<String, String>());
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				super.onPostExecute(result);
				mypDialog.cancel();
				saveShareContent(result);
			}
		}.execute();
	}

	private void sendShareContent(String data) {
		// A plain-text ACTION_SEND wrapped in a chooser, so the user picks which app receives the
		// text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, data);
		ctx.startActivity(Intent.createChooser(intent, "分享"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		// Reports to the analytics agent; it is paired with the call in onPause.
		MobclickAgent.onResume(ctx);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(ctx);
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onConnectFailed(AdView adView) {

	}

	@Override
	public void onAdViewSwitchedAd(AdView adView) {
		// A null delete marks that no ad has shown yet, so the layout change and close button
		// happen only on the first ad switch. The button stays set after it is removed, so later
		// switches change nothing.
		if (delete == null) {
			// Places the list below the ad and stacks it from the bottom while the ad is visible.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) list.getLayoutParams();
			param.addRule(RelativeLayout.BELOW, R.id.adView);
			list.setLayoutParams(param);
			list.setStackFromBottom(true);
			list.setSelection(0);

			delete = new ImageView(ctx);
			delete.setImageResource(R.drawable.delete);
			RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			deleteParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
			deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			delete.setLayoutParams(deleteParams);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the ad and its close button, moves the list back below top_layout
					// and restores top-down stacking.
					root.removeView(UserCenterWindow.this.adView);
					root.removeView(delete);
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) list.getLayoutParams();
					param.addRule(RelativeLayout.BELOW, R.id.top_layout);
					list.setLayoutParams(param);
					list.setStackFromBottom(false);
				}
			});
			root.addView(delete, deleteParams);
		}
	}

	/**
	 * 退出系统
	 */
	public final void exitSystem() {

		// Clears the contact list that the DAO returns for this context.
		AppContent.dao_linkman.getLinkmanListAll(ctx).clear();

		// Any receiver registered for the package name plus ".ExitActionReceiver" gets this exit
		// signal.
		ctx.sendBroadcast(new Intent(getOnExitAction()));

		// The shared receiver is unregistered from the application context and then cleared, so a
		// second call skips this step.
		if (SendSmsUtil.ssreceiver != null) {
			ctx.getApplicationContext().unregisterReceiver(SendSmsUtil.ssreceiver);
			SendSmsUtil.ssreceiver = null;
		}

	}

	/**
	 * 获取退出广播的action
	 * 
	 * @return
	 */
	private String getOnExitAction() {

		String exitName = ctx.getPackageName() + ".ExitActionReceiver";
		Log.i("tag", "exitSystem action:" + exitName);
		return exitName;
	}

}
