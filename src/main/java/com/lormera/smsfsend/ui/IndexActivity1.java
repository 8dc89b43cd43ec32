/*
 * Builds the app's home screen: a three-page swiper of message categories split into hot, holiday
 * and greeting lists, filled from a locally cached column list. onCreate starts RegisterService
 * and runs getData. Its background step reads the cache into the shared hots, fests and blesses
 * lists; its main-thread step shows the tutorial on first run, builds the pages and listeners, and
 * decides whether to start GetDataTask. GetDataTask downloads the category list, saves it and the
 * download time through DataService, then clears and refills the same three lists so the adapters
 * built over them redraw. The index layout is revealed and fullscreen cleared only when the "init"
 * preference is set or the tutorial returns RESULT_OK.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.RegisterService;
import com.lormera.smsfsend.service.impl.HttpRestFactory;
import com.lormera.smsfsend.uibase.BaseActivity;
import com.lormera.smsfsend.utils.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.AdManager;

import org.springframework.web.client.RestTemplate;

/**
 * Home activity; most fields stay null until getData's onPostExecute has run initUi, so code that
 * touches the pager or adapters must run after that point.
 */
public class IndexActivity1 extends BaseActivity {
	
	/**
	 * Tab buttons whose backgrounds selectedTab swaps to mark the current page.
	 */
	private Button bt_hot,bt_festival,bt_blessing;
	/**
	 * Today's date, taken once in getData's onPreExecute; both adapters measure holiday countdowns
	 * against it, and it is not refreshed while the activity lives.
	 */
	private Calendar calendar;
    private ViewPager awesomePager;
    private AwesomePagerAdapter  awesomeAdapter;  
    /**
     * The three page views in hot, holiday, greeting order; pager positions and selectedTab follow
     * this order.
     */
    private List<View> mListViews;
    private LayoutInflater mInflater;
    
    //热门
	private AdapterHot01 hotAdapter;
	/**
	 * Rows for the hot page: hot columns followed by four fixed rows (spacer, custom message,
	 * spacer, feedback) that AdapterHot01 finds by counting back from the end.
	 */
	private ArrayList<HashMap<String, Object>> hots;
	//节日
	private AdapterHot02 festAdapter;
	/**
	 * A hot column can also be here, because the hot and holiday tests are independent.
	 */
	private ArrayList<HashMap<String, Object>> fests;
	//祝福
	private AdapterHot02 blessAdapter;
	/**
	 * Every shown column not marked as holiday, hot ones included.
	 */
	private ArrayList<HashMap<String, Object>> blesses;
	
	private Context context = null;
	/**
	 * Record of the last saved download, holding "time" as a Long of epoch milliseconds; loaded
	 * from DataService at most once unless GetDataTask replaces it.
	 */
	private HashMap<String,Object> cashData = null;
	
	/**
	 * Set only in onNewIntent; when true the back key returns to SmsEditSendActivity.
	 */
	private boolean isComefromSmsedit = false;//是否从编辑短信过来
	/**
	 * Read from the launching intent and again in onNewIntent; forwarded to SmsDataActivity and
	 * used by the back key.
	 */
	private boolean isComefromSmschat = false;//是否从快捷发送页面过来
	
	/**
	 * Default preferences; the boolean "init" gates the tutorial, the reveal of rlIndex and the
	 * back-key path.
	 */
	private SharedPreferences sharedPreferences;
	
	/**
	 * Matched in onActivityResult to reveal the layout after the tutorial.
	 */
	private final static int REQUESTCODE_TUTORIAL = 1;//向导页,由此页返回
	
	/**
	 * Root container kept hidden until first-run setup is done; revealed by getData, GetDataTask
	 * or onActivityResult.
	 */
	private RelativeLayout rlIndex;
	/**
	 * Starts true so the first onResume runs the app update check; cleared there and set again
	 * when the back key leaves for the home screen. getData has a local of the same name that is
	 * separate from this field.
	 */
	private boolean isUpdate = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity itself is the context for every later call, including the adapters'
		// intents, so it is set before anything else.
		context = this;
        startService(new Intent(context, RegisterService.class));
		super.onCreate(savedInstanceState);
		// Starts fullscreen; each path that reveals rlIndex also clears this flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_index);
		
		sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Only the chat flag is read at creation; the edit flag comes only from later intents.
		isComefromSmschat = getIntent().getBooleanExtra("is_comefrom_smschat", false);

		MobclickAgent.onError(context);//记录错误日志
		
		//更新在线参数
		MobclickAgent.updateOnlineConfig(context);
		AdManager.init(context, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);  
		
