/*
 * Shows SMS template columns in three swipeable tabs (hot, festival and blessing) built from a
 * column list saved on the device, and refreshes that list from the server when the network is up
 * and the refresh interval has passed. onCreate builds the three list pages and links the pager
 * with the radio group. getData then loads the saved list in the background, splits it into three
 * lists and hands them to the adapters. It may then trigger getServiceData, which downloads and
 * saves a new list and runs getData again. Tapping a column opens SmsDataActivity for a result; an
 * OK result is passed back to this activity's caller, which then closes.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.PreferenceService;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.utils.DateUtil;
import com.lormera.smsfsend.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HolidayActivity extends Activity {
    private RadioGroup radioGroup;
    private ViewPager awesomePager;
    private LayoutInflater lInflater;
    private AwesomePagerAdapter awesomeAdapter;
    private List<View> mListViews;
    private ListView lvHot, lvFestival, lvBlessing;
    /**
     * Each getData run rebuilds these lists. hotData holds the hot columns plus six fixed trailing
     * rows; festData and blessData hold the remaining columns, split by column_is_holiday.
     */
    private ArrayList<HashMap<String, String>> hotData;
    private ArrayList<HashMap<String,String>> festData;
    private ArrayList<HashMap<String, String>> blessData;
    private TextView tvHotLoading, tvFestivalLoading, tvBlessingLoading;
    private HotAdapter hotAdapter;
    private FestOrBlessAdapter festAdapter;
    private FestOrBlessAdapter blessAdapter;
    private Context context;
    private static final String TAG = "IndexActivity";
    /**
     * Request code used for every SmsDataActivity launch; onActivityResult acts only on results
     * that carry it.
     */
    public static final int CODE_SMS = 0xC9;
    private boolean isUpdate = true;
    /**
     * Maps a column display name to a drawable resource id. It is filled in getData's background
     * step before any adapter exists; names missing from it get the default icon.
     */
    private HashMap<String,Integer> iconMap;
    /**
     * Read from the launching intent's "result" extra, false when absent, and passed on as true to
     * SmsDataActivity when set.
     */
    private boolean result=false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.layout_holiday);
		 result=getIntent().getBooleanExtra("result",false);
		 // The order matters: initData sets the inflater that initUi's page builders use, and
		 // initUi creates the views that initListener and getData touch.
		 initData();
		 initUi();
		 initListener();
		 getData();
	}
    
    private void initData() {
        context = this;
        lInflater = this.getLayoutInflater();
    }

     private void initUi() {
	         radioGroup = (RadioGroup) this.findViewById(R.index_id.radio_group);
	        awesomePager = (ViewPager) findViewById(R.index_id.awesomepager);
	        creatViewPager();
     }
     
     private void initListener() {
        // Radio buttons and pages map one to one by index: hot 0, festival 1, blessing 2. The page
        // listener below maps the other way, so tapping a button and swiping keep each other in
        // step.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.index_id.rb_hot:
                        awesomePager.setCurrentItem(0);
                        break;
                    case R.index_id.rb_festival:
                        awesomePager.setCurrentItem(1);
                        break;
                    case R.index_id.rb_blessing:
                        awesomePager.setCurrentItem(2);
                        break;
                }
            }
        });
        awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        radioGroup.check(R.index_id.rb_hot);
                        break;
                    case 1:
                        radioGroup.check(R.index_id.rb_festival);
                        break;
                    case 2:
                        radioGroup.check(R.index_id.rb_blessing);
                        break;
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
     }
     
     private void getData() {
         new AsyncTask<Void, Void, Void>() {
                // Runs on the UI thread before the background load, so each list starts empty.
                // Each run fills new lists: the ones the adapters show stay as they are until
                // onPostExecute hands the new ones over.
                protected void onPreExecute() {
                    hotData = new ArrayList<HashMap<String, String>>();
                    festData = new ArrayList<HashMap<String, String>>();
                    blessData = new ArrayList<HashMap<String, String>>();
                };

                @Override
                protected Void doInBackground(Void... params) {
                    // iconMap is assigned here, before onPostExecute creates any adapter, so
                    // getView can read it.
                    iconMap = DateUtil.getIconMap();
                    ArrayList<HashMap<String, String>> list = DataService.getSmsColumnList(context);
                    Log.i(TAG,"loaded:SMSColumnList.dat");
                    // A null list leaves all three lists empty apart from the hot tab's fixed rows
                    // appended below.
                    if (list != null) {
                        for (int i = 0, len = list.size(); i < len; i++) {
                            HashMap<String, String> item = list.get(i);
                            
                            // Columns with a negative column_hot are dropped from every tab;
                            // columns without that key are kept.
                            if (item.containsKey("column_hot")) {
                                int hot = Integer.parseInt(item.get("column_hot"));
                                if (hot < 0) {
                                    continue;
                                }
                            }
                            
                            // A hot column shows in the hot tab and also in exactly one of
                            // festival or blessing, picked by column_is_holiday.
                            if(item.get("column_is_hot").equals("true")){
                                hotData.add(item);
                            }
                            if(item.get("column_is_holiday").equals("true")) {
                                festData.add(item);
                            } else {
                                blessData.add(item);
                            }
                        }
                    }
                    
                    // Six rows are appended in this order: blank, custom SMS, blank, transfer,
                    // blank, feedback. HotAdapter finds them by their distance from the end, so
                    // with N rows the separators sit at N-6, N-4 and N-2 and the actions at N-5,
                    // N-3 and N-1. Changing these rows means changing those offsets too.
                    HashMap<String, String> hashMap1=new HashMap<String, String>();
                    hashMap1.put("title", "");
                    hotData.add(hashMap1);
                    HashMap<String, String>  mapsms = new HashMap<String, String>();
                    mapsms.put("column_name", "自定义短信");
                    hotData.add(mapsms);
                    
                    HashMap<String, String> hashMap2=new HashMap<String, String>();
                    hashMap2.put("title", "");
                    hotData.add(hashMap2);
                    HashMap<String, String> maptransfer = new HashMap<String, String>();
                    maptransfer.put("column_name", "转信");
                    hotData.add(maptransfer);
                    HashMap<String, String> hashMap3=new HashMap<String, String>();
                    hashMap3.put("title", "");
                    hotData.add(hashMap3);
                    HashMap<String, String> map_fead = new HashMap<String, String>();
                    map_fead.put("column_name", "意见反馈");
                    hotData.add(map_fead);
                    
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // hotData holds at least the six fixed rows, so this branch is taken on every
                    // run. The first run creates each adapter; later runs, such as the reload
                    // after a download, swap in the new list and notify.
                    if (hotData.size() > 0) {
                        tvHotLoading.setVisibility(View.GONE);
                        lvHot.setVisibility(View.VISIBLE);
                        if (hotAdapter == null) {
                            hotAdapter = new HotAdapter(context, hotData);
                            lvHot.setAdapter(hotAdapter);
                        } else {
                            hotAdapter.setListData(hotData);
                            hotAdapter.notifyDataSetChanged();
                        }
                    } else {
                        tvHotLoading.setText("查找不到数据");
                    }
                    if (festData.size() > 0) {
                        tvFestivalLoading.setVisibility(View.GONE);
                        lvFestival.setVisibility(View.VISIBLE);
                        if (festAdapter == null) {
                            festAdapter = new FestOrBlessAdapter(context, festData);
                            lvFestival.setAdapter(festAdapter);
                        } else {
                            festAdapter.setListData(festData);
                            festAdapter.notifyDataSetChanged();
                        }
                    } else {
                        tvFestivalLoading.setText("查找不到数据");
                    }
                    if (blessData.size() > 0) {
                        tvBlessingLoading.setVisibility(View.GONE);
                        lvBlessing.setVisibility(View.VISIBLE);
                        if (blessAdapter == null) {
                            blessAdapter = new FestOrBlessAdapter(context, blessData);
                            lvBlessing.setAdapter(blessAdapter);
                        } else {
                            blessAdapter.setListData(blessData);
                            blessAdapter.notifyDataSetChanged();
                        }
                    } else {
                        tvBlessingLoading.setText("查找不到数据");
                    }
                    // The server check runs only after the local data is shown. After a successful
                    // download getServiceData calls getData again; by then isUpdate has just
                    // stored the current time, so with the 12-hour default it returns false and
                    // the chain stops.
                    if (NetworkUtil.isConnectNetOk(HolidayActivity.this)) {
                        if (isUpdate()) {
                            getServiceData();
                        }
                    }
                };
            }.execute();
         
     }
     /**** ViewPage创建 *****/
     private void creatViewPager() {

         // The null checks build the pages and the adapter once per activity instance. The page
         // builders also assign the loading label and list fields that onPostExecute later uses.
         if (mListViews == null) {
             mListViews = new ArrayList<View>();
             mListViews.add(getHotView());
             mListViews.add(getFestivalView());
             mListViews.add(getBlessingView());
         }
         if (awesomeAdapter == null) {
             awesomeAdapter = new AwesomePagerAdapter(this, mListViews);
         }
         awesomePager.setAdapter(awesomeAdapter);

     }
     
     
     /**
      * Its pages are the three prebuilt views and are never recreated. instantiateItem adds the
      * stored view to the pager and returns that same view as the page key, which is why
      * isViewFromObject compares by identity.
      */
     private class AwesomePagerAdapter extends PagerAdapter {
         private List<View> mListViews;
         public AwesomePagerAdapter(Context context, List<View> views) {
             super();
             mListViews = views;
         }
         public int getCount() {
             return mListViews.size();
         }
         public Object instantiateItem(View container, int position) {
             ((ViewPager) container).addView(mListViews.get(position), 0);
             return mListViews.get(position);
         }
         public void destroyItem(View container, int position,Object view) {
             ((ViewPager) container).removeView(mListViews.get(position));
         }
         public boolean isViewFromObject(View view, Object object) {
             return view == object;
         }
         public void finishUpdate(View container) {
         }
         public void restoreState(Parcelable state, ClassLoader loader) {
         }
         /**
          * No pager state is saved or restored; the pages keep whatever content getData last gave
          * them.
          */
         public Parcelable saveState() {
             return null;
         }
         public void startUpdate(View container) {
         }
     }
     /**** ViewPage创建 end *****/
     private View getHotView() {
         // All three pages inflate the same index_01 layout. Each builder stores its own page's
         // loading label and list in the matching fields, so it must run before getData's
         // onPostExecute.
         View view01 = lInflater.inflate(R.layout.index_01, null);
         tvHotLoading = (TextView) view01.findViewById(R.id.tv_loading);
         tvHotLoading.setVisibility(View.VISIBLE);
         lvHot = (ListView) view01.findViewById(R.id.lv_index1_1);
         // No divider and a transparent selector, so the look of each row comes only from the
         // backgrounds getView sets.
         lvHot.setDivider(null);
         lvHot.setSelector(android.R.color.transparent);
         return view01;
     }
     private View getFestivalView() {
         View view01 = lInflater.inflate(R.layout.index_01, null);
         tvFestivalLoading = (TextView) view01.findViewById(R.id.tv_loading);
         tvFestivalLoading.setVisibility(View.VISIBLE);
         lvFestival = (ListView) view01.findViewById(R.id.lv_index1_1);
         lvFestival.setDivider(null);
         lvFestival.setSelector(android.R.color.transparent);
         return view01;
     }
     private View getBlessingView() {
         View view01 = lInflater.inflate(R.layout.index_01, null);
         tvBlessingLoading = (TextView) view01.findViewById(R.id.tv_loading);
         tvBlessingLoading.setVisibility(View.VISIBLE);
         lvBlessing = (ListView) view01.findViewById(R.id.lv_index1_1);
         lvBlessing.setDivider(null);
         lvBlessing.setSelector(android.R.color.transparent);
         return view01;
     }
     
     
     /**
      * Shows hotData: the column rows first, then the six fixed rows appended by getData, which it
      * addresses by their distance from getCount().
      */
     class HotAdapter extends BaseAdapter {
        private Context context;
        private List<HashMap<String, String>> listData;
        HotAdapter(Context c, List<HashMap<String, String>> list) {
            this.context = c;
            this.listData = list;
        }
        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged, as
         * onPostExecute does.
         */
        public void setListData(List<HashMap<String, String>> listData) {
            this.listData = listData;
        }
        public int getCount() {
            return listData.size();
        }

        /**
         * Returns the position, not the row map; the click handlers read listData directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // 末尾三个功能项之前的分隔行
            if (position==getCount()-2||position==getCount()-4||position==getCount()-6) {
                // Separator rows are inflated fresh and never tagged, so the tag check below never
                // reuses one as a column row. Example with 3 columns (count 9): positions 3, 5 and
                // 7 are separators.
                convertView = lInflater.inflate(R.layout.index_item_02,null);
                convertView.setClickable(false);
                convertView.setVisibility(View.GONE);
            } else {
                // A recycled view is reused only if it carries a ViewHolder tag, and only
                // index_item_01 rows get one.
                if (convertView != null && convertView.getTag() != null) {
                    vh = (ViewHolder) convertView.getTag();
                } else {
                    convertView = lInflater.inflate(R.layout.index_item_01, null);
                    vh = new ViewHolder();
                    vh.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_item_bg);
                    vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_item_01);
                    vh.tv_title = (TextView) convertView.findViewById(R.id.tv_item_02);
                    vh.tv_tip = (TextView) convertView.findViewById(R.id.tv_item_03);
                    vh.tv_date = (TextView) convertView.findViewById(R.id.tv_item_04);
                    vh.iv_hot=(ImageView) convertView.findViewById(R.id.iv_item_hot);
                    convertView.setTag(vh);
                }
                if (position==getCount()-2||position==getCount()-4||position==getCount()-6) {
                    
                } else {
                    HashMap<String, String> map = listData.get(position);
                    // The fixed action rows hold only column_name, so for them only the title and
                    // icon step below applies.
                    if(map.containsKey("column_is_hot")) {
                        if(map.get("column_is_hot").equals("true")){
                            vh.iv_hot.setVisibility(View.VISIBLE);
                        } else {
                            vh.iv_hot.setVisibility(View.GONE);
                        }
                    }
                    if(map.containsKey("column_date")) {
                        String column_date=map.get("column_date");
                        vh.tv_date.setVisibility(View.VISIBLE);
                        vh.tv_date.setText(column_date);
                        
                        // When DateUtil.getTip returns null for the date, the tip label is hidden.
                        String tip = DateUtil.getTip(column_date);
                        if (tip != null) {
                            vh.tv_tip.setVisibility(View.VISIBLE);
                            vh.tv_tip.setText(tip);
                        } else {
                            vh.tv_tip.setVisibility(View.GONE);
                        }
                    }
                    if(map.containsKey("column_name")) {
                        String column_name=map.get("column_name");
                        vh.tv_title.setText(column_name);
                        // The icon is looked up by display name, so the fixed rows are matched by
                        // their text too.
                        if (iconMap.containsKey(column_name)) {
                            vh.iv_icon.setBackgroundResource(iconMap.get(column_name));
                        } else {
                            vh.iv_icon.setBackgroundResource(R.drawable.icon_sms_default);
                        }
                    }
                    // Backgrounds for count 9: position 0 top, 1 center, 2 (N-7, the last column)
                    // bottom, and 4, 6 and 8 round. Position 0 is tested first, so a single column
                    // gets the top background.
                    if(position==0){
                        vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_top);
                    } else if (position == getCount() - 1 || position == getCount() - 3
                            || position == getCount() - 5) {
                        vh.rl_bg.setBackgroundResource(R.drawable.selector_item_background_round);
                    } else if (position == getCount() - 7) {
                        vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
                    }else{
                        vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
                    }
                    /**设置监听*/
                    vh.rl_bg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are routed by the same offsets: N-5 opens the custom SMS
                            // editor, N-3 the transfer manager and N-1 feedback; any other row is
                            // a column.
                            if (position == getCount() - 5) {
                                MobclickAgent.onEvent(HolidayActivity.this,"index_click","index_click_sendbox");
                                AppContent.postBackLogService.noticeAopUserLog("index_click_sendbox");
                                Intent intent = new Intent(context, SmsEditSendActivity.class);
                                // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance of the
                                // target activity forward instead of starting another one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("custom", true);
                                startActivity(intent);
                            } else if (position == getCount() - 3) {
                                MobclickAgent.onEvent(HolidayActivity.this,"index_click","index_click_transfer");
                                AppContent.postBackLogService.noticeAopUserLog("index_click_transfer");
                                Intent intent = new Intent(context, TransferManagerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            } else if (position == getCount() - 1) {
                                UMFeedbackService.openUmengFeedbackSDK(context);
                                MobclickAgent.onEvent(context, "index_click", "index_click_feedback");
                                AppContent.postBackLogService.noticeAopUserLog("index_click_feedback");
                            } else {
                                HashMap<String, String> map = listData.get(position);
                                Intent intent = new Intent(context, SmsDataActivity.class);
                                intent.putExtra("column_server_id", map.get("column_server_id"));
                                intent.putExtra("column_name", map.get("column_name"));
                                if (result) {
                                    intent.putExtra("result", true);
                                }
                                // Started for a result with CODE_SMS so that onActivityResult can
                                // pass an OK result back up.
                                startActivityForResult(intent, CODE_SMS);
                                MobclickAgent.onEvent(context, "cloumn_holiday_click", map.get("column_name"));
                                AppContent.postBackLogService.noticeAopUserLog("cloumn_holiday_click");
                                AppContent.postBackLogService.noticeSmsCloumnUsedLog(map.get("column_server_id"));
                            }
                        }
                    });
                }
            }
            return convertView;
        }

        class ViewHolder {
            RelativeLayout rl_bg;
            ImageView iv_icon;
            TextView tv_title, tv_tip, tv_date;
            ImageView iv_hot;
        }
    }
     
     
     /**
      * Serves either festData or blessData with the same row layout as HotAdapter, but with no
      * fixed rows and no position offsets.
      */
     class FestOrBlessAdapter extends BaseAdapter {
         private Context context;
         List<HashMap<String, String>> listData;
         FestOrBlessAdapter(Context c, List<HashMap<String, String>> list) {
             this.context = c;
             this.listData = list;
         }
         public void setListData(List<HashMap<String, String>> listData) {
             this.listData = listData;
         }
         public int getCount() {
             return listData.size();
         }
         public Object getItem(int position) {
             return position;
         }
         public long getItemId(int position) {
             return position;
         }
         public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView != null && convertView.getTag() != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                convertView = lInflater.inflate(R.layout.index_item_01, null);
                vh = new ViewHolder();
                vh.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_item_bg);
                vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_item_01);
                vh.tv_title = (TextView) convertView.findViewById(R.id.tv_item_02);
                vh.tv_tip = (TextView) convertView.findViewById(R.id.tv_item_03);
                vh.tv_date = (TextView) convertView.findViewById(R.id.tv_item_04);
                vh.iv_hot = (ImageView)convertView.findViewById(R.id.iv_item_hot);
                convertView.setTag(vh);
            }
            HashMap<String, String> map = listData.get(position);
            if(map.containsKey("column_is_hot")) {
                if(map.get("column_is_hot").equals("true")){
                    vh.iv_hot.setVisibility(View.VISIBLE);
                } else {
                    vh.iv_hot.setVisibility(View.GONE);
                }
            }
            if(map.containsKey("column_date")) {
                String column_date=map.get("column_date");
                vh.tv_date.setVisibility(View.VISIBLE);
                vh.tv_date.setText(column_date);
                
                String tip = DateUtil.getTip(column_date);
                if (tip != null) {
                    vh.tv_tip.setVisibility(View.VISIBLE);
                    vh.tv_tip.setText(tip);
                } else {
                    vh.tv_tip.setVisibility(View.GONE);
                }
            }
            if(map.containsKey("column_name")) {
                String column_name=map.get("column_name");
                vh.tv_title.setText(column_name);
                if (iconMap.containsKey(column_name)) {
                    vh.iv_icon.setBackgroundResource(iconMap.get(column_name));
                } else {
                    vh.iv_icon.setBackgroundResource(R.drawable.icon_sms_default);
                }
            }
            // Row 0 gets the top background, the last row the bottom one and the rest the center
            // one. With one row, the position 0 test wins and that row gets top.
            if(position==0){
                vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_top);
            }else if(position>=getCount()-1){
                vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_bottom);
            }else{
                vh.rl_bg.setBackgroundResource(R.drawable.selector_index_row_center);
            }
            /**设置监听*/
            vh.rl_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = listData.get(position);
                    Intent intent = new Intent(context, SmsDataActivity.class);
                    if (result) {
                        intent.putExtra("result", true);
                    }
                    intent.putExtra("column_server_id", map.get("column_server_id"));
                    intent.putExtra("column_name", map.get("column_name"));
                    startActivityForResult(intent, CODE_SMS);
                    MobclickAgent.onEvent(context, "cloumn_holiday_click", map.get("column_name"));
                    AppContent.postBackLogService.noticeAopUserLog("cloumn_holiday_click");
                    AppContent.postBackLogService.noticeSmsCloumnUsedLog(map.get("column_server_id"));
                }
            });
            return convertView;
         }
         class ViewHolder {
        	 RelativeLayout rl_bg;
             ImageView iv_icon;
             TextView tv_title, tv_tip, tv_date;
             ImageView iv_hot;
         }
     }
     
     private void getServiceData() {
         // Called only from getData's onPostExecute, when the network is up and isUpdate has
         // allowed it.
         new AsyncTask<Void, Void, Void>() {
             @Override
             protected Void doInBackground(Void... params) {
                 
                     // Runs in the background. A non-empty server list replaces the saved column
                     // list, and getData, on the UI thread, then reloads all three tabs from it. A
                     // null or empty reply keeps the cached data.
                     ArrayList<HashMap<String, String>> listData = AppContent.smsRecommendService.getSMSColumnList();
                     Log.i(TAG, "获得服务器短信库数据=" + listData);
                     if (listData != null && !listData.isEmpty()) {
                         // Saved before the reload so that getData reads the new list through
                         // DataService.
                         DataService.saveSMSColumnList(listData, context);
                         // getData starts an AsyncTask, and execute and onPreExecute run on the
                         // calling thread, so the reload is posted to the UI thread.
                         runOnUiThread(new Runnable() {
                             public void run() {
                                 getData();
                             }
                         });
                     } else {
                         // No fetch time is kept for a failed download, so the next visit tries again.
                         PreferenceServiceImpl.getInstance(context).updateValue("sms_column_time", "-1");
                     }

                 return null;
             }
             
         }.execute();
         
     }
    @Override
	 protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(context);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
		Log.i("indexActivity", "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("indexActivity", "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("indexActivity", "onDestroy");
	}
	/**
     * 判断是否需要更新
     * @return true需要更新 false 不需要更新
     */
    private boolean isUpdate() {
        // Whenever it returns true it first stores the current time, so the interval counts from
        // this decision and not from a finished download.
        boolean isUpdate = true;
        PreferenceService preService = PreferenceServiceImpl.getInstance(context);
        String time = preService.getValue("sms_column_time", "-1");
        // The stored value is a millisecond count, or "-1" (also the default): no fetch time has
        // been saved yet, or the last download failed.
        long timeLong=Long.parseLong(time);
        // The -1 path stores the current time and returns true, so a first run or a failed
        // download leads to a fetch on the next load.
        if ( timeLong < 0) {
            preService.updateValue("sms_column_time", System.currentTimeMillis() + "");// 更新最后时间
        } else {
            // Default interval: 12 hours = 43,200,000 ms.
            long update_interval_longtime=60*60*12*1000;
            try {
                String update_interval_hour = MobclickAgent.getConfigParams(context,"update_interval_hour");
                Log.i(TAG, "友盟设置更新时间间隔=" + update_interval_hour);
                if(update_interval_hour!=null&&!"".equals(update_interval_hour)){
                    // The cast applies to hours alone, so a fraction is dropped: "1.5" gives 1
                    // hour = 3,600,000 ms. A value that fails to parse is caught below and leaves
                    // the 12-hour default.
                    float hours=Float.parseFloat(update_interval_hour);
                    update_interval_longtime=(long)hours*60*60*1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Math.abs treats a stored time in the future like one in the past. Example: stored
            // t0, now t0 + 13 h, default interval: 46,800,000 > 43,200,000, so the time is stored
            // again and true is returned; at t0 + 11 h the result is false and the stored time
            // stays.
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > update_interval_longtime) {
                preService.updateValue("sms_column_time", System.currentTimeMillis() + "");// 更新最后时间
            } else {
                isUpdate = false;
            }
        }
        return isUpdate;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from SmsDataActivity launches count: the returned data goes to this
        // activity's caller and the screen closes. Any other result leaves it open.
        if (requestCode == CODE_SMS && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
    
}
