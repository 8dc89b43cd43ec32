/*
 * Shows a fixed list of recommended apps, each with an icon, a name, a short blurb and a download
 * button that opens its address through the system. onCreate binds the views, wires the back
 * button and a footer that scrolls back to the top, then starts an AsyncTask. onPreExecute creates
 * a new list, doInBackground fills it with one map per app, and onPostExecute hands that same list
 * to AppAdapter and swaps the loading text for the list. Each row's download button opens its
 * stored address with an ACTION_VIEW intent.
 */
package com.lormera.smsfsend.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.TextView;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.uibase.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用推荐界面
 * 
 */
public class RecommendActivity extends BaseActivity {

	private static final String TAG = "RecommendActivity";
	// 控件
	private Button btBack;
	private ListView lvApp;
	private View footerView;
	private TextView tvLoading;

	// 常量
	private static final String ICON = "icon"; // 图标资源id
	/**
	 * Keys of each app map. ICON holds an Integer drawable id and the other three hold Strings;
	 * getView and the download click cast the values to those types.
	 */
	private static final String NAME = "name"; // 软件名字
	private static final String CONTENT = "content"; // 软件推荐语
	private static final String URI = "uri"; // 下载地址

	// 变量
	private Context context;
	/**
	 * Set in initData and used by initUi for the footer and by AppAdapter.getView for every row,
	 * so initData must run before either of them.
	 */
	private LayoutInflater lInflater;
	private AppAdapter appAdapter;