		// Loads asynchronously; the pages are built only when the load finishes, so the pager and
		// adapters are null until then.
		getData();
	}
	
	/**
	 * Set in onPreExecute and reused by GetDataTask to load column icons.
	 */
	private AssetManager assetManager;
	
	/**
	 * Two phases: onPreExecute prepares empty lists on the main thread, doInBackground fills them
	 * from the cache off the main thread, and onPostExecute builds the UI over them and chooses
	 * whether to download.
	 */
	private void getData(){
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				calendar = Calendar.getInstance();
				assetManager = getAssets();
				rlIndex = (RelativeLayout)findViewById(R.id.rl_index);
				hots = new ArrayList<HashMap<String, Object>>();
				fests = new ArrayList<HashMap<String, Object>>();
				blesses = new ArrayList<HashMap<String, Object>>();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				//每次启动程序时初始化
				AppContent.dao_linkman_search.initLinkmanSearchIndex();
				// Null means nothing is cached; then all three lists stay empty, and the hot page
				// gets none of its fixed rows.
				datas = DataService.getSmsColumnList(context);
				
				if (datas != null) {
					
					for(int i=0;i<datas.size();i++){
						HashMap<String, String> column = datas.get(i);
						HashMap<String, Object> row = new HashMap<String, Object>();
						
							if (column.containsKey("column_hot")&&Integer.parseInt(column.get("column_hot"))<0) {
								//热度为负的栏目不显示
								
							}else{
								
								row.putAll(column);

								// Hot columns go to the hot page; separately, each shown column
								// goes to exactly one of the holiday or greeting lists, so a hot
								// column's row map is shared by two lists.
								if(column.get("column_is_hot").equals("true")){
									
									row.put("icon", ResourceUtil.LoadIcon(assetManager, column.get("column_name")));
									hots.add(row);
								}
								if (column.get("column_is_holiday").equals("true")) {
									row.put("icon", ResourceUtil.LoadIcon(assetManager, column.get("column_name")));
									fests.add(row);
								}else{
									row.put("icon", ResourceUtil.LoadIcon(assetManager, column.get("column_name")));
									blesses.add(row);
								}
								
								
							}
				}
					
					// These four rows must stay last and in this order: AdapterHot01 treats
					// count-4 and count-2 as hidden spacers, count-3 as the custom message entry
					// and count-1 as feedback.
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("title", "");
					hots.add(hashMap);
					HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
					hashMap1.put("column_name", "自定义短信");
					hashMap1.put("icon", ResourceUtil.LoadIcon(assetManager, "icon_zidingyiduanxin_1_0"));
					hots.add(hashMap1);
					HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
					hashMap2.put("title", "");
					hots.add(hashMap2);
					HashMap<String, Object> hashMap3 = new HashMap<String, Object>();
					hashMap3.put("column_name", "意见反馈");
					hashMap3.put("icon", ResourceUtil.LoadIcon(assetManager, "icon_yijianfankui_1_0"));
					hots.add(hashMap3);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				// Order matters: firstShow may start the tutorial, initUi creates the pager and
				// adapters, and initListener needs the pager that initUi set.
				firstShow();
				initUi();
				initListener();
				
				if (festAdapter!=null) {
					festAdapter.notifyDataSetChanged();	
				}
				if (blessAdapter!=null) {
					blessAdapter.notifyDataSetChanged();
				}
				
				// This local decides whether to download now. Without a network connection it
				// stays false and no download is tried.
				boolean isUpdate = false;
				if(isConnectNetOk()){

					// The saved time is read once; a read failure or null result becomes an empty
					// map, which counts as never downloaded.
					if (cashData == null) {
						try {
							cashData = DataService.getIndexTimeData(context);
						} catch (Exception e) {
							Log.e("indexActivity",  "CashUtil.readCash:" + e);
						} finally {
							if (cashData == null) {
								cashData = new HashMap<String, Object>();
							}
						}
					}
					
					// An empty map means no earlier download, so an update follows; a map without
					// "time" leaves isUpdate false.
					if (!cashData.isEmpty()) {
						
						if (cashData.containsKey("time")) {
							
							// Default interval 12 hours = 12 * 60 * 60 * 1000 = 43,200,000 ms.
							long update_interval_longtime = 12*60*60*1000;
							try {
								
								String update_interval_hour = MobclickAgent.getConfigParams(context, "update_interval_hour");
								if (update_interval_hour!=null && !"".equals(update_interval_hour)) {
									Log.i("indexActivity", "update_interval_hour=" + update_interval_hour);
									float hour = Float.parseFloat(update_interval_hour);
									// The online parameter is in hours and may be fractional:
									// "1.5" gives (long)(5400.0) * 1000 = 5,400,000 ms. A
									// non-numeric value throws, is caught, and the 12-hour default
									// stays.
									update_interval_longtime = (long)(hour * 60 * 60) * 1000;
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							//超过更新间隔时检查更新
							if (Math.abs(System.currentTimeMillis()-(Long)cashData.get("time"))>update_interval_longtime) {
								// The absolute difference also triggers an update when the saved
								// time lies ahead of the clock.
								isUpdate = true;
							}
						}
						
					}else{
						isUpdate = true;
					}
				}
				if(isUpdate){
					// GetDataTask's onPostExecute reveals the layout itself, so both branches
					// reveal it when "init" is set.
					new GetDataTask().execute();
					
				}else{
					
					// Without "init" the tutorial started by firstShow is in front, and
					// onActivityResult handles the reveal.
					if(sharedPreferences.getBoolean("init", false)){
						
						rlIndex.setVisibility(View.VISIBLE);
						
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}
		}.execute();
	}
    
	/**
	 * Plays a key-click sound, then builds the three pages in tab order and shows the first.
	 */
	private void initUi() {
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

		mListViews = new ArrayList<View>();
        
		mInflater = getLayoutInflater();
		mListViews.add(getHotPage());
		mListViews.add(getFestPage());
		mListViews.add(getBlessPage());
		
		// Pages are created once here and kept for the pager's lifetime; the adapter only attaches
		// and detaches them.
		awesomeAdapter = new AwesomePagerAdapter(context, mListViews);
		 
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);
		
		// The tabs are highlighted directly because the page-change listener is attached later, in
		// initListener.
		selectedTab(0);
		awesomePager.setCurrentItem(0);
		
	}
	
	/**
	 * Wires the tab buttons and keeps the tab highlight in step with swipes.
	 */
	private void initListener() {
		
		bt_hot.setOnClickListener(listener);
		bt_festival.setOnClickListener(listener);
		bt_blessing.setOnClickListener(listener);
		
		awesomePager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				selectedTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
		}
	};
	
	private ListView listView01;
	/**
	 * The adapter wraps the hots list object itself, so later in-place changes to hots appear
	 * after notifyDataSetChanged.
	 */
	private View getHotPage(){
		
		// All three pages inflate the same layout and look up the same list id inside their own
		// inflated view.
		View v1 = mInflater.inflate(R.layout.index_01, null);
		listView01 = (ListView) v1.findViewById(R.id.lv_index1_1);
		hotAdapter = new AdapterHot01(context, hots);
		listView01.setAdapter(hotAdapter);
		listView01.setDivider(null);
		
		return v1;
	}
	
	private ListView listView02;
	/**
	 * Holiday page, built the same way over fests with AdapterHot02.
	 */
	private View getFestPage(){
		
		View v = mInflater.inflate(R.layout.index_01, null);
		listView02 = (ListView) v.findViewById(R.id.lv_index1_1);
		festAdapter = new AdapterHot02(context, fests);
		listView02.setAdapter(festAdapter);
		listView02.setDivider(null);
		
		return v;
	}
	
	private ListView listView03;
	/**
	 * Greeting page, built the same way over blesses.
	 */
	private View getBlessPage(){
		
		View v = mInflater.inflate(R.layout.index_01, null);
		listView03 = (ListView) v.findViewById(R.id.lv_index1_1);
		blessAdapter = new AdapterHot02(context, blesses);
		listView03.setAdapter(blessAdapter);
		listView03.setDivider(null);
		
		return v;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		com.feedback.UMFeedbackService.enableNewReplyNotification(context,NotificationType.NotificationBar);
		
		if (isUpdate) {
			//检查更新  
	        MobclickAgent.update(context);  
			 //不限于WiFi状况下更新  
			MobclickAgent.setUpdateOnlyWifi(false); 
			
			// Cleared so returning from another screen does not repeat the check.
			isUpdate = false;
		}
		
		MobclickAgent.onResume(context); 
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUESTCODE_TUTORIAL){
        	
        	if (resultCode==Activity.RESULT_OK) {
        		rlIndex.setVisibility(View.VISIBLE);
    			
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
        	
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with the analytics call in onResume.
		MobclickAgent.onPause(context); 
		Log.i("indexActivity",  "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("indexActivity",  "onStop");
	}
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
		  super.onSaveInstanceState(outState);  
		  Log.i("indexActivity",  "onSaveInstanceState");
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i("indexActivity",  "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When the shared AppContent.isExit flag is set, it is cleared and the exit prompt is
			// shown instead of navigating.
			if(AppContent.isExit){
				AppContent.isExit = false;
				showExit();
			}else{

				// The edit origin is checked before chat; CLEAR_TOP with SINGLE_TOP brings back an
				// existing instance of the target rather than stacking a new one.
				if(isComefromSmsedit){
					Intent intent = new Intent(context, SmsEditSendActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				}else if(isComefromSmschat){
					Intent intent = new Intent(context, ChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
					
				}else{
					// Makes the next onResume run the app update check again.
					isUpdate = true;
					boolean never_check_shortCut =PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean("init", false);
					// Without "init", showDialog is called instead of going home.
					if(!never_check_shortCut){
						showDialog();
					}else{//执行系统退桌面操作
						// Resolves the default home activity and starts it, which sends this task
						// to the background without finishing the activity.
						final PackageManager pm = getPackageManager();
						final ResolveInfo homeInfo = pm.resolveActivity(new Intent(
								Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
						final ActivityInfo ai = homeInfo.activityInfo;
						final Intent startIntent = new Intent(Intent.ACTION_MAIN);
						startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
						startActivitySafely(startIntent);
					}
				}
			}
			flag = true;
			break;
		}

		return flag;
	}
	
	/**
	 * Adds NEW_TASK and ignores a missing target or a permission refusal, so in those cases the
	 * back key has no visible effect.
	 */
	void startActivitySafely(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		} catch (SecurityException e) {
		}
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK (1 = Sunday through 7 = Saturday) to the weekday character placed
	 * after 周 in the tips, e.g. 2 gives 一; any other value gives an empty string.
	 */
	private String getChinese(int dayOfWeek){
		
		String weekday = "";
		switch (dayOfWeek) {
		case 1:
			weekday = "日";
			break;
		case 2:
			weekday = "一";
			break;
		case 3:
			weekday = "二";
			break;
		case 4:
			weekday = "三";
			break;
		case 5:
			weekday = "四";
			break;
		case 6:
			weekday = "五";
			break;
		case 7:
			weekday = "六";
			break;
		}
		
		return weekday;
	}
	
	/**
	 * Gives the tab at the given position its selected drawable and the other two their unselected
	 * ones; positions outside 0 to 2 change nothing.
	 */
	private void selectedTab(int position){
		
		switch (position) {
		case 0:
			bt_hot.setBackgroundResource(R.drawable.index_title_tab1_1);
			bt_festival.setBackgroundResource(R.drawable.index_title_tab2_0);
			bt_blessing.setBackgroundResource(R.drawable.index_title_tab3_0);
			break;
		case 1:
			bt_hot.setBackgroundResource(R.drawable.index_title_tab1_0);
			bt_festival.setBackgroundResource(R.drawable.index_title_tab2_1);
			bt_blessing.setBackgroundResource(R.drawable.index_title_tab3_0);
			break;
		case 2:
			bt_hot.setBackgroundResource(R.drawable.index_title_tab1_0);
			bt_festival.setBackgroundResource(R.drawable.index_title_tab2_0);
			bt_blessing.setBackgroundResource(R.drawable.index_title_tab3_1);
			break;
		}
	}
	
	private void firstShow() {
		
		// First run only: the tutorial is started for a result that onActivityResult handles.
		if (!sharedPreferences.getBoolean("init", false)) {
			
			Intent intent = new Intent(context,TutorialActivity.class);
			startActivityForResult(intent, REQUESTCODE_TUTORIAL);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		isComefromSmsedit = intent.getBooleanExtra("is_comefrom_smsedit",
				false);
		isComefromSmschat = intent.getBooleanExtra("is_comefrom_smschat",
				false);

		
	}
	
	/**
	 * 提示退出
	 */
	private void showExit(){

		// The message includes the pending recipient count from getTimingSum when it is above
		// zero.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int sum = getTimingSum();
		if(sum>0){
			//退出豆豆将无法按时发送
			builder.setMessage("您还有"+sum+"条定时短信未发送，退出豆豆将无法按时发送，确认退出豆豆？");
		}else{
			builder.setMessage("确认退出豆豆？");
		}

		// setCancelable(false) means only the buttons close the dialog; the negative button has no
		// listener and simply dismisses it.
		builder.setTitle("提示").setPositiveButton(R.string.ok_str,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {// 确定
						//判断是否创建了快捷方式
						boolean never_check_shortCut =PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean("init", false);
						// Without "init", showDialog runs; otherwise exitSystem.
						if(!never_check_shortCut){//显示快捷方式选择并退出系统
							showDialog();
						}else{//执行关闭
							exitSystem();
						}

					}

				}).setCancelable(false).setNegativeButton(R.string.close_str, null);  
		builder.create().show();
		
	}
	
	
	/**
	 * 获取当前定时短信数量
	 * @return
	 */
	private int getTimingSum(){
		
		// Counts recipients, not messages: each scheduled entry adds the size of its linkman_data
		// list, so entries with 3 and 2 contacts give 5. A read failure or null result gives 0.
		int sum = 0;
		ArrayList<HashMap<String, Object>> timingData = new ArrayList<HashMap<String,Object>>();
		try {
			timingData = DataService.getTimingData(context);
		} catch (Exception e) {
			Log.e("TestCashDataActivity",  "CashUtil.readCash:" + e);
			timingData = new ArrayList<HashMap<String,Object>>();
		}
		if(timingData==null){
			timingData = new ArrayList<HashMap<String,Object>>();
		}
		if (timingData.size()>0) {

			Log.i("getTimingSum", timingData + "" );
			// Entries without linkman_data add nothing.
			for (HashMap<String, Object> timing : timingData) {
				if (timing.containsKey("linkman_data")) {
					ArrayList<HashMap<String,Object>> linkmanData = (ArrayList<HashMap<String,Object>>)timing.get("linkman_data");
					sum += linkmanData.size();
				}
			}
		}
		
		return sum;
	}
	
	/**
	 * Serves a fixed list of prebuilt page views through the View-based PagerAdapter callbacks;
	 * each page object is the view itself, which isViewFromObject compares by identity.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
    	 
        //界面列表  
        private List<View> mListViews;  
        
        private Context context;
        
        public AwesomePagerAdapter(Context context, List<View> views) {  
            mListViews = views;
            this.context = context;
        }  
 
        @Override  
        public int getCount() {  
            return mListViews.size();  
        }  
 
        @Override  
        public Object instantiateItem(View collection, int position) {  
            ((ViewPager) collection).addView(mListViews.get(position), 0);  
            // The view is added at child index 0 and returned as the key for that position.
            return mListViews.get(position);  
        }  
 
        @Override  
        public void destroyItem(View collection, int position, Object object) {  
            ((ViewPager) collection).removeView(mListViews.get(position));  
        }  
 
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view==object;  
        }  
 
        @Override  
        public void finishUpdate(View container) {}  
 
        @Override  
        public void restoreState(Parcelable state, ClassLoader loader) {}  
 
        @Override  
        public Parcelable saveState() {  
            // Nothing is saved, so the pager keeps no adapter state across recreation.
            return null;  
        }  
 
        @Override  
        public void startUpdate(View container) {}  
 
    }  
	
	/**
	 * Renders the hot list, whose last four rows are fixed and are recognised by position counted
	 * from the end. With 3 hot columns the count is 7: positions 0 to 2 are columns (2 = count-5
	 * gets the bottom background), 3 and 5 are hidden spacers, 4 is the custom message entry and 6
	 * is feedback.
	 */
	class AdapterHot01 extends BaseAdapter {
		private Context context;
		List<HashMap<String, Object>> list;

		AdapterHot01(Context c, List<HashMap<String, Object>> list) {
			this.context = c;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Spacer rows use their own layout, are set GONE and not clickable, and are never
			// tagged, so the recycling check below replaces them.
			if(position==getCount()-2 || position==getCount()-4){

				convertView = mInflater.inflate(R.layout.index_item_02, null);
				convertView.setClickable(false);
				convertView.setVisibility(View.GONE);
			}else{
				
				ViewHolder holder = null;
				// A recycled view is reused only if it carries a ViewHolder tag.
				if (convertView != null && convertView.getTag() != null) {
					holder = (ViewHolder) convertView.getTag();

				} else {
					convertView = mInflater.inflate(R.layout.index_item_01, null);

					holder = new ViewHolder();

					holder.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_item_bg);
					holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_item_01);
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_item_02);
					holder.tv_tip = (TextView) convertView.findViewById(R.id.tv_item_03);
					holder.tv_date = (TextView) convertView.findViewById(R.id.tv_item_04);
					holder.iv_hot = (ImageView) convertView.findViewById(R.id.iv_item_hot);
					convertView.setTag(holder);
				}
				
				if(position==getCount()-2||position==getCount()-4){
					
					convertView.setClickable(false);
					convertView.setVisibility(View.GONE);
					return convertView;
				}
				
				HashMap<String, Object> row = list.get(position);

				// Fixed rows lack this key, so their hot marker is left as inflated or recycled.
				if (row.containsKey("column_is_hot")) {
					if (row.get("column_is_hot").toString().equals("true")) {
						holder.iv_hot.setVisibility(View.VISIBLE);
					}else{
						holder.iv_hot.setVisibility(View.GONE);
					}
				}

				// Countdown to column_date in yyyy-MM-dd, counted from the calendar captured at
				// load. Same year: today on day 100 and a date on day 103 gives 3, shown as 还有3天!;
				// 1 and 2 add the weekday. Outside 0 to 10, including earlier dates this year, the
				// tip is hidden.
				String date = (String) row.get("column_date");
				if (date != null && !date.equals("")) {
					Calendar calendar1 = Calendar.getInstance();
					SimpleDateFormat theDate = new SimpleDateFormat("yyyy-MM-dd");
					try {
						calendar1.setTime(theDate.parse(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(calendar.get(Calendar.YEAR)==calendar1.get(Calendar.YEAR)){
						
						int days = calendar1.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
						if(days>=0&&days<=10){
							
							String tip = "";
							
							switch (days) {
							case 0:
								tip = "今天就是啦!";
								break;
							case 1:
								tip = "明天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
								break;
							case 2:
								tip = "后天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
								break;
							default:
								tip = "还有" + days + "天!";
								break;
							}
							holder.tv_tip.setVisibility(View.VISIBLE);
							holder.tv_tip.setText(tip);
						}else{
							holder.tv_tip.setVisibility(View.GONE);
						}
						
					}else if(calendar1.get(Calendar.YEAR)==calendar.get(Calendar.YEAR)+1&&calendar1.get(Calendar.MONTH)==0){
						
						// Year boundary, January dates only. getActualMaximum gives this year's
						// length, e.g. today = day 365 of 365, Jan 2 (day 2): 365 - 365 + 2 = 2.
						int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) + calendar1.get(Calendar.DAY_OF_YEAR);
						if(days>=0&&days<=10){
							
							String tip = "";
							
							switch (days) {
							case 0:
								tip = "今天就是啦!";
								break;
							case 1:
								tip = "明天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
								break;
							case 2:
								tip = "后天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
								break;
							default:
								tip = "还有" + days + "天!";
								break;
							}
							holder.tv_tip.setVisibility(View.VISIBLE);
							holder.tv_tip.setText(tip);
						}else{
							holder.tv_tip.setVisibility(View.GONE);
						}
					}

				}

				// Any row with the key shows the raw date text, even when the countdown tip is
				// hidden.
				if (row.containsKey("column_date")) {
					holder.tv_date.setVisibility(View.VISIBLE);
					holder.tv_date.setText((String) row.get("column_date"));
				}

				if (row.containsKey("icon")) {
					holder.iv_icon.setImageBitmap((Bitmap) row.get("icon"));
				}
				
				if (row.containsKey("column_name")) {
					holder.tv_title.setText((String) row.get("column_name"));
				}

				// Top background for the first row, a rounded standalone one for the custom and
				// feedback rows, bottom for the last column row at count-5, and center otherwise.
				if (position == 0) {
					holder.rl_bg.setBackgroundResource(R.drawable.selector_index_row_top);
				} else {
					if(position==getCount()-1||position==getCount()-3){
						holder.rl_bg.setBackgroundResource(R.drawable.selector_item_background_round);
					}else if(position==getCount()-5){
						holder.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
					}else{
						holder.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
					}
				}
				
				// position is captured as final, so each listener acts on the row it was bound to.
				// count-3 opens the editor in custom mode, count-1 opens the feedback screen, and
				// any other position opens that column's messages.
				holder.rl_bg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(position==getCount()-3){
							
							Intent intent = new Intent(context,SmsEditSendActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
							intent.putExtra("custom", true);
							startActivity(intent);
							
						}else if (position==getCount()-1) {
							
							UMFeedbackService.openUmengFeedbackSDK(context);
							MobclickAgent.onEvent(context, "more_click","more_click_feedback");
							AppContent.postBackLogService.noticeAopUserLog("more_click_feedback");
						} else {
							
							HashMap<String, Object> column = list.get(position);
							Intent intent = new Intent(context,SmsDataActivity.class);
							intent.putExtra("column_server_id",(String)column.get("column_server_id"));
							intent.putExtra("column_name",(String)column.get("column_name"));
						
							
							// The chat origin flag is forwarded only when set.
							if(isComefromSmschat){
								intent.putExtra("is_comefrom_smschat", true);
							}
							context.startActivity(intent);
							
							// Logs the click for analytics and reports the column id as used; the
							// event name is the same as on the other pages.
							MobclickAgent.onEvent(context,"cloumn_holiday_click",(String) column.get("column_name"));
							AppContent.postBackLogService.noticeAopUserLog("cloumn_holiday_click");
							AppContent.postBackLogService.noticeSmsCloumnUsedLog((String)column.get("column_server_id"));
						}

					}
				});
				
			}

			return convertView;
		}

	}
	
	/**
	 * Renders the holiday and greeting pages with the same row binding and date tip as
	 * AdapterHot01, but without fixed rows; every row opens SmsDataActivity.
	 */
	class AdapterHot02 extends BaseAdapter {
		private Context context;
		List<HashMap<String, Object>> list;

		AdapterHot02(Context c, List<HashMap<String, Object>> list) {
			this.context = c;
			this.list = list;
		}

		@Override
		public int getCount() {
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
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder = null;
			if (v != null && v.getTag() != null) {
				holder = (ViewHolder) v.getTag();

			} else {
				v = mInflater.inflate(R.layout.index_item_01, null);

				holder = new ViewHolder();

				holder.rl_bg = (RelativeLayout) v.findViewById(R.id.rl_item_bg);
				holder.iv_icon = (ImageView) v.findViewById(R.id.iv_item_01);
				holder.tv_title = (TextView) v.findViewById(R.id.tv_item_02);
				holder.tv_tip = (TextView) v.findViewById(R.id.tv_item_03);
				holder.tv_date = (TextView) v.findViewById(R.id.tv_item_04);
				holder.iv_hot = (ImageView) v.findViewById(R.id.iv_item_hot);
				v.setTag(holder);
			}

			HashMap<String, Object> row = list.get(position);
			// Logs each bound row.
			Log.i("indexActivity_temp", row.toString());
			if (row.containsKey("column_is_hot")) {
				if (row.get("column_is_hot").toString().equals("true")) {
					holder.iv_hot.setVisibility(View.VISIBLE);
				}else{
					holder.iv_hot.setVisibility(View.GONE);
				}
			}

			String date = (String) row.get("column_date");
			if (date != null && !date.equals("")) {
				Calendar calendar1 = Calendar.getInstance();
				SimpleDateFormat theDate = new SimpleDateFormat("yyyy-MM-dd");
				try {
					calendar1.setTime(theDate.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if(calendar.get(Calendar.YEAR)==calendar1.get(Calendar.YEAR)){
					
					int days = calendar1.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
					if(days>=0&&days<=10){
						
						String tip = "";
						
						switch (days) {
						case 0:
							tip = "今天就是啦!";
							break;
						case 1:
							tip = "明天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
							break;
						case 2:
							tip = "后天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
							break;
						default:
							tip = "还有" + days + "天!";
							break;
						}
						holder.tv_tip.setVisibility(View.VISIBLE);
						holder.tv_tip.setText(tip);
					}else{
						holder.tv_tip.setVisibility(View.GONE);
					}
					
				}else if(calendar1.get(Calendar.YEAR)==calendar.get(Calendar.YEAR)+1&&calendar1.get(Calendar.MONTH)==0){
					
					// Across New Year, for January dates: days left in this year plus the date's
					// day of year. Today on day 360 of 366 and a date on Jan 4 gives 366 - 360 + 4
					// = 10, the largest value still shown.
					int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) + calendar1.get(Calendar.DAY_OF_YEAR);
					if(days>=0&&days<=10){
						
						String tip = "";
						
						switch (days) {
						case 0:
							tip = "今天就是啦!";
							break;
						case 1:
							tip = "明天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
							break;
						case 2:
							tip = "后天(周" + getChinese(calendar1.get(Calendar.DAY_OF_WEEK)) +")就是啦!";
							break;
						default:
							tip = "还有" + days + "天!";
							break;
						}
						holder.tv_tip.setVisibility(View.VISIBLE);
						holder.tv_tip.setText(tip);
					}else{
						holder.tv_tip.setVisibility(View.GONE);
					}
				}

			}

			if (row.containsKey("column_date")) {
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_date.setText((String) row.get("column_date"));
			}

			if (row.containsKey("icon")) {
				holder.iv_icon.setImageBitmap((Bitmap) row.get("icon"));
			}
			
			if (row.containsKey("column_name")) {
				holder.tv_title.setText((String) row.get("column_name"));
			}

			if (position == 0) {
				holder.rl_bg
						.setBackgroundResource(R.drawable.selector_index_row_top);
			} else {
				// The last row gets the bottom background; a single-row list has only position 0,
				// which gets the top one.
				if(position>=getCount()-1){
					holder.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
				}else{
					holder.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
				}
			}
			
			// Opens the bound column's messages and logs the same events as the column rows on the
			// hot page.
			holder.rl_bg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						
						HashMap<String, Object> column = list.get(position);
						Intent intent = new Intent(context, SmsDataActivity.class);
						intent.putExtra("column_server_id",(String)column.get("column_server_id"));
						intent.putExtra("column_name",(String)column.get("column_name"));
						
						if(isComefromSmschat){
							intent.putExtra("is_comefrom_smschat", true);
						}
						context.startActivity(intent);

						MobclickAgent.onEvent(context,"cloumn_holiday_click",(String) column.get("column_name"));
						AppContent.postBackLogService.noticeAopUserLog("cloumn_holiday_click");
						AppContent.postBackLogService.noticeSmsCloumnUsedLog((String)column.get("column_server_id"));

				}
			});

			return v;
		}
	}
	
	/**
	 * Caches a row's child views in the view's tag so recycled rows skip findViewById; shared by
	 * both adapters, since both inflate index_item_01.
	 */
	class ViewHolder {

		RelativeLayout rl_bg;
		ImageView iv_hot;
		TextView tv_title, tv_tip, tv_date;
		ImageView iv_icon;
	}
	
	
	/**
	 * Column list read from the cache in getData's background step and used only there.
	 */
	private ArrayList<HashMap<String, String>> datas;

	/**
	 * 下载数据
	 * 
	 */
	class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Downloaded rows in the same string-map form as the cache; filled in doInBackground and
		 * read in onProgressUpdate on the main thread.
		 */
		private ArrayList<HashMap<String, String>> _sMSColumnListResult;
		/**
		 * True only after the list was parsed and saved; an exception before that leaves it false.
		 */
		private boolean saved = false;
		
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			
			_sMSColumnListResult = new ArrayList<HashMap<String, String>>();
			
			ArrayList<HashMap<String, Object>> _sMSColumnList = new ArrayList<HashMap<String, Object>>();
			
			HashMap<String, Object> tempResult = new HashMap<String, Object>();
			RestTemplate rt = HttpRestFactory.getRestTemplate(HttpRestFactory.JSON_RESTTEMPLATE);
			try{
				String url = "http://www.api.example/jieriduanxin_rest/rest/jieriduanxin/categoryRest/queryInPage/{page}/{pagesize}.json";
				// Requests page 1 with a page size of 200, parsed from JSON into a HashMap, so
				// categories beyond the first 200 are not fetched.
				tempResult = rt.getForObject(url, tempResult.getClass(), 1,200);
				// Expected shape is result, then categories, then category as a list of maps; a
				// missing level ends the task with nothing saved.
				if(tempResult.containsKey("result")){
					HashMap<String, Object> categories =(HashMap<String, Object>)tempResult.get("result");
					if(categories.containsKey("categories")){
						HashMap<String, Object> categorie =(HashMap<String, Object>)categories.get("categories");
						if(categorie.containsKey("category")){
							_sMSColumnList =(ArrayList<HashMap<String, Object>>)categorie.get("category");

							for(HashMap<String, Object> item:_sMSColumnList){
								
								// Missing start or end become empty strings, so column_date is ""
								// rather than the text "null" that String.valueOf gives for other
								// missing fields.
								if (!item.containsKey("start")) {
									item.put("start", "");
								}
								if (!item.containsKey("end")) {
									item.put("end", "");
								}
								
								HashMap<String,String> column_map = new HashMap<String,String>();
								column_map.put("column_name", String.valueOf(item.get("name")));
								column_map.put("column_label", String.valueOf(item.get("describe")));
								column_map.put("column_server_id", String.valueOf(item.get("id")));
								column_map.put("column_date", String.valueOf(item.get("start")).trim());
								column_map.put("column_date_end", String.valueOf(item.get("end")).trim());
								column_map.put("column_is_hot", String.valueOf(item.get("is_hot")));
								column_map.put("column_is_holiday", String.valueOf(item.get("is_holiday")));
								column_map.put("column_is_new", String.valueOf(item.get("is_new")));
								// column_hot is present only when the response has hot; without it
								// the column is never filtered out.
								if (item.containsKey("hot")) {
									column_map.put("column_hot", String.valueOf(item.get("hot")));
								}
								_sMSColumnListResult.add(column_map);
							}
							
							//缓存数据
							DataService.saveSMSColumnList(_sMSColumnListResult, context);
							saved = true;
							publishProgress();
						}
					}
				}
				
			}catch(Exception e){
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//缓存时间
			// Only a saved download restarts the interval, so after a failure the next start tries again.
			if (saved) {
				cashData = new HashMap<String, Object>();
				cashData.put("time", System.currentTimeMillis());
				DataService.saveIndexTimeData(cashData, context);
			}
			
			// Reveals the layout whether or not the download succeeded, provided "init" is set.
			if(sharedPreferences.getBoolean("init", false)){
				
				rlIndex.setVisibility(View.VISIBLE);
				
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// The lists are cleared and refilled here rather than replaced, because the adapters
			// hold these same list objects; the adapters exist, since initUi ran before this task
			// started.
			super.onProgressUpdate(values);
			
			// Paging is disabled while the shared lists are emptied and refilled. It is re-enabled
			// when they are refilled; an empty result leaves the hot page its fixed rows.
			awesomePager.setEnabled(false);
			
			hots.clear();
			fests.clear();
			blesses.clear();
			
			if (_sMSColumnListResult!=null) {
				
				for(int i=0;i<_sMSColumnListResult.size();i++){
					HashMap<String, String> column = _sMSColumnListResult.get(i);
					HashMap<String, Object> row = new HashMap<String, Object>();
					
						if (column.containsKey("column_hot")&&Integer.parseInt(column.get("column_hot"))<0) {
							//热度为负的栏目不显示
							
						}else{
							
							row.putAll(column);

							// The icon is loaded once per row before the split and shared by every
							// list that holds the row.
							row.put("icon", ResourceUtil.LoadIcon(assetManager, column.get("column_name")));
							if(column.get("column_is_hot").equals("true")){
								
								hots.add(row);
							}
							if (column.get("column_is_holiday").equals("true")) {
								
								fests.add(row);
							}else{
								
								blesses.add(row);
							}
						}
				}

				// The same four fixed rows as in getData, appended last in the order AdapterHot01
				// depends on.
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("title", "");
				hots.add(hashMap);
				HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
				hashMap1.put("column_name", "自定义短信");
				hashMap1.put("icon", ResourceUtil.LoadIcon(assetManager, "icon_zidingyiduanxin_1_0"));
				hots.add(hashMap1);
				HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
				hashMap2.put("title", "");
				hots.add(hashMap2);
				HashMap<String, Object> hashMap3 = new HashMap<String, Object>();
				hashMap3.put("column_name", "意见反馈");
				hashMap3.put("icon", ResourceUtil.LoadIcon(assetManager, "icon_yijianfankui_1_0"));
				hots.add(hashMap3);
				
				hotAdapter.notifyDataSetChanged();
				festAdapter.notifyDataSetChanged();
				blessAdapter.notifyDataSetChanged();
				awesomePager.setEnabled(true);
			}

			
		}
	}

}
