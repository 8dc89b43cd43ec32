/*
 * Lets the user tick contacts to add to, or remove from, one contact group, and hands the ticked
 * contact ids back to the caller as the activity result. The caller sets the mode, group and title
 * through intent extras. onCreate builds the UI and starts a background load that filters the
 * contacts by the group's current members and orders them by index letter. Ticks are kept as
 * linkman_id strings in addList, which LinkmanAdapter reads to draw check boxes and which the
 * action buttons show as counts. Typing in the search box swaps the adapter's rows for a search
 * result. A side letter bar and a floating letter window let the user jump to a letter section and
 * see which section is on screen.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.GBSortUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkmanSelectorActivity extends Activity implements AbsListView.OnScrollListener ,View.OnClickListener {
	private static final String TAG = "LinkmanSelectorActivity";
	
	public static final String GROUPID = "groupId";
	public static final String TITLE = "title";
	/**
	 * Intent extra key for the mode. A missing extra reads as 0, which is TYLE_ADD_LINKMAN.
	 */
	public static final String TYLE = "tyle";
	public static final int TYLE_ADD_LINKMAN = 0;
	public static final int TYLE_DEL_LINKMAN = 1;
	/**
	 * Result codes passed to setResult, with the chosen ids under "addlist" or "dellist".
	 */
	public static final int ADD_LINKMAN_SUCCESS = 0;//添加联系人成员成功
	public static final int DEL_LINKMAN_SUCCESS = 1;//移除联系人成员成功
	
	private Context context;
	private LayoutInflater lInflater;
	private int tyle;
	private String title;
	
	private TextView tvTitle;
	private Button btBack;
	private Button btAdd;
	private Button btAll;
	/**
	 * Ids of every contact in the loaded list, each mapped to itself. Search passes this map to
	 * both DAOs so results stay within the rows this screen offers. It is rebuilt on each load.
	 */
	private HashMap<String,String> linkmanIdMap;
	private LinkmanAdapter linkmanAdapter;
	private EditText etSearch;
	private ListView listView;
	private TextView tvLoading;
	private TextView tvNothing;
	private LinearLayout linearLayout = null;
	
	/** 分组 */
	private int groupId;
	/**
	 * Plays two roles in turn. During the background load it holds the group's current member ids;
	 * it is then cleared, and from then on it holds the ids the user has ticked.
	 */
	private ArrayList<String> addList;
	/**
	 * Search highlight data: contact id to the keyword the name search matched. Cleared at the
	 * start of every search.
	 */
	private HashMap<String,String> keyWordMap;
	/**
	 * Phone number with spaces removed, mapped to the length of the search key, so that many
	 * leading digits get coloured.
	 */
	private HashMap<String,Integer> keyWordLengthMap;
	/**
	 * Shared contact cache. When it is null, the load fills this field from AllLinkmamMap;
	 * assigning the field does not change AppContent.contactsList.
	 */
	private List<HashMap<String, String>> contactsList = AppContent.contactsList;//全部联系人

	private HashMap<String,HashMap<String,String>> AllLinkmamMap;//全部联系人，Id对应
	/**
	 * Contacts keyed by phone number. Search looks numbers up here with spaces stripped.
	 */
	private  HashMap<String,HashMap<String,String>> AllLinkmamFromPhoneMap;
	/**
	 * Numbers that have a contact photo. getView asks for an avatar only for these.
	 */
	private	Set<String> allHeadPhone ;
	/**
	 * 首次滚动时不显示字母提示
	 */
	private boolean isFirst;
	/**
	 * Full loaded list before any search. The adapter falls back to it when the search box is
	 * blank.
	 */
	private List<HashMap<String,String>> listData;
	
	/** 显示右侧的字母 */
	private ArrayList<TextView> listTextView;
	/** 全部的首字母 */
	private ArrayList<String> letterList;
	
	/**
	 * First character of the top visible name at the previous scroll callback. A change in it
	 * opens the letter popup.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	/**
	 * Section order for every sorted list here: A to Z, then "0" last. Groups under any other key
	 * are not copied into the lists.
	 */
	private static String[] arrWord = { "A", "B", "C", "D", "E", "F",
		"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
		"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0" 
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linkman_selector);
		
		// Order matters: initUi reads tyle and title set by initData, and getData uses views found
		// in initUi.
		initData();
		initUi();
		initListener();
		getData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listData != null) {
			listData.clear();
		}
		// The floating letter is in the window manager only once the posted addView has run.
		if (mDialogText.getParent() != null) {
			mWindowManager.removeView(mDialogText);
		}
		// Stops any later onScroll callback from touching the popup.
		mReady = false;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The popup reacts to scrolling only while the activity is in the foreground.
		mReady = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mReady = false;
	}

	///--------------------------------------------------------------
	private void initData(){
		context = LinkmanSelectorActivity.this;
		keyWordMap = new HashMap<String, String>();
		keyWordLengthMap = new HashMap<String, Integer>();
		// These lookups run synchronously on the UI thread. getData, getView and searchLinkman
		// read them later.
		allHeadPhone = AppContent.dao_linkman.getAllNum4Photo(context);
		//将数据库中的联系人信息放入MAP中放入内存中
		AllLinkmamMap = AppContent.dao_linkman.getLinkmanAll(context);
		AllLinkmamFromPhoneMap = AppContent.dao_linkman.getLinkmanAllFromPhone(context);
		addList = new ArrayList<String>();
		isFirst = true;
		
		Intent intent = getIntent();
		tyle = intent.getIntExtra(TYLE, 0);
		title = intent.getStringExtra(TITLE);
		// A groupId of 0 skips the member lookup in getData. Add mode then lists everyone and
		// delete mode lists nobody.
		groupId = intent.getIntExtra(GROUPID, 0);	
		
	}
	
	private void initUi(){
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		lInflater = getLayoutInflater();
		
		tvTitle = (TextView) findViewById(R.id.tv_title);//标题
		btBack = (Button) findViewById(R.id.bt_back);//返回
		btAdd = (Button) findViewById(R.id.bt_add);//添加
		btAll = (Button) findViewById(R.id.bt_all);//选择全部
		tvLoading = (TextView) findViewById(R.id.tv_loading);//联系人加载中
		tvNothing = (TextView) findViewById(R.id.tv_nothing);//此分组已包括所有联系人
		listView = (ListView) findViewById(R.id.lv_linkman);//显示所有联系人
		etSearch = (EditText) findViewById(R.id.et_search);//搜索
		
		// Also builds letterList, which onScroll, getCharAt and getLetterGroups depend on.
		createTextView();
		
		// Floating letter view, inflated without a parent. The runnable posted in initListener
		// attaches it to the window.
		mDialogText = (TextView) lInflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		
		// Any other tyle value leaves the layout's default texts.
		if (tyle == TYLE_ADD_LINKMAN) {
			tvTitle.setText("向“"+title+"”分组添加成员");
			btAdd.setText("添加");
			tvNothing.setText("此分组已包含所有联系人");
		}else if (tyle == TYLE_DEL_LINKMAN) {
			tvTitle.setText("从分组“"+title+"”移除成员");
			btAdd.setText("移除");
			tvNothing.setText("此分组暂无联系人");
		}
	}
	
	private void initListener(){
		btBack.setOnClickListener(this);
		btAdd.setOnClickListener(this);
		btAll.setOnClickListener(this);
		listView.setOnScrollListener(LinkmanSelectorActivity.this); 
		
		/**
		 * 点击搜索框时清除提示
		 */
		etSearch.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					etSearch.setHint("");
				}
				return false;
			}
		});
		
		/**
		 * 退出搜索
		 */
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//退出搜索
				if (keyCode == KeyEvent.KEYCODE_BACK && listData != null) {
					etSearch.setHint("共有"+listData.size()+"个联系人");
				}
				return false;
			}
		});
		
		/**
		 * 搜索输入
		 */
		etSearch.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}	
			@Override
			public void afterTextChanged(Editable s) {
				// Before the load finishes there is no adapter, so typing changes nothing.
				if (linkmanAdapter != null) {
					List<HashMap<String,String>> list = searchLinkman(etSearch.getText().toString());
					// A null result means the box is blank or only spaces, which restores the full
					// list.
					if (list != null) {
						linkmanAdapter._lv_data = list;
					}else {
						linkmanAdapter._lv_data = listData;
					}
					// The shown rows changed, so the cached letter sections must be rebuilt on the
					// next getCharAt.
					dataList = null;
					linkmanAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Posted rather than run now, so the popup is added to the window after the current UI
		// work completes. This runnable also turns mReady on.
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				mReady = true;
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				if (mWindowManager != null) {
					mWindowManager.addView(mDialogText, lp);
				}
			}
		});
	}
	
	///--------------------------------------------------------------
	private void getData(){
		new AsyncTask<Void, Void, Void>() {
				// Built apart from listData, which onDestroy clears on the UI thread, and shown
				// in onPostExecute.
				private List<HashMap<String,String>> rows;
				
				@Override
				protected void onPreExecute() {
					// Select-all stays off until rows exist.
					btAll.setClickable(false);
				}

				@Override
				protected Void doInBackground(Void... params) {
					
					if (groupId != 0) {
						//查出已经添加进此分组的成员
						Set<Integer> ids = AppContent.dao_lingroup.getGroupMembers(groupId);
						for (Iterator<Integer> i = ids.iterator(); i.hasNext();) {
							addList.add(String.valueOf(i.next()));
						}
					}
					
					// Works on a copy, so removing rows never alters the shared contact list.
					rows = new ArrayList<HashMap<String,String>>();
					
					//从缓存里取，缓存为空时由全部联系人生成
					if (contactsList == null) {
						contactsList = new ArrayList<HashMap<String,String>>();
						for (Iterator<Map.Entry<String, HashMap<String, String>>> i = AllLinkmamMap.entrySet().iterator(); i.hasNext();) {
							contactsList.add(i.next().getValue());
						}
					}
					rows.addAll(contactsList);
					
					
					// Example: members {3,7}. Add mode drops ids 3 and 7 from the rows; delete
					// mode keeps only 3 and 7.
					if (tyle == TYLE_ADD_LINKMAN) {
						//对添加联系人时来说，如果联系人已经存在于此分组，不用再显示
						if (addList.size()>0) {
							for(Iterator<HashMap<String,String>> i =rows.iterator();i.hasNext();){
								HashMap<String,String> record = i.next();
								String linkmanId = record.get("linkman_id");
								if (addList.contains(linkmanId)) {
									Log.d(TAG, "listData already has "+linkmanId+",remove it...");
									i.remove();
								}
							}
						}
					}else if (tyle == TYLE_DEL_LINKMAN) {
						//对移除联系人来说，只有同时包含在listData和addList中的记录才显示
						for(Iterator<HashMap<String,String>> i =rows.iterator();i.hasNext();){
							HashMap<String,String> record = i.next();
							String linkmanId = record.get("linkman_id");
							if (!addList.contains(linkmanId)) {
								Log.d(TAG, "listData already has "+linkmanId+",remove it...");
								i.remove();
							}
						}
					}
					
					// From here on addList holds the user's ticks, so it starts empty.
					addList.clear();

					// Groups rows by the index letter of linkman_name, then lays the groups back
					// out in arrWord order.
					HashMap<String, List<HashMap<String, String>>> result = GBSortUtil.pinYinGroupSort("linkman_name", rows);
					rows.clear();
					for(String k:LinkmanSelectorActivity.arrWord)//按照arrWord的顺序存放
					{
						if(result.containsKey(k))
						{
							rows.addAll(result.get(k));
						}
					}
					
					// Rebuilt from the final rows so search is limited to what this screen lists.
					if (linkmanIdMap == null) {
						linkmanIdMap = new HashMap<String, String>();
					}else {
						linkmanIdMap.clear();
					}
					for(Iterator<HashMap<String,String>> i=rows.iterator();i.hasNext();){
						HashMap<String,String> hm = i.next();						
						String linkmanId = hm.get("linkman_id");//查出现有的联系人ID
						linkmanIdMap.put(linkmanId, linkmanId);//搜索时用到
					}
					
					Log.i(TAG, "rows="+rows);
					Log.i(TAG, "linkmanIdMap="+linkmanIdMap);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread, so listData and the adapter are set here rather than
					// in the background.
					listData = rows;
					Log.i(TAG, "listData="+listData);
					dataList = null;
					linkmanAdapter = new LinkmanAdapter(listData);
					
					
					listView.setAdapter(linkmanAdapter);
					tvLoading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					if (listData != null) {
						etSearch.setHint("共有"+listData.size()+"个联系人");
					}
					// With no rows, select-all stays disabled and the empty message is shown
					// instead.
					if (listData.size() == 0) {
						tvNothing.setVisibility(View.VISIBLE);
					}else {
						btAll.setClickable(true);
					}
				}
			}.execute();
	}
		
	
	///--------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_add:
			if (tyle == TYLE_ADD_LINKMAN) {
				addLinkman();
			} else if (tyle == TYLE_DEL_LINKMAN) {
				delLinkman();
			}

			break;
		case R.id.bt_all:
			selectorAllLinkman();
			break;

		default:
			break;
		}
	}

	/** 添加联系人到分组 */
	private void addLinkman() {
		// Returns the ticked ids and closes. With nothing ticked, it only shows a prompt.
		int size = addList.size();
		if (size > 0) {
			Intent i = new Intent();
			i.putStringArrayListExtra("addlist", addList);
			setResult(ADD_LINKMAN_SUCCESS,i);
			Toast.makeText(context, "已添加"+size+"位联系人!", Toast.LENGTH_SHORT).show();
			finish();
		}else {
			Toast.makeText(context, "请选择要操作的联系人!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/** 从分组移除联系人 */
	private void delLinkman() {
		int size = addList.size();
		if (size > 0) {
			// Removal asks for confirmation first. Only the confirm button sets the result and
			// closes; cancel leaves the selection unchanged.
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("将从“" + title + "”分组中移除" + size + "位联系人！")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent();
									i.putStringArrayListExtra("dellist", addList);
									setResult(DEL_LINKMAN_SUCCESS,i);
									Toast.makeText(context, "已移除"+size+"位联系人!", Toast.LENGTH_SHORT).show();
									finish();
								}
							}
					).setNegativeButton("取消", null).show();
		}else {
			Toast.makeText(context, "请选择要操作的联系人!", Toast.LENGTH_SHORT).show();
		}
	} 
		
	
	/**
	 * Returns the live selection list itself, not a copy.
	 */
	private List<String> getAddLinkmanId(){
		return addList;
	}
	
	/**************************************************************/

	private void selectorAllLinkman(){
		// Acts only on the rows currently shown, which may be a search result. Example: a search
		// shows 4 rows. Select-all adds any of those 4 not yet ticked and labels the button with
		// 4, even if other ticks exist. Cancel unticks only those 4.
		int size = linkmanAdapter._lv_data.size();
		// The button's own label holds the toggle state.
		if (btAll.getText().equals("选择全部")) {
			btAll.setText("取消全部");
			if (tyle == TYLE_ADD_LINKMAN) {
				btAdd.setText("添加（"+size+"）");
			}else {
				btAdd.setText("移除（"+size+"）");
			}
			
			String linkmanId;
			for (int i = 0; i < size; i++) {
				linkmanId = linkmanAdapter._lv_data.get(i).get("linkman_id");
				if (!addList.contains(linkmanId)) {
					addList.add(linkmanId);
				}
			}
		}else {
			btAll.setText("选择全部");
			if (tyle == TYLE_ADD_LINKMAN) {
				btAdd.setText("添加");
			}else {
				btAdd.setText("移除");
			}
			
			String linkmanId;
			for (int i = 0; i < size; i++) {
				linkmanId = linkmanAdapter._lv_data.get(i).get("linkman_id");
				if (addList.contains(linkmanId)) {
					addList.remove(linkmanId);
				}
			}
		}
		// Redraws so every visible check box matches addList again.
		linkmanAdapter.notifyDataSetChanged();
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private Handler mHandler = new Handler();
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private boolean mShowing;
	private boolean mReady;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			// Skipped while a sidebar drag is active (mReady false) and while the shown list is
			// empty.
			if (mReady == true  && linkmanAdapter._lv_data.isEmpty() != true) {
				Character firstLetter = linkmanAdapter._lv_data.get(firstVisibleItem).get("linkman_name").charAt(0);	
				// A new first character opens the popup. The very first change after start only
				// clears isFirst, so the initial layout pass shows no popup.
				if (!mShowing && firstLetter != mPrevLetter) {
					if (isFirst != true) {
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
					}else
						isFirst = false;			
				}
				String s = ""+firstLetter;
				// Converts the first character of the name to its index letter, so the popup and
				// sidebar highlight match the arrWord/letterList grouping rather than the raw character.
				String letter = ""+GBSortUtil.gb2a.Char2Alpha(s.toCharArray()[0]);
				mDialogText.setText(letter);
				
					// Highlights the sidebar letter that matches and greys all the others.
					for (int i = 0; i < listTextView.size(); i++) {
						if (letter.equals(letterList.get(i))) {
							listTextView.get(i).setTextColor(getResources().getColor(R.color.orange));
						}else {
							listTextView.get(i).setTextColor(Color.GRAY);
						}
					}
				// Each scroll restarts the 500 ms timer, so the popup hides half a second after
				// scrolling stops.
				mHandler.removeCallbacks(mRemoveWindow);
				mHandler.postDelayed(mRemoveWindow, 500);
				mPrevLetter = firstLetter;
			}
	}
	
	/**
	 * Runnable form of removeWindow. A single instance is kept so removeCallbacks can cancel a
	 * pending hide.
	 */
	private final class RemoveWindow implements Runnable {   
	    @Override
	    public void run() {   
	    	removeWindow();   
	    }   
	}
	
	/** 
	 * 隐藏字母提示
	 */   
	private void removeWindow() {   
		    // The mShowing check makes repeated hides harmless and lets onScroll open the popup
		    // again.
		    if (mShowing) {   
		        mShowing = false;   
		        mDialogText.setVisibility(View.INVISIBLE);   
		    }   
	}   
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	private RemoveWindow mRemoveWindow = new RemoveWindow(); 
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	/** 创建textView */
	public void createTextView() {
		
		/** 首字母 */
		letterList = new ArrayList<String>();
		letterList.clear();
		// Builds "A" to "Z" from char codes 65 to 90, then adds "0" at index 26, giving the same
		// 27 entries as arrWord.
		for (int i = 0; i < 26; i++) {
			char j = (char) (i + 65);
			letterList.add(i, "" + j);
		}
		letterList.add(26, "0");

		linearLayout = (LinearLayout) findViewById(R.id.ll_he_name);//获取id
		linearLayout.setBackgroundColor(Color.parseColor("#33FFFFFF"));
		// Raises the letter bar above its siblings in drawing order.
		linearLayout.bringToFront();
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
						// Shows the pressed background for any touch; ACTION_UP clears it.
						linearLayout.setBackgroundResource(R.drawable.select);
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							// Maps the touch Y onto one of 27 equal slots (A–Z plus "0"); e.g.
							// height 540 gives 20px slots, so Y=45 yields 3, clamped into 1..27
							// and used as letterList index slot-1, which selects "C".
							int slot = (int) (event.getY() * 27 / linearLayout.getHeight()) + 1;
							if (slot >= 27) {
								slot = 27;
							}else if (slot <= 1) {
								slot = 1;
							}
							mDialogText.setVisibility(View.VISIBLE);
							mDialogText.setText(letterList.get(slot - 1));
							mHandler.removeCallbacks(mRemoveWindow);
							mHandler.postDelayed(mRemoveWindow, 3000);
							int position = getCharAt(letterList.get(slot - 1));
							if (position != -1) {
								listView.setSelection(position);
							}
							// Stops onScroll from overwriting the popup while setSelection scrolls
							// the list. ACTION_UP turns it back on.
							mReady = false;
							break;
						}

						// Ending the drag hides the popup at once and lets scrolling update it
						// again.
						case MotionEvent.ACTION_UP:
							linearLayout.setBackgroundResource(0);
							mDialogText.setVisibility(View.GONE);
							mReady = true;
							break;

						case MotionEvent.ACTION_MOVE: {

							// The slot is found as on ACTION_DOWN; with 20px slots, Y=50 gives
							// 50/20+1 = 3, which selects "C".
							int slot = (int) (event.getY() * 27 / linearLayout
									.getHeight()) + 1;
							if (slot >= 27) {
								slot = 27;
							}else if (slot <= 1) {
								slot = 1;
							}
							mDialogText.setVisibility(View.VISIBLE);
							mDialogText.setText(letterList.get(slot - 1));
							mHandler.removeCallbacks(mRemoveWindow);
							mHandler.postDelayed(mRemoveWindow, 3000);
							int position = getCharAt(letterList.get(slot - 1));
							if (position != -1) {
								listView.setSelection(position);
							}
							mReady = false;
							break;
						}

						default:
							break;
						}
						// Consumes every event so the rest of the drag keeps arriving here.
						return true;
			}
		});			
		// One TextView per letter, each with weight 1 and height 0, so all 27 share the bar's
		// height evenly. The slot arithmetic above relies on that.
		listTextView = new ArrayList<TextView>();
		for (int i = 0; i < letterList.size(); i++) {
			String str = letterList.get(i);
			TextView textView = new TextView(this);
			textView.setTextColor(Color.GRAY);
			textView.setTextSize(11);
			textView.setText(str);
			textView.setGravity(Gravity.CENTER);
			listTextView.add(textView);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1);
			linearLayout.addView(textView, layoutParams);
			// Tag holds the 1-based slot number of the letter.
			textView.setTag(i + 1);
		}
	}

	/** 根据字母查找在列表中的位置 */
	public int getCharAt(String str) {
		int count = 0;
		List<HashMap<String, String>> list;
		// Positions are counted over the rows shown (listData or a search result), from getLetterGroups.
		ArrayList<HashMap<String, List<HashMap<String, String>>>> groups = getLetterGroups();
		HashMap<String, List<HashMap<String, String>>> dataHM = null;

		if (groups != null && groups.size() > 0) {
			for (int i = 0, j = groups.size(); i < j; i++) {
				dataHM = groups.get(i);
				// Walks letterList in A..Z,"0" order and sums the section sizes before the matching
				// letter; e.g. 3 "A" rows and 5 "B" rows put "C" at position 8.
				for (int m = 0, n = letterList.size(); m < n; m++) {
					if (dataHM.containsKey(letterList.get(m))) {
						list = dataHM.get(letterList.get(m));
						if (list == null) {

						} else {
							if (letterList.get(m).trim().equals(str)) {
								return count;
							} else {
								count += list.size();
							}
						}
					}
				}
			}
		}
		// Returns -1 when the letter has no rows shown, and the touch handlers then leave the list
		// where it is.
		return -1;
	}

	private ArrayList<HashMap<String, List<HashMap<String, String>>>> dataList;

	/**
	 * 获取List Map数据，HashMap<String, List<HashMap<String, String>>>相当于给字符排好序。
	 */
	private ArrayList<HashMap<String, List<HashMap<String, String>>>> getLetterGroups() {
		// Built once per load or search and cached until the shown rows change.
		if (dataList == null)
			{
			// Each entry of dataList is a one-key map, in letterList order, and letters with no
			// rows are skipped.
			HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
				.pinYinGroupSort("linkman_name", linkmanAdapter._lv_data);
			dataList = new ArrayList<HashMap<String, List<HashMap<String, String>>>>();
			int j = letterList.size();
			for (int i = 0; i < j; i++) {
				if (result.containsKey(letterList.get(i))) {
					HashMap<String, List<HashMap<String, String>>> letterGroup = new HashMap<String, List<HashMap<String, String>>>();
					letterGroup.put(letterList.get(i), result.get(letterList.get(i)));
					dataList.add(letterGroup);
				}
			}
		}
		return dataList;
	}
	
	
	private List<HashMap<String, String>> searchLinkman(String key){
		keyWordMap.clear();//关键词,可以多个
		keyWordLengthMap.clear();
		List<HashMap<String, String>> listMap=null;
	
		// Blank or spaces-only keys return null, which the text watcher reads as "show the full
		// list".
		if (key.replace(" ", "").equals("")) {
			return listMap;
		} else {
			Log.i(TAG, "linkmanIdMap1" + linkmanIdMap);

			// Both searches receive linkmanIdMap, so results come only from contacts listed on
			// this screen.
			List<HashMap<String, String>> list = AppContent.dao_linkman_search
					.filterLinkman(key, linkmanIdMap);
			List<HashMap<String, String>> list2 = AppContent.dao_linkman
					.searchLinkmanReturnPhone(context, key, linkmanIdMap);

			listMap = new ArrayList<HashMap<String, String>>();

			Log.i(TAG, "开始搜索……内容:" + key + "返回:" + list);

			// Name matches: each id is mapped back to its full record from AllLinkmamMap, and the
			// matched keyword is saved for highlighting. Matches are appended without removing
			// repeats.
			for (Iterator<HashMap<String, String>> it = list.iterator(); it
					.hasNext();) {
				HashMap<String, String> hasInfo = new HashMap<String, String>();
				HashMap<String, String> mapInfo = it.next();
				String linkmanId = mapInfo.get("field_linkman_id");
				hasInfo = AllLinkmamMap.get(linkmanId);
				keyWordMap.put(linkmanId, mapInfo.get("mappingKeyWord"));
				listMap.add(hasInfo);//相同的也显示
			}

			Log.i(TAG, "开始搜索……list2:" + list2);

			// Number matches come back as phone records. The contact is found by the space-free
			// number, and the key length is saved to colour the number's leading digits.
			for (Iterator<HashMap<String, String>> it = list2.iterator(); it.hasNext();) {
				HashMap<String, String> hasInfo = new HashMap<String, String>();
				HashMap<String, String> mapInfo = it.next();
				String phone = mapInfo.get("linkman_phone").replace(" ", "");
				hasInfo = AllLinkmamFromPhoneMap.get(phone);
				keyWordLengthMap.put(phone, key.length());
				listMap.add(hasInfo);
			}
			
			// Sorted into letter sections the same way as the loaded list, so search results read
			// in A to Z order.
			HashMap<String, List<HashMap<String, String>>> result = GBSortUtil.pinYinGroupSort("linkman_name", listMap);
			listMap.clear();
			for(String k:arrWord)
			{
				if(result.containsKey(k))
				{
					listMap.addAll(result.get(k));
				}
			}
		}
		return listMap;
	}
	
	/**************************************************************/
	class LinkmanAdapter extends BaseAdapter{
		
		/**
		 * Rows currently shown. The search watcher replaces this list directly and then notifies.
		 */
		public List<HashMap<String, String>> _lv_data = null;

		LinkmanAdapter (List<HashMap<String, String>> lv_data){
			this._lv_data = lv_data;
		}
		
		@Override
		public int getCount() {
			return _lv_data != null ? _lv_data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return _lv_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder vh;
			// Row views are looked up once per inflated view and cached in a ViewHolder on its
			// tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = lInflater.inflate(R.layout.linkman_item2, null);		
				vh.ib_check = (ImageView) convertView.findViewById(R.id.ib_choice);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				vh.tv_bj = (TextView) convertView.findViewById(R.id.tv_bj);
				vh.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				vh.tv_bj.setTag(R.id.tv_nickname, vh.tv_nickname);
				vh.tv_avatar = (TextView) convertView.findViewById(R.id.avatar);
				vh.rl_bg = (RelativeLayout) convertView.findViewById(R.linkman_item2_id.rl_bg);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			// Hidden on every bind, so recycled rows never show it.
			vh.tv_bj.setVisibility(View.GONE);
			HashMap<String, String> item = _lv_data.get(position);
			String name = item.get("linkman_name");//查出联系人姓名
			String phone = item.get("linkman_phone");//查出联系人号码
			if (phone != null) {
				phone = phone.replace(" ", "");//去掉号码中的空格
			}
			// Plain texts are set first, so a recycled row loses any highlight from its previous
			// contact.
			vh.tv_name.setText(name);
			vh.tv_num.setText(phone);

			Drawable avatar = null;
			// 头像，号码有头像时才显示
			if(allHeadPhone != null && !allHeadPhone.isEmpty())
			if (allHeadPhone.contains(phone))
				avatar = AppContent.selfNicknameService.getContactAvatar(phone, 75, 75);
			if(avatar != null){
				vh.tv_avatar.setBackgroundDrawable(avatar);
				vh.tv_avatar.setText("");
			}else{
				vh.tv_avatar.setBackgroundResource(R.drawable.text_bg);
				vh.tv_avatar.setText(AppContent.selfNicknameService.getDefultContactChar(name));
			}
			
			String nickName = item.get("linkman_nickname");//昵称
			if (nickName != null) {
				nickName = nickName.replace(" ", "");
				if (!nickName.equals("")) 
					vh.tv_nickname.setText("(" + nickName + ")");
				 else 
					vh.tv_nickname.setText("");
			} else 
				vh.tv_nickname.setText("");		
			String linkmanId = item.get("linkman_id");//查出联系人ID
			
			// The check box state comes only from addList, so it stays correct when rows are
			// recycled or the search changes.
			if(addList.contains(linkmanId)){
				vh.ib_check.setBackgroundResource(R.drawable.check_box1);//图标
			} else{
				vh.ib_check.setBackgroundResource(R.drawable.check_box0);//图标
			}
			
			// Colours the first occurrence in the name of each keyword character. Example: name
			// "Annabel" with keyword "nb" colours positions 1 and 4.
			if (keyWordMap.containsKey(linkmanId)) {		
				String keyWord = keyWordMap.get(linkmanId);
				SpannableStringBuilder style = new SpannableStringBuilder(name);
				int size = keyWord.length();
				for (int i = 0; i < size; i++) {
					int index = name.indexOf(keyWord.charAt(i));
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#52A2DF")),
							index, index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				vh.tv_name.setText(style);
			} 
			// Example: key "138" stored as 3 colours the first three digits of the number.
			if (keyWordLengthMap.containsKey(phone)) {
				int strIndex = keyWordLengthMap.get(phone);
				SpannableStringBuilder style = new SpannableStringBuilder(phone);
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#52A2DF")), 0,
						strIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				vh.tv_num.setText(style);
			} 

			// The row background carries its position and its check box, so the shared click
			// handler knows which row and which icon to update.
			vh.rl_bg.setTag(position);
			vh.rl_bg.setTag(R.id.ib_choice,vh.ib_check);
			vh.rl_bg.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemclickListener(v);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Toggles the tapped contact in addList and updates only its icon, without redrawing the
		 * list.
		 */
		private void onItemclickListener(View v){
			int position = (Integer) v.getTag();
			ImageView ivCheck = (ImageView) v.getTag(R.id.ib_choice);//对应的勾选图标
			

			String linkmanId = _lv_data.get(position).get("linkman_id");
			if (addList.contains(linkmanId)) {
				addList.remove(linkmanId);
				ivCheck.setBackgroundResource(R.drawable.check_box0);
			}else {
				addList.add(linkmanId);
				ivCheck.setBackgroundResource(R.drawable.check_box1);
			}
			Log.i(TAG, "已选择联系人ID="+String.valueOf(addList));
			
			// Counts every tick, including ones outside the current search result.
			int num = getAddLinkmanId().size();
			if (tyle == TYLE_ADD_LINKMAN) {
				if (num > 0) {
					btAdd.setText("添加（"+num+"）");
				}else {
					btAdd.setText("添加");
				}
			}else if (tyle == TYLE_DEL_LINKMAN) {
				if (num > 0) {
					btAdd.setText("移除（"+num+"）");
				}else {
					btAdd.setText("移除");
				}
			}

			// The select-all label flips to cancel once the total ticks reach the number of shown
			// rows. Example: 4 rows shown and 4 ticked gives "取消全部".
			if(num < _lv_data.size()){
				btAll.setText("选择全部");
			}else {
				btAll.setText("取消全部");
			}
		}


		/**
		 * Views of one row, kept on the row's tag so getView finds them only once per inflated
		 * view.
		 */
		class ViewHolder {
			RelativeLayout rl_bg;
			ImageView ib_check;
			TextView tv_name;
			TextView tv_num;
			TextView tv_bj;
			TextView tv_nickname; 
			TextView tv_avatar;
		}		
	}
}