	/**
	 * Created on the main thread in onPreExecute, filled on the worker thread, then read back in
	 * onPostExecute, and AsyncTask keeps these steps in that order. The adapter keeps this same
	 * list reference, not a copy.
	 */
	private List<HashMap<String, Object>> appList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setContentView must come before any findViewById. initUi needs the inflater from
		// initData, and initListener needs the views from initUi, so getData runs last.
		setContentView(R.layout.layout_recommend);
		initData();
		initUi();
		initListener();
		getData();
	}

	// 初始化
	private void initData() {
		context = this;
		lInflater = getLayoutInflater();
	}

	// 初始化控件
	private void initUi() {

		btBack = (Button) findViewById(R.recommend_id.bt_back);
		lvApp = (ListView) findViewById(R.recommend_id.lv_app);
		tvLoading = (TextView) findViewById(R.recommend_id.tv_loading);

		// 添加脚部view
		footerView = lInflater.inflate(R.layout.recommend_footer, null);
		// The footer is added here, before getData sets the adapter, because older Android
		// versions accept footers only when they are added before setAdapter. The ListView shows
		// it as one extra position after the adapter's rows.
		lvApp.addFooterView(footerView);
	}

	// 事件监听
	private void initListener() {

		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 回到listview顶部
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position 0 is the first app row, so a tap on the footer jumps straight back to
				// the top of the list.
				lvApp.setSelection(0);
			}
		});
	}

	// 获取应用推荐数据
	private void getData() {
		// execute() runs doInBackground off the main thread, and the pre and post callbacks run on
		// the main thread, which lets them touch the views.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				appList = new ArrayList<HashMap<String, Object>>();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Rows appear in the order the entries are added here. Each entry gets a new map,
				// so no two rows share a map.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_jifeng);
				map.put(NAME, "机锋市场");
				map.put(CONTENT, "发现精彩，下载快乐！Android平台上最优秀的中国应用市场");
				map.put(URI,
						"http://down.gfan.com/gfan/product/a/gfanmobile/beta/GfanMobile_web620.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_digua);
				map.put(NAME, "地瓜游戏中心");
				map.put(CONTENT, "地瓜在手，游戏不愁。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/dgyxzx_1337171618328.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_xinlang);
				map.put(NAME, "新浪微博");
				map.put(CONTENT, "随时随地同朋友分享身边新鲜事。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.sina_.weibo_174720.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_360);
				map.put(NAME, "360手机卫士");
				map.put(CONTENT, "让您的爱机更安全，更好用，更省电！");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.qihoo360.mobilesafe_190127.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_duomi);
				map.put(NAME, "多米音乐播放器");
				map.put(CONTENT, "最省流量、音质最好、体积最小的专业手机音乐播放器。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.duomi_.android_90740000_0.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_player);
				map.put(NAME, "MoboPlayer");
				map.put(CONTENT, "播放器：手机视频全能播放利器。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.clov4r.android.nil_79405900_0.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_dazhong);
				map.put(NAME, "大众点评");
				map.put(CONTENT, "随时随地找美食、免费下载优惠券。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.dianping.v1_61534100_0.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_chacha);
				map.put(NAME, "我查查");
				map.put(CONTENT, "比价购物，真假防伪，药品查询……");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.wochacha_78586600_0.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_fanke);
				map.put(NAME, "凡客");
				map.put(CONTENT, "经典流行产品推荐，超值团购，劲爆秒杀。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.vancl_.activity_182810.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_qqguanjia);
				map.put(NAME, "QQ手机管家");
				map.put(CONTENT, "安全专家，贴心管家。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.tencent.qqpimsecure_39007400_0.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_taobao);
				map.put(NAME, "淘宝");
				map.put(CONTENT, "帮助千万用户实现随时随地快捷购物。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.taobao.taobao_171644.apk");
				appList.add(map);

				map = new HashMap<String, Object>();
				map.put(ICON, R.drawable.icon_re);
				map.put(NAME, "R.E文件浏览器");
				map.put(CONTENT, "Android系统上最好用的文件管理器。");
				map.put(URI,
						"http://doudou.warenla.com/news/wp-content/uploads/2012/05/com.speedsoftware.rootexplorer_84523600_0.apk");
				appList.add(map);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// With an empty list, no adapter is set and the loading text stays on screen, now
				// showing a message.
				if (appList.isEmpty()) {
					tvLoading.setText("找到不数据！");
				} else {
					appAdapter = new AppAdapter(context, appList);
					lvApp.setAdapter(appAdapter);
					// The loading text is hidden and the list shown only once the adapter is set.
					tvLoading.setVisibility(View.GONE);
					lvApp.setVisibility(View.VISIBLE);
				}
			}

		}.execute();
	}

	// 适配器
	class AppAdapter extends BaseAdapter {

		private Context context;
		private List<HashMap<String, Object>> list;
		/**
		 * Holds the holder of whichever row was bound last. getView reassigns it on every call
		 * before using it.
		 */
		private ViewHolder vh;

		AppAdapter(Context context, List<HashMap<String, Object>> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			// Counts only the app rows. The ListView adds the footer itself.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			HashMap<String, Object> map = list.get(position);
			// A view is reused only if it carries a ViewHolder tag. Otherwise a row is inflated,
			// its child views are looked up once and stored in the tag, and later binds of that
			// view skip findViewById.
			if (v == null || v.getTag() == null) {
				v = lInflater.inflate(R.layout.recommend_item, null);
				vh = new ViewHolder();
				vh.ivIcon = (ImageView) v.findViewById(R.recommend_id.iv_icon);
				vh.tvName = (TextView) v.findViewById(R.recommend_id.tv_name);
				vh.tvContent = (TextView) v
						.findViewById(R.recommend_id.tv_content);
				vh.btDownLoad = (Button) v
						.findViewById(R.recommend_id.bt_download);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			// When a key is missing, that child view keeps its earlier content, which on a
			// recycled row belongs to the last entry bound to it.
			if (map.containsKey(ICON))
				vh.ivIcon.setBackgroundResource((Integer) map.get(ICON));

			if (map.containsKey(NAME))
				vh.tvName.setText((String) map.get(NAME));

			if (map.containsKey(CONTENT))
				vh.tvContent.setText((String) map.get(CONTENT));

			// The position is stored on the button's tag and read back on click, so the listener
			// acts on the row this view was last bound to. For example, a view bound at position 3
			// opens the uri in list.get(3).
			vh.btDownLoad.setTag(position);
			vh.btDownLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					// A row without a URI does nothing on click. Otherwise the string is parsed
					// and sent as an ACTION_VIEW intent through the enclosing activity, so
					// whichever installed app handles that scheme opens it.
					if (list.get(position).containsKey(URI)) {
						String uri = (String) list.get(position).get(URI);
						Log.i(TAG, "uri=" + uri);
						Uri appUri = Uri.parse(uri);
						Intent appInt = new Intent(Intent.ACTION_VIEW, appUri);
						startActivity(appInt);
					}

				}
			});
			return v;
		}

		/**
		 * Caches one row's child views and is stored as that row view's tag.
		 */
		class ViewHolder {
			ImageView ivIcon;
			TextView tvName;
			TextView tvContent;
			Button btDownLoad;
		}
	}
}
