/*
 * Shows the SMS templates of one column, starting from the copy cached through DataService and
 * updating from the server. onCreate loads the cached map ("data", "page", "current_time"), binds
 * the adapter to its list and, when online, starts Update20. Update20 refetches page 1 if the
 * cache is empty or stale and writes it over the front of the list. Scrolling to the end while
 * idle adds a loading row, fetches page+1 through getData off the UI thread and merges it in
 * refershListView, which saves the cache and moves used templates up. A tapped row's popup edits,
 * returns or shares that template.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.utils.NetworkUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.AdView;
import net.youmi.android.AdViewListener;

/**
 * 短信库：短信库的activity
 */
public class SmsDataActivity extends Activity implements OnScrollListener {
	private static final String TAG = "com.lormera.smsfsend.ui.SmsDataActivity";
	private Context context = null;
	/** 网络获取的短信库列表 */
	private ArrayList<HashMap<String, String>> smsDataList = null;
	private SMSDataBaseAdapter sDataBaseAdapter = null;
	private ListView listview;
	/** 传递过来的栏目id */
	private String column_server_id = null;

	/** 用于计算是否滑动到底部 */
	private int m_nLastItem = 0;
	/** 网络获取的数据当前的页码 */
	private int page = 1;
	/** 是否正在网络加载 */
	private boolean loading = false;
	private LayoutInflater mInflater;
	/**
	 * Read from the "result" extra; when true, the popup's edit button hands the template back to
	 * the calling activity through setResult instead of opening SmsEditSendActivity.
	 */
	private boolean result = false;
	private RelativeLayout root;
	private AdView adView;
	private ImageView delete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sms_data);
		result = getIntent().getBooleanExtra("result", false);
		Log.e("intent", "data " + result);
		context = this;

		listview = (ListView) this.findViewById(R.id.lv_sms_data);

		// 设置 header
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// 注意: column_name用于显示,column_server_id用于获取数据 .
		tv_title.setText(getIntent().getStringExtra("column_name") + "短信库");
		Button bt_back = (Button) findViewById(R.id.bt_back);
		
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (AdView) findViewById(R.id.adView);
		// Ads are wired up only when the online config parameter ad_switcher is "true"; any other
		// value hides the ad view.
		if(MobclickAgent.getConfigParams(context, "ad_switcher").equals("true")){
			adView.setAdViewListener(new AdViewListener() {
				
				@Override
				public void onConnectFailed(AdView view) {
					
				}
				
				@Override
				public void onAdViewSwitchedAd(AdView view) {
					// The close image is built only once, on the first ad switch, and pinned to
					// the right edge just below top_layout.
					if (delete == null) {
						delete = new ImageView(context);
						delete.setImageResource(R.drawable.delete);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.BELOW, R.id.top_layout);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						delete.setLayoutParams(params);
						delete.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closing removes both the ad and the close image from root, then
								// gives the list a BELOW top_layout rule so it sits right under
								// the header.
								root.removeView(adView);
								root.removeView(delete);
								
								LayoutParams params = (LayoutParams)listview.getLayoutParams();
								params.addRule(RelativeLayout.BELOW, R.id.top_layout);
								listview.setLayoutParams(params);

							}
						});
						root.addView(delete, params);
					}
					
				}
			});
		}else{
			adView.setVisibility(View.GONE);
		}
		

		// 设置bt_back
		bt_back.setVisibility(View.VISIBLE);
		bt_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 得到栏目名
		column_server_id = getIntent().getStringExtra("column_server_id");

		// 尝试从缓存中获取数据
		cashData = DataService.getColumnByServer(context, column_server_id);
		// With no cache, an empty map and an empty list are used until data arrives, and getData
		// will not fetch more pages.
		if (cashData == null) {
			cashData = new HashMap<String, Object>();
		}
		// The cached map keeps the list under "data" and the last fetched page under "page";
		// taking "page" from it lets scrolling ask for the page after those already cached.
		smsDataList = (ArrayList<HashMap<String, String>>) cashData.get("data");
		if (cashData.containsKey("page")) {
			page = (Integer) cashData.get("page");
		}
		if (smsDataList == null) {
			smsDataList = new ArrayList<HashMap<String, String>>();
		}
		// 设置adapter
		sDataBaseAdapter = new SMSDataBaseAdapter(smsDataList);
		listview.setAdapter(sDataBaseAdapter);

		// 设置监听
		listview.setOnScrollListener(this);
		listview.setOnItemClickListener(sDataBaseAdapter);

		// 更新20条新数据
		// 判断网络是否可用,并没有必要在listview中加载这些.
		if (NetworkUtil.isConnectNetOk(this)) {
			// Runs only with a network connection; whether the cache is stale is decided inside
			// the task, off the UI thread.
			new Update20().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}

	/**
	 * 获取更多数据
	 * 
	 * @param pageNum
	 *            获取第几页的数据
	 * @param column_server_id
	 *            栏目id.
	 * @param out_error_holder
	 *            网络访问的返回错误持有变量
	 * @return
	 */
	private HashMap<String, Object> getData(int pageNum,
			String column_server_id, HashMap<String, String> out_error_holder) {
		// Three outcomes, read by onPostExecute: null when the column id is empty, an empty map
		// when offline or when pageNum is not above the cached page, otherwise the server's
		// result. Example: with cached page 3, pageNum 4 fetches, while pageNum 3 returns the
		// empty map and shows the no-more-data toast.
		HashMap<String, Object> result = null;
		if (!StringUtil.isEmpty(column_server_id)) {
			result = new HashMap<String, Object>();
			// 判断网络是否可用
			boolean is_net_ok = NetworkUtil.isConnectNetOk(this);
			if (is_net_ok) {
				// 是否需要重新获取数据的标志
				boolean is_need_getdata = false;
				if (cashData != null && !cashData.isEmpty()) {
					if (cashData.containsKey("page")) {
						// 只访问还没有拉取的数据.
						if (pageNum > (Integer) cashData.get("page")) {
							is_need_getdata = true;
						}
					}
				}

				if (is_need_getdata) {
					result = AppContent.smsRecommendService
							.getServerSMSTemplateList(column_server_id,
									pageNum, out_error_holder);
				}
			}
		}
		return result;
	}

	/**
	 * 刷新列表，需要在ui线程中调用
	 * 
	 * @param result
	 * @param column_server_id
	 * @param is_net_ok
	 */
	private void refershListView(HashMap<String, Object> result,
			String column_server_id, boolean is_net_ok) {
		if (result != null && result.containsKey("data")) {
			// A result that carries "data" must also carry "page", since toString is called on it;
			// the parsed value becomes the base for the next page+1 request.
			page = Integer.parseInt(result.get("page").toString());
			Log.i(TAG, "getData page:" + page);
			// 当数据集为空的时候，直接获取
			if (smsDataList == null) {
				smsDataList = (ArrayList<HashMap<String, String>>) result
						.get("data");
				if (is_net_ok) {
					if (cashData == null) {
						cashData = new HashMap<String, Object>();
					}
					cashData.put("data", smsDataList);
				}
			} else {
				smsDataList.addAll((ArrayList<HashMap<String, String>>) result
						.get("data"));
			}
			// The merged list, its page and a fresh timestamp are written back to the cache, so
			// Update20 measures staleness from this fetch.
			if (is_net_ok) {
				cashData.put("data", smsDataList);
				cashData.put("page", page);
				cashData.put("current_time", System.currentTimeMillis());
				DataService.saveColumnByServer(cashData, column_server_id,
						context);
			}
			// 将使用过的放到前面
			List<String> usedIds = AppContent.dao_sms_sr.getTemplateUsed();
			String usedId;
			for (int i = 0; i < usedIds.size(); i++) {
				usedId = usedIds.get(i);
				for (int j = 0; j < smsDataList.size(); j++) {
					HashMap<String, String> smsData = smsDataList.get(j);
					// Every row checked here needs a template_server_id entry; the loading marker
					// lacks one and is removed before this method is called.
					if (smsData.get("template_server_id").equals(usedId)) {
						smsDataList.remove(j);
						smsDataList.add(0, smsData);
						break;
					}
				}
			}
		}
		if (sDataBaseAdapter == null) {
			if (smsDataList != null) {
				sDataBaseAdapter = new SMSDataBaseAdapter(smsDataList);
				listview.setAdapter(sDataBaseAdapter);
				listview.setOnScrollListener(this);
				listview.setOnItemClickListener(sDataBaseAdapter);
			}
		} else {
			sDataBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 计算一句文字在给定宽度下占用的行数
	 */
	private int GetSentenceLines(String Sentence, int ViewWidth) {
		// The measured width is split into full lines plus one for any remainder: at text size 16,
		// 250 px of text in a 100 px view gives 2 full lines plus 1, so 3; exactly 200 px gives 2,
		// and empty text gives 1.
		Paint FontPaint = new Paint();
		FontPaint.setTextSize(16.0F);
		float FontWidth = FontPaint.measureText(Sentence);
		int ClearlyLineNumber = (int) Math.floor(FontWidth / ViewWidth);
		float RemainLine = FontWidth % ViewWidth;
		if (ClearlyLineNumber == 0 && RemainLine == 0.0F) {
			ClearlyLineNumber = 1;
		}
		if (RemainLine != 0.0F) {
			ClearlyLineNumber++;
		}
		return ClearlyLineNumber;
	}

	/**
	 * 适配器 显示 smsDataList
	 * */
	class SMSDataBaseAdapter extends BaseAdapter implements OnClickListener,
			OnItemClickListener {
		/**
		 * One popup per adapter, shared by all rows; current_press_item_position tells its buttons
		 * which row was tapped.
		 */
		private PopupWindow popupWindow = null;
		private ArrayList<HashMap<String, String>> smsDataList;

		/**
		 * Stays -1 until the first tap; the popup buttons are reachable only after onItemClick has
		 * set it.
		 */
		private int current_press_item_position = -1;

		SMSDataBaseAdapter() {
			mInflater = LayoutInflater.from(context);
			initContentMenu();
		}

		SMSDataBaseAdapter(ArrayList<HashMap<String, String>> list) {
			mInflater = LayoutInflater.from(context);
			smsDataList = list;
			initContentMenu();
		}

		void initContentMenu() {
			popupWindow = new PopupWindow(mInflater.inflate(
					R.layout.sms_data_popup, null),
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			View v = popupWindow.getContentView();
			Button edit = (Button) v.findViewById(R.id.sms_data_popup_edit);
			Button share = (Button) v.findViewById(R.id.sms_data_popup_share);
			edit.setOnClickListener(this);
			share.setOnClickListener(this);
		}

		/**
		 * The marker is a map holding only item_type "1", which getView draws as a loading row
		 * instead of a template.
		 */
		void addLoadingItem() {
			HashMap<String, String> loadingItem = new HashMap<String, String>();
			loadingItem.put("item_type", "1");
			smsDataList.add(loadingItem);
			notifyDataSetChanged();
		}

		/**
		 * Expects a non-empty list; the last row is removed only when it is the marker, so a list
		 * ending in a template row is left unchanged.
		 */
		void delLoadingItem() {
			HashMap<String, String> loadingItem = smsDataList
					.get(smsDataList.size() - 1);

			if (loadingItem.containsKey("item_type")
					&& "1".equals(loadingItem.get("item_type"))) {
				smsDataList.remove(loadingItem);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return smsDataList.size();
		}

		@Override
		public Object getItem(int position) {
			if (position > smsDataList.size())
				return null;
			return smsDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 使用 ViewHolder 复用 convertView
			ItemViewHolder holder;
			HashMap<String, String> smsData = smsDataList.get(position);

			// 说明已经是加载到或者加载状态
			if (smsData.containsKey("item_type")) {
				// Marker rows always inflate a fresh loading view with no tag, so the branch below
				// never picks one up as a recycled template row.
				convertView = mInflater.inflate(R.layout.loading_other, null);

				if ("1".equals(smsData.get("item_type"))) {
					((TextView) convertView.findViewById(R.id.tv_loading_content))
							.setText("正在加载...");
					convertView.findViewById(R.id.pb_loading).setVisibility(
							View.VISIBLE);
				}

				return convertView;
			} else if (convertView != null && convertView.getTag() != null) {
				holder = (ItemViewHolder) convertView.getTag();
			} else {
				holder = new ItemViewHolder();
				convertView = mInflater.inflate(R.layout.sms_data_item, null);
				holder.smsContent = (TextView) convertView
						.findViewById(R.id.tv_sms_content);
				holder.hotPoint = (RatingBar) convertView
						.findViewById(R.id.rb_remenzhishu);
				holder.iv_hot = (ImageView) convertView
						.findViewById(R.id.iv_hot);

				convertView.setTag(holder);
			}
			if (smsData != null) {
				// The leading spaces indent the first line. template_power_of_hot must parse as an
				// integer, and getRating clamps it to 0-5 stars.
				holder.smsContent.setText("       "
						+ smsData.get("template_content").trim());
				float rating = getRating(Integer.parseInt(smsData
						.get("template_power_of_hot")));
				holder.hotPoint.setRating(rating);
			}

			return convertView;
		}

		/**
		 * popupwindow内按钮的点击事件。
		 * */
		@Override
		public void onClick(View v) {
			// The row index comes from the most recent onItemClick, not from the clicked button.
			int position = current_press_item_position;
			switch (v.getId()) {
			case R.id.sms_data_popup_edit:
				Intent intent;
				// With result set, the incoming intent only carries the template back through
				// setResult; otherwise a new intent opens the edit activity. In both cases the use
				// is logged to the server and this activity finishes.
				if (result) {
					// 仅仅为获取其参数
					intent = getIntent();
				} else {
					intent = new Intent(SmsDataActivity.this,
							SmsEditSendActivity.class);
				}
				intent.putExtra("template_content",
						smsDataList.get(position).get("template_content"));
				intent.putExtra("template_server_id",
						smsDataList.get(position).get("template_server_id"));
				// 传递列id用于发送统计统计.
				intent.putExtra("column_server_id",
						smsDataList.get(position).get("column_server_id"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				// 发送使用的统计服务:发送到服务器
				AppContent.postBackLogService.noticeSmsTemplateUsedLog(smsDataList
						.get(position).get("template_server_id"));

				// 关闭popupwindow
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				if (result) {
					setResult(RESULT_OK, intent);
				} else {
					startActivity(intent);
				}
				finish();
				break;
			case R.id.sms_data_popup_share:
				// Shares the template text through the system chooser; unlike edit, this leaves
				// the activity open.
				Intent intent_share = new Intent(Intent.ACTION_SEND);
				intent_share.setType("text/plain");
				intent_share.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent_share.putExtra(Intent.EXTRA_TEXT,
						smsDataList.get(position).get("template_content"));
				startActivity(Intent.createChooser(intent_share, "分享"));
				// 关闭popupwindow
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				break;
			}

		}

		/**
		 * Clamps the hot value into the star range: 7 gives 5, -2 gives 0 and 3 stays 3.
		 */
		private float getRating(int hotpoint) {
			float starNum = 0;
			if (hotpoint >= 5) {
				starNum = 5;
			} else if (hotpoint <= 0) {
				starNum = 0;
			} else {
				starNum = hotpoint;
			}
			return starNum;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			current_press_item_position = position;
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			Display display = getWindowManager().getDefaultDisplay();

			int viewY = location[1];
			int viewH = v.getHeight();
			listview.getLocationOnScreen(location);

			int listViewY = location[1];
			int listViewH = listview.getHeight();

			int screenH = display.getHeight();
			Log.i(TAG, "viewY=" + viewY);
			Log.i(TAG, "listViewY=" + listViewY);

			// The popup drops below the tapped row, shifted up by half its height: an 80 px row
			// gives an offset of -40, so the popup covers the row's lower half. The other
			// positions read above are only logged.
			popupWindow.showAsDropDown(v, 0, (0 - viewH / 2));
		}

	}

	/**
	 * Keeps one template row's views in its tag so that recycled rows skip findViewById.
	 */
	private class ItemViewHolder {
		TextView smsContent;
		Button lookAllData;
		RatingBar hotPoint;
		ImageView iv_hot;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 此处需要用到多线程加载数据
		if (m_nLastItem == sDataBaseAdapter.getCount()) {
			// No second fetch starts while a page is still loading.
			if (scrollState == SCROLL_STATE_IDLE && !loading) {
				// m_nLastItem equals the count once the last row is visible, for example first
				// visible 10 plus 6 visible with 16 rows; the task then asks for page+1.
				new AsyncTask<Integer, Void, HashMap<String, Object>>() {
					// 定义网络连接错误的持有数据
					HashMap<String, String> out_error_holder = new HashMap<String, String>();
					// Network state is read once, when the task is created on the UI thread, and
					// it governs all three steps of the task.
					boolean is_net_ok = NetworkUtil
							.isConnectNetOk(SmsDataActivity.this);

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						if (!is_net_ok) {
							Toast.makeText(context, "您的网络不可用！无法获得更多数据！",
									Toast.LENGTH_SHORT).show();
						} else {
							// The loading flag keeps repeated idle events from adding several
							// loading rows or fetches while a page is in flight.
							if (!loading) {
								loading = true;
								sDataBaseAdapter.addLoadingItem();
								listview.setSelection(sDataBaseAdapter
										.getCount() - 1);
							}
						}
					}

					@Override
					protected void onPostExecute(
							HashMap<String, Object> result) {
						super.onPostExecute(result);
						if (is_net_ok) {
							// Removing the marker first keeps it out of the list that
							// refershListView merges and reorders.
							sDataBaseAdapter.delLoadingItem();
							// 判断在连接网络的过程中是否出现异常,若出现则打印提示输出...否则刷新列表
							if (out_error_holder.isEmpty()) {
								if (result != null && !result.isEmpty()) {
									// 刷新列表视图
									refershListView(result, column_server_id,
											is_net_ok);
								} else if (result != null && result.isEmpty()) {
									Toast.makeText(context, "已没有更多数据！",
											Toast.LENGTH_SHORT).show();
								}
							}
							// Reset only on the online branch, matching onPreExecute, which sets
							// the flag only when online.
							loading = false;
						}
					}

					@Override
					protected HashMap<String, Object> doInBackground(
							Integer... params) {
						HashMap<String, Object> result = null;
						if (is_net_ok) {
							try {
								result = getData(params[0], column_server_id,
										out_error_holder);
							} catch (Exception e) {
								Log.e(TAG, "onScrollStateChanged:" + e);
							}
						}
						return result;
					}
				}.execute(page + 1);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 1、firstVisibleItem:屏幕看到的第一项
		// 2、visibleItemCount：可见列数目
		// 3、totalItemCount: 总数目
		// 4、利用以上3种参数可以计算其他的
		m_nLastItem = firstVisibleItem + visibleItemCount;
		listview.setNextFocusDownId(m_nLastItem);
		listview.setNextFocusUpId(firstVisibleItem);
	}

	private HashMap<String, Object> cashData = null;

	class Update20 extends AsyncTask<Void, Void, Void> {
		private HashMap<String, Object>  result;
		@Override
		protected Void doInBackground(Void... params) {
			// Starts as an empty map, so onProgressUpdate changes nothing unless a fetch actually
			// returned data.
			result = new HashMap<String, Object>();
			boolean is_need_getdata = false;
			HashMap<String, String> out_error_holder = new HashMap<String, String>();
			// cashData 用来存储数据信息，若为空则需要获取数据.
			if (cashData == null || cashData.isEmpty()) {
				Log.e("data", "need update null");
				is_need_getdata = true;
			} else {
				// 获取更新数据的间隔时间,若配置信息为空则默认为12小时.
				String update_interval_hour = MobclickAgent
						.getConfigParams(context, "update_interval_hour");
				Log.i(TAG, "update_interval_hour:"
						+ update_interval_hour);
				// The default interval is 12 hours, 43,200,000 ms.
				long update_interval_longtime = 12 * 60 * 60 * 1000; // 默认延时为12小时
				if (update_interval_hour != null
						&& !"".equals(update_interval_hour)) {
					// The cast truncates the hour before multiplying: "1.5" gives 3,600,000 ms,
					// and "0.5" gives 0, so any cached age counts as stale. A non-numeric value
					// makes parseFloat throw.
					float hour = Float.parseFloat(update_interval_hour);
					update_interval_longtime = (int) hour * 60 * 60
							* 1000;
				}
				// Without a current_time entry the cache never counts as stale here; Math.abs also
				// treats a clock set back by more than the interval as stale.
				if (cashData.containsKey("current_time")) {
					Log.e("data", "has current time");
				}
				// 判断是否需要自动跟新数据
				if (cashData.containsKey("current_time")
						&& Math.abs(System.currentTimeMillis()
								- (Long) cashData
										.get("current_time")) > update_interval_longtime) {
					Log.e("data", "need update");
					is_need_getdata = true;
				}
			}
			// 判断是否需要跟新数据.
			if (is_need_getdata) {
				// Only page 1 is requested, and the stored "data" is replaced by it, so the cached
				// list keeps only that page.
				result = AppContent.smsRecommendService
						.getServerSMSTemplateList(column_server_id, 1,
								out_error_holder);
				// 判断返回的值是否是空值.
				if (result != null && !result.isEmpty()) {
					Log.e("data", "saved");
					// The cached page goes back to 1, so getData fetches any later page again.
					cashData.put("page", 1);
					cashData.put("current_time",
							System.currentTimeMillis());
					ArrayList<HashMap<String, String>> al = (ArrayList<HashMap<String, String>>) result
							.get("data");
					cashData.put("data", al);
					DataService.saveColumnByServer(cashData,
							column_server_id, context);
				}
			}
			// publishProgress hands over to onProgressUpdate on the UI thread, which applies the
			// new rows to the shown list.
			publishProgress();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if(result != null && !result.isEmpty()){
				// Rows are overwritten in place by index: with 25 rows and a 20-row page, rows
				// 0-19 become the new page and rows 20-24 stay; with 5 rows, all 5 are replaced
				// and 15 are appended.
				ArrayList<HashMap<String, String>> firstPage = (ArrayList<HashMap<String, String>>)result.get("data");
				if(!firstPage.isEmpty()){
					listview.setEnabled(false);
					for(int i=0;i<firstPage.size();i++){
						if(smsDataList.size()>i){
							smsDataList.remove(i);
						}
						smsDataList.add(i, firstPage.get(i));
					}
					sDataBaseAdapter.notifyDataSetChanged();
					listview.setEnabled(true);
					Toast.makeText(context, "短信库更新完毕!", Toast.LENGTH_LONG).show();
				}
			}
			super.onProgressUpdate(values);
		}
	}
}
