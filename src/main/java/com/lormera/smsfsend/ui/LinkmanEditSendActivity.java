/*
 * Lets the user pick SMS recipients from the phone's contacts and pass them to the message editor,
 * and lets the user edit or auto-assign the nicknames used to address them. Two pages in
 * awesomePager show a pinyin-ordered contact list, with search and a letter index strip, and an
 * expandable list of contact groups. Both pages read and toggle the one shared set addList, and a
 * change on one page makes the other redraw. Contact and group data load in AsyncTasks started
 * from showContent, while a second pager at the bottom flips between the add and select-all
 * buttons and the auto-title buttons. onCreate must run initData before initUi, because
 * showAddCount reads addList, and initUi before initListener, because showBottomMeun assigns the
 * btAdd and btAll buttons that get listeners.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.GBSortUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinkmanEditSendActivity extends Activity implements OnClickListener {
	/**
	 * Extra key for the chosen phone numbers, used both in the result intent and in the intent
	 * that starts SmsEditSendActivity.
	 */
	public static final String RESULT_DATA_KEY = "result_data_key";
	private ListView lvLinkman;
	private ExpandableListView exList;
	private Context context;

	// 快速索引
	private LinearLayout linearLayout = null;
	/**
	 * The 27 index labels, A to Z and then "0", filled by createTextView; a slot number from the
	 * index strip is a one-based position into this list.
	 */
	private ArrayList<String> letterList;
	/**
	 * Member phones of each group in pinyin order; entry i belongs to groupData entry i, so
	 * getGroupData builds the two lists together.
	 */
	private List<List<String>> childData;
	private List<HashMap<String, String>> groupData;
	/**
	 * All contact rows in arrWord bucket order, loaded in getLinkmanData; the search puts this
	 * list back into the list adapter when its text is blank.
	 */
	private List<HashMap<String, String>> linkmanData;
	/**
	 * Floating letter shown over the window while scrolling or touching the index; a runnable
	 * posted from getLinkmanView adds it to the window manager.
	 */
	private TextView mDialogText;
	/**
	 * First character of the top row's name the last time the scroll listener ran, so the floating
	 * letter pops up only when that character changes.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	/**
	 * True while the floating letter is up because of scrolling; removeWindow hides it only in
	 * that case.
	 */
	private boolean mShowing;
	/**
	 * Gates the scroll listener: false while the activity is paused and while a finger drags the
	 * index strip, so the jump from setSelection does not replace the touched letter.
	 */
	private boolean mReady;
	private WindowManager mWindowManager;
	private LinkmanAdapter linkmanAdapter;
	private ExAdapter exAdapter;
	private EditText etSearch;
	private TextView tvLinkmanLoading;
	private TextView tvGroupLoading;
	private TextView tvCallsLoading;

	private LayoutInflater lInflater;
	private Button btBack;
	private Button btAdd;
	private Button btAll;

	private RadioGroup radioGroup;

	private String dialogName;
	/**
	 * Phone numbers of the ticked contacts, shared by both pages, select-all, auto-titling and the
	 * result; as a set it keeps one entry when the same phone is ticked from both pages.
	 */
	private HashSet<String> addList;
	/**
	 * Swallows the first scroll callback that would pop up the floating letter, so the letter does
	 * not flash when the list first appears.
	 */
	private boolean isFirst;
	private static final String TAG = "LinkmanEditSendActivity";

	private ViewPager awesomePager;
	private List<View> mListViews;

	private AwesomePagerAdapter awesomeAdapter;

	/**
	 * Phones that have a contact photo; avatars are fetched only for these.
	 */
	private Set<String> allHeadPhone;

	/**
	 * Contact row keyed by phone number; group members, phone search hits and the names in the
	 * result are looked up here.
	 */
	private HashMap<String, HashMap<String, String>> AllLinkmamFromPhoneMap;
	/**
	 * Search highlight data keyed by linkman_id, holding the matched characters of the name;
	 * cleared at the start of each search.
	 */
	private HashMap<String, String> keyWordMap;
	/**
	 * Search highlight data keyed by phone, holding how many leading characters to colour, which
	 * is the length of the search text.
	 */
	private HashMap<String, Integer> keyWordLengthMap;

	private ViewPager bottomAwesomePager;
	private AwesomePagerAdapter bottomAwesomeAdapter;
	private List<View> bottomListViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linkman_editsend);

		// 初始化数据。
		initData();
		initUi();
		initListener();
		// 显示内容。
		showContent();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns the scroll listener back on after onPause turned it off.
		mReady = true;
		Log.i(TAG, "addList=" + addList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The floating letter is in the window manager only once the posted addView has run.
		if (mDialogText.getParent() != null) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll listener ignores events until onResume.
		mReady = false;
	}

	private RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Keeps the pager in step with the tabs; onPageSelected does the reverse, so a swipe
			// and a tab tap end on the same page.
			switch (checkedId) {
			case R.id.rb_all:
				// Going back to the contact page collapses every group, so the group page is fully
				// collapsed the next time it is shown.
				if (exList != null) {
					int size = exList.getCount();
					for (int i = 0; i < size; i++) {
						exList.collapseGroup(i);
					}
				}
				awesomePager.setCurrentItem(0);
				break;
			case R.id.rb_group:
				awesomePager.setCurrentItem(1);
				// Leaving the contact page clears the strip's pressed background and hides the
				// floating letter, so neither stays over the other pages; mReady is restored for
				// the scroll listener.
				linearLayout.setBackgroundResource(0);
				mDialogText.setVisibility(View.GONE);
				mReady = true;
				break;
			case R.id.rb_calls:
				awesomePager.setCurrentItem(2);
				linearLayout.setBackgroundResource(0);
				mDialogText.setVisibility(View.GONE);
				mReady = true;
				break;
			default:
				break;
			}

		}

	};

	private void initData() {
		// addList must exist before the intent's recipients are merged into it and before
		// showAddCount runs in initUi.
		addList = new HashSet<String>();
		context = LinkmanEditSendActivity.this;
		isFirst = true;
		allHeadPhone = AppContent.dao_linkman.getAllNum4Photo(context);
		keyWordMap = new HashMap<String, String>();
		keyWordLengthMap = new HashMap<String, Integer>();
		AllLinkmamFromPhoneMap = AppContent.dao_linkman
				.getLinkmanAllFromPhone(context);
		// The editor's chosen recipients start ticked, as far as they are contacts' phones.
		if (getIntent().getStringArrayListExtra(NewSmsWindow.BE_CHOSED_PHONES) != null)
			addList.addAll(getIntent().getStringArrayListExtra(NewSmsWindow.BE_CHOSED_PHONES));
		// Recipients that are not keys of AllLinkmamFromPhoneMap, such as typed numbers, are
		// dropped, so each preselected phone has a row and a name for addLinkman.
		addList.retainAll(AllLinkmamFromPhoneMap.keySet());
		// Loads the surname set up front for guanCheng.
		getXingShiList();
	}

	private void initUi() {
		lInflater = getLayoutInflater();
		btBack = (Button) findViewById(R.id.bt_back);
		btAdd = (Button) findViewById(R.id.bt_add);
		btAll = (Button) findViewById(R.id.bt_all);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		// showBottomMeun replaces btAdd and btAll with the buttons from the bottom menu's first
		// page, so every later use of those fields refers to them.
		showBottomMeun();
		// Shows the count of preselected recipients on the add button.
		showAddCount();
	}

	private void initListener() {
		btBack.setOnClickListener(this);
		// These listeners replace the ones getAddView set, but they call the same methods that
		// onClick calls.
		btAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addLinkman();
			}
		});
		btAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectorAllLinkman();
			}
		});

		radioGroup.setOnCheckedChangeListener(radioGroupListener);

		awesomePager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each page index maps to one tab; checking the tab fires radioGroupListener,
				// which then asks for the page that is already current.
				switch (position) {
				case 0:
					radioGroup.check(R.id.rb_all);
					break;
				case 1:
					radioGroup.check(R.id.rb_group);
					break;
				case 2:
					radioGroup.check(R.id.rb_calls);
					break;
				default:
					break;
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Handles the back button and, through getAddView and getZdgcView, the bottom-menu title
		// buttons; those pass a fixed title, or null with custom set so that setAutoName asks for
		// the title.
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_add:// 添加联系人
			addLinkman();
			break;
		case R.id.bt_all:// 选择全部联系人
			selectorAllLinkman();
			break;
		case R.linkman_id.bt_zong:// 自动冠名总
			setAutoName("总", false);
			break;
		case R.linkman_id.bt_xs:// 自动冠名先生
			setAutoName("先生", false);
			break;
		case R.linkman_id.bt_xj:// 自动冠名小姐
			setAutoName("小姐", false);
			break;
		case R.linkman_id.bt_zdy:// 自动冠名自定义
			setAutoName(null, true);
			break;
		}
	}

	private void addLinkman() {
		Intent intent = getIntent();
		// fromEdit marks a caller that wants a result; without it a new editor is started.
		boolean fromEdit = intent.getBooleanExtra("fromEdit", false);
		if (fromEdit) {
			// The list follows the HashSet's iteration order, not the order in which contacts were
			// ticked.
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(addList);
			// Names travel in a Bundle keyed by phone so the caller can label each recipient; each
			// phone must be a key of AllLinkmamFromPhoneMap here.
			Bundle names = new Bundle();
			for (String phone : addList) {
				names.putString(phone, AllLinkmamFromPhoneMap.get(phone).get(
						"linkman_name"));
			}
			// The caller's own intent is reused as the result, so its original extras come back
			// with it.
			intent.putExtra("names", names);
			intent.putStringArrayListExtra(RESULT_DATA_KEY, list);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			LinkmanEditSendActivity.this.setResult(RESULT_OK, intent);
			LinkmanEditSendActivity.this.finish();
		} else {
			// Without fromEdit the editor is started with the list and this picker finishes, so
			// going back from the editor does not return here.
			Intent editorIntent = new Intent(context, SmsEditSendActivity.class);
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(addList);
			editorIntent.putStringArrayListExtra(RESULT_DATA_KEY, list);
			editorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(editorIntent);
			LinkmanEditSendActivity.this.finish();
		}
	}

	/** 选择全部联系人 */
	private void selectorAllLinkman() {
		// The button text holds the toggle state: "选择全部" means this tap ticks every shown row, and
		// any other text means it unticks them.
		if (btAll.getText().equals("选择全部")) {
			btAll.setText("取消全部");
			// The count is the number of rows shown, which after a search is the number of hits,
			// not the size of addList.
			btAdd.setText("加入（" + linkmanAdapter._lv_data.size() + "）");
			// Only rows in _lv_data are affected, so after a search only the hits are ticked or
			// unticked.
			for (HashMap<String, String> d : linkmanAdapter._lv_data) {
				String phone = d.get("linkman_phone").replace(" ", "");
				if (!addList.contains(phone)) {
					addList.add(phone);
				}
			}
		} else {
			btAll.setText("选择全部");
			btAdd.setText("加入");
			for (HashMap<String, String> d : linkmanAdapter._lv_data) {
				String phone = d.get("linkman_phone").replace(" ", "");
				if (addList.contains(phone)) {
					addList.remove(phone);
				}
			}
		}
		// Both adapters redraw so that the check boxes on both pages match addList.
		linkmanAdapter.notifyDataSetChanged();
		exAdapter.notifyDataSetChanged();

	}

	private void showContent() {
		// Pages are built only once, and building them starts the contact and group loads.
		if (mListViews == null) {
			mListViews = new ArrayList<View>();
			mListViews.add(getLinkmanView());
			mListViews.add(getGroupView());
		}
		if (awesomeAdapter == null) {
			awesomeAdapter = new AwesomePagerAdapter(this, mListViews);
		}
		awesomePager.setAdapter(awesomeAdapter);

	}

	private View getLinkmanView() {
		View v = lInflater.inflate(R.layout.linkman_editsend_linkman, null);
		// 联系人页面的所有的值
		tvLinkmanLoading = (TextView) v.findViewById(R.id.tv_loading);
		lvLinkman = (ListView) v.findViewById(R.id.lv_linkman);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		linearLayout = (LinearLayout) v.findViewById(R.id.ll_he_name);
		etSearch = (EditText) v.findViewById(R.id.et_search);

		// 添加排序显示
		createTextView();
		// mDialogText is created after createTextView; the strip's touch handler reads it only
		// when touched, so this order is enough.
		mDialogText = (TextView) lInflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		lvLinkman.setOnScrollListener(new ListView.OnScrollListener() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Does nothing until the list has loaded and while mReady is false.
				if (mReady && !linkmanAdapter._lv_data.isEmpty()) {
					// The first character of the top row's name is mapped by
					// GBSortUtil.gb2a.Char2Alpha to the letter that is shown and highlighted
					// below.
					Character firstLetter = linkmanAdapter._lv_data.get(firstVisibleItem)
							.get("linkman_name").charAt(0);
					// The letter pops up only when the top character changes and it is not already
					// up; the first such change after creation only clears isFirst.
					if (mShowing == false
							&& firstLetter != mPrevLetter) {
						if (!isFirst) {
							mShowing = true;
							mDialogText.setVisibility(View.VISIBLE);
						} else
							isFirst = false;
					}

					String ch = firstLetter + "";
					String letter = "";
					letter = GBSortUtil.gb2a.Char2Alpha(ch.toCharArray()[0]) + "";
					mDialogText.setText(letter);

					// 把索引变颜色
					for (int i = 0; i < listTextView.size(); i++) {
						// At most one index cell turns orange, because the labels are distinct; a
						// letter outside the labels leaves every cell grey.
						if (letter.equals(letterList.get(i))) {
							listTextView.get(i).setTextColor(
									getResources().getColor(R.color.orange));
						} else {
							listTextView.get(i)
									.setTextColor(Color.GRAY);
						}
					}

					// Each scroll pushes the 500 ms hide back, so the letter stays up while
					// scrolling goes on and goes away half a second after it stops.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 500);
					mPrevLetter = firstLetter;
				}
			}

			public void onScrollStateChanged(AbsListView absListView, int state) {

			}
		});

		// Adding the floating letter is posted to the main thread's queue instead of being done
		// inside onCreate; the same runnable turns the scroll listener on.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mReady = true;
				// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let keys and touches pass through the
				// floating letter to the activity below.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				if (mWindowManager != null) {
					mWindowManager.addView(mDialogText, lp);
				}

			}
		});
		etSearch.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back restores the hint with the full contact count; returning false lets the key
				// go on to its normal handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && linkmanData != null) {
					etSearch.setHint("共有" + linkmanData.size() + "个联系人");
				}
				return false;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The null check also means linkmanData has loaded, since getLinkmanData creates
				// the adapter with it.
				if (linkmanAdapter != null) {
					List<HashMap<String, String>> list = searchLinkman(etSearch
							.getText().toString());
					// searchLinkman returns null for blank text, which restores the full list; its
					// map clearing also removes the old highlights.
					if (list != null) {
						linkmanAdapter._lv_data = list;
					} else {
						linkmanAdapter._lv_data = linkmanData;
					}
					linkmanAdapter.notifyDataSetChanged();

				}

			}
		});

		getLinkmanData();
		return v;
	}

	/** 搜索联系人 */
	private List<HashMap<String, String>> searchLinkman(String key) {
		List<HashMap<String, String>> found = null;
		// The highlight maps are cleared on every call, so a blank search leaves no coloured text.
		keyWordMap.clear();
		keyWordLengthMap.clear();
		// Text made only of spaces counts as blank and gives null, not an empty list.
		if (!key.replace(" ", "").equals("")) {
			List<HashMap<String, String>> list = AppContent.dao_linkman_search
					.filterLinkman(key, null);
			List<HashMap<String, String>> list2 = AppContent.dao_linkman
					.searchLinkmanReturnPhone(context, key, null);
			found = new ArrayList<HashMap<String, String>>();
			Log.i(TAG, "开始搜索……内容:" + key + "返回:" + list);
			HashMap<String, String> data;
			// Name hits come back as linkman ids; every row of linkmanData with that id is added,
			// one per phone of the contact, and the matched characters are kept for highlighting.
			for (HashMap<String, String> map2 : list) {
				data = new HashMap<String, String>();
				String id = map2.get("field_linkman_id");
				for (HashMap<String, String> map : linkmanData) {
					if (map.get("linkman_id").equals(id)) {
						data = map;
						keyWordMap.put(id, map2.get("mappingKeyWord"));
						found.add(data);
					}
				}

			}
			Log.i(TAG, "开始搜索……list2:" + list2);
			String phone;
			// Phone hits are mapped back to full rows by phone; the row's first key.length()
			// characters get coloured, for example 3 for the text "138".
			for (HashMap<String, String> maplinkman : list2) {
				data = new HashMap<String, String>();
				phone = maplinkman.get("linkman_phone").replace(" ", "");
				data = AllLinkmamFromPhoneMap.get(phone);
				keyWordLengthMap.put(phone, key.length());
				// A contact that matches by both name and phone can appear twice in the result.
				found.add(data);
			}

		}

		return found;
	}

	private View getGroupView() {
		View v = lInflater.inflate(R.layout.linkman_editsend_group, null);
		exList = (ExpandableListView) v.findViewById(R.id.ex_group);
		// The built-in expand arrow is turned off; getGroupView draws its own open or closed icon.
		exList.setGroupIndicator(null);

		tvGroupLoading = (TextView) v.findViewById(R.id.tv_loading);
		getGroupData();
		return v;
	}

	private View getCallsView() {
		View v = lInflater.inflate(R.layout.linkman_editsend_calls, null);
		return v;
	}

	/** 获取联系人的所有数据 */
	private void getLinkmanData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// Select-all stays off until getGroupData's onPostExecute, which turns it on only
				// when there are contacts.
				btAll.setClickable(false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				linkmanData = AppContent.dao_linkman
						.getLinkmanListAll(context);
				// Rows are split into buckets by the pinyin of linkman_name and joined again in
				// arrWord order; rows in a bucket not named in arrWord are left out.
				HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
						.pinYinGroupSort("linkman_name", linkmanData);
				linkmanData.clear();
				for (String word : arrWord) {
					if (result.containsKey(word))
						linkmanData.addAll(result.get(word));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is created here on the main thread; search and select-all depend on
				// it existing.
				linkmanAdapter = new LinkmanAdapter(linkmanData);
				lvLinkman.setAdapter(linkmanAdapter);
				tvLinkmanLoading.setVisibility(View.GONE);
				lvLinkman.setVisibility(View.VISIBLE);
				etSearch.setHint("共有" + linkmanData.size() + "个联系人");
			}
		}.execute();
	}

	/** 获取联系人的所有分组 */
	private void getGroupData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// childData is replaced before the background step fills it.
				childData = new ArrayList<List<String>>();
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected Void doInBackground(Void... params) {
				groupData = AppContent.dao_lingroup.getAllGroups();
				// 加上个 未分组
				HashMap<String, String> map = new HashMap<String, String>();
				// The added group with _id -1 lists contacts in no group; its member count comes
				// from getGroupMembers(-1).
				map.put("_id", "-1");
				map.put("title", "未分组");
				map.put("member_count", AppContent.dao_lingroup
						.getGroupMembers(-1).size() + "");
				groupData.add(map);
				List<HashMap<String, String>> memberRows = null;
				ArrayList<String> memberPhones = null;
				List<String> phones;
				for (HashMap<String, String> data : groupData) {
					memberRows = new ArrayList<HashMap<String, String>>();
					memberPhones = new ArrayList<String>();
					// getGroupMembersNum gives the group's member phones, and a null result is
					// treated as no members.
					phones = AppContent.dao_lingroup
							.getGroupMembersNum(Integer.parseInt(data
									.get("_id")));
					Log.i(TAG, "group_id=" + data.get("_id") + "; phones="
							+ phones);
					if (phones == null) {
						phones = new ArrayList<String>();
					}

					// Each phone becomes its contact row through AllLinkmamFromPhoneMap; the rows
					// are then pinyin-sorted like the contact list and turned back into phones, so
					// children appear in arrWord order.
					for (String phone : phones) {
						memberRows.add(AllLinkmamFromPhoneMap.get(phone));
					}

					if (memberRows != null) {
						HashMap<String, List<HashMap<String, String>>> letterGroups = GBSortUtil
								.pinYinGroupSort("linkman_name", memberRows);
						memberRows.clear();
						for (String word : arrWord) {
							if (letterGroups.containsKey(word))
								memberRows.addAll(letterGroups.get(word));
						}
						for (HashMap<String, String> m : memberRows) {
							memberPhones.add(m.get("linkman_phone"));
						}
					}
					// Added for every group, even an empty one, which keeps childData aligned with
					// groupData.
					childData.add(memberPhones);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// linkmanData is read here, so this relies on the task from getLinkmanData,
				// started earlier, having finished.
				if (linkmanData.size() > 0) {
					btAll.setClickable(true);
				}
				Log.i(TAG, "分组groupData=" + groupData);
				Log.i(TAG, "分组成员childData=" + childData);
				exAdapter = new ExAdapter(context);
				exList.setAdapter(exAdapter);
				tvGroupLoading.setVisibility(View.GONE);
				exList.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	/** 通话记录 */
	private void getCallsData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	private HashSet<String> getAddLinkmanId() {
		return addList;
	}

	/** 加入按钮显示已选择联系人的个数，返回该个数 */
	private int showAddCount() {
		int num = getAddLinkmanId().size();
		// For example, three ticked phones show "加入（3）", and none shows plain "加入".
		if (num > 0) {
			btAdd.setText("加入（" + num + "）");
		} else {
			btAdd.setText("加入");
		}
		return num;
	}

	/** LinkmanListAdapter */
	class LinkmanAdapter extends BaseAdapter {
		/**
		 * The search listener swaps this between linkmanData and search results; click handlers
		 * that look up by position read whichever list is current.
		 */
		public List<HashMap<String, String>> _lv_data = null;

		LinkmanAdapter(List<HashMap<String, String>> lv_data) {
			_lv_data = lv_data;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled through a ViewHolder kept in the row's tag.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = lInflater.inflate(R.layout.linkman_item2, null);
				vh.ib_check = (ImageView) convertView
						.findViewById(R.id.ib_choice);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				vh.tv_bj = (TextView) convertView.findViewById(R.id.tv_bj);
				vh.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				// The edit label holds the nickname view under a key tag, so onBJclickListener can
				// read the shown nickname.
				vh.tv_bj.setTag(R.id.tv_nickname, vh.tv_nickname);
				vh.tv_avatar = (TextView) convertView.findViewById(R.id.avatar);
				vh.rl_bg = (RelativeLayout) convertView
						.findViewById(R.linkman_item2_id.rl_bg);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> item = _lv_data.get(position);
			Log.i(TAG, "linkman  item=" + item);
			String name = item.get("linkman_name");
			String phone = item.get("linkman_phone");
			// Spaces are removed so the phone matches the form that the click handler stores in
			// addList.
			if (phone != null)
				phone = phone.replace(" ", "");
			// Plain text is set first, so a recycled row loses any highlight spans left from an
			// earlier search.
			vh.tv_name.setText(name);
			vh.tv_num.setText(phone);
			// 设置头像
			Drawable avatar = null;
			String linkmanId = item.get("linkman_id");
			// Consecutive rows with the same linkman_id are one contact with several phones; only
			// the first of them gets an avatar, and later rows get a blank one.
			if (position > 0) {
				if (_lv_data.get(position - 1).get("linkman_id")
						.equals(linkmanId)) {
					vh.tv_avatar.setBackgroundDrawable(null);
					vh.tv_avatar.setText("");
				} else {
					if (allHeadPhone != null && !allHeadPhone.isEmpty()) {
						if (allHeadPhone.contains(phone)) {
							// Photos are fetched at 75 by 75, and only for phones listed in
							// allHeadPhone.
							avatar = AppContent.selfNicknameService
									.getContactAvatar(phone, 75, 75);
						}
					}
				}
			} else {
				if (allHeadPhone != null && !allHeadPhone.isEmpty()) {
					if (allHeadPhone.contains(phone)) {
						avatar = AppContent.selfNicknameService
								.getContactAvatar(phone, 75, 75);
					}
				}
			}

			// A photo is used when found; with no photo, the default character on text_bg is set
			// only on a contact's first row, so the blank set above stays on repeated rows.
			if (avatar != null) {
				vh.tv_avatar.setBackgroundDrawable(avatar);
				vh.tv_avatar.setText("");
			} else if (position == 0 || !_lv_data.get(position - 1)
					.get("linkman_id").equals(linkmanId)) {
				vh.tv_avatar.setBackgroundResource(R.drawable.text_bg);
				vh.tv_avatar.setText(AppContent.selfNicknameService
						.getDefultContactChar(name));
			}
			String nickName = item.get("linkman_nickname");
			// A nickname made only of spaces shows nothing; any other nickname is shown in
			// parentheses, which onBJclickListener strips again.
			if (nickName != null) {
				nickName = nickName.replace(" ", "");
				if (!nickName.equals("")) {
					vh.tv_nickname.setText("(" + nickName + ")");
				} else {
					vh.tv_nickname.setText("");
				}
			} else {
				vh.tv_nickname.setText("");
			}
			if (addList.contains(phone)) {
				vh.ib_check.setBackgroundResource(R.drawable.check_box1);
			} else {
				vh.ib_check.setBackgroundResource(R.drawable.check_box0);
			}
			// Each character of the matched keyword colours its first occurrence in the name; for
			// example, keyword "ln" in name "lin" colours positions 0 and 2.
			if (keyWordMap.containsKey(linkmanId)) {
				String keyWord = keyWordMap.get(linkmanId);
				SpannableStringBuilder style = new SpannableStringBuilder(name);
				int size = keyWord.length();
				int index;
				for (int i = 0; i < size; i++) {
					index = name.indexOf(keyWord.charAt(i));
					style.setSpan(
							new ForegroundColorSpan(Color.parseColor("#52A2DF")),
							index, index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				vh.tv_name.setText(style);
			}
			// Phone hits colour the first strIndex characters of the number.
			if (keyWordLengthMap.containsKey(phone)) {
				int strIndex = keyWordLengthMap.get(phone);
				SpannableStringBuilder style = new SpannableStringBuilder(phone);
				style.setSpan(
						new ForegroundColorSpan(Color.parseColor("#52A2DF")),
						0, strIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				vh.tv_num.setText(style);
			}
			// The background holds the phone and the check icon as tags; the click handler toggles
			// by phone and updates that icon directly, without redrawing the whole list.
			vh.rl_bg.setTag(phone);
			vh.rl_bg.setTag(R.id.ib_choice, vh.ib_check);
			// The edit label holds the row position, which onBJclickListener reads back.
			vh.tv_bj.setTag(position);
			vh.rl_bg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemclickListener(v, position);
				}
			});
			vh.tv_bj.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBJclickListener(v);
				}
			});
			return convertView;
		}

		/**
		 * Fills the nickname dialog with the shown nickname minus its parentheses, passed through
		 * dialogName, and lets the dialog refresh both adapters after saving.
		 */
		private void onBJclickListener(View v) {
			TextView tv_nickname = (TextView) v
					.getTag(R.id.tv_nickname);
			int position = (Integer) v.getTag();
			HashMap<String, String> item = _lv_data.get(position);
			dialogName = tv_nickname.getText().toString();
			dialogName = dialogName.replace("(", "");
			dialogName = dialogName.replace(")", "");
			showDialog(item, this, exAdapter);
		}

		/** 联系人条目点击事件监听 */
		private void onItemclickListener(View v, int position) {
			// Toggles the phone in addList; the exAdapter refresh below redraws the group page's
			// boxes.
			String phone = (String) v.getTag();
			ImageView ivCheck = (ImageView) v.getTag(R.id.ib_choice);
			if (addList.contains(phone)) {
				addList.remove(phone);
				ivCheck.setBackgroundResource(R.drawable.check_box0);
			} else {
				addList.add(phone);
				ivCheck.setBackgroundResource(R.drawable.check_box1);
			}
			Log.i(TAG, "已选择联系人ID=" + String.valueOf(getAddLinkmanId()));
			int num = showAddCount();

			// num counts all ticked phones and is compared with the rows shown; for example, 10
			// ticked with 10 rows shown switches the button to "取消全部".
			if (num < _lv_data.size()) {
				btAll.setText("选择全部");
			} else {
				btAll.setText("取消全部");
			}

			if (exAdapter != null) {
				exAdapter.notifyDataSetChanged();
			}
		}

		class ViewHolder {
			ImageView ib_check;
			TextView tv_name;
			TextView tv_num;
			TextView tv_avatar;
			TextView tv_bj;
			TextView tv_nickname;
			RelativeLayout rl_bg;
		}
	}

	/** ExAdapter */
	class ExAdapter extends BaseExpandableListAdapter {
		/**
		 * Set on every bind, so each field holds the holder of the last row drawn.
		 */
		private GroupViewHolder groupVH;
		private ChildViewHolder childVH;
		private Context context;

		public ExAdapter(Context context) {
			this.context = context;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Each child is a phone from childData, turned into its contact row through
			// AllLinkmamFromPhoneMap.
			HashMap<String, String> item = AllLinkmamFromPhoneMap
					.get(childData.get(groupPosition).get(childPosition));
			// A recycled view without a tag is inflated again.
			if (convertView == null || convertView.getTag() == null) {
				convertView = lInflater.inflate(R.layout.linkman_item3, null);
				childVH = new ChildViewHolder();
				childVH.ib_check = (ImageView) convertView
						.findViewById(R.id.ib_choice);
				childVH.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				childVH.tv_num = (TextView) convertView
						.findViewById(R.id.tv_num);
				childVH.tv_bj = (TextView) convertView.findViewById(R.id.tv_bj);
				childVH.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				childVH.tv_bj.setTag(R.id.tv_nickname, childVH.tv_nickname);
				childVH.tv_avatar = (TextView) convertView
						.findViewById(R.id.avatar);
				childVH.rl_bg = (RelativeLayout) convertView
						.findViewById(R.linkman_item2_id.rl_bg);
				convertView.setTag(childVH);
			} else {
				childVH = (ChildViewHolder) convertView.getTag();
			}
			String name = item.get("linkman_name");
			String phone = item.get("linkman_phone");
			String linkmanId = item.get("linkman_id");
			if (phone != null)
				phone = phone.replace(" ", "");
			childVH.tv_name.setText(name);
			childVH.tv_num.setText(phone);
			// 设置头像
			Drawable avatar = null;
			String prevLinkmanId;
			// As in LinkmanAdapter, a child whose previous child has the same linkman_id first
			// gets a blank avatar.
			if (childPosition > 0) {
				prevLinkmanId = AllLinkmamFromPhoneMap.get(
						childData.get(groupPosition).get(childPosition - 1))
						.get("linkman_id");
				if (prevLinkmanId.equals(linkmanId)) {
					childVH.tv_avatar.setBackgroundDrawable(null);
					childVH.tv_avatar.setText("");
				} else {
					if (allHeadPhone != null && !allHeadPhone.isEmpty()) {
						if (allHeadPhone.contains(phone)) {
							avatar = AppContent.selfNicknameService
									.getContactAvatar(phone, 75, 75);
						}
					}
				}
			} else {
				if (allHeadPhone != null && !allHeadPhone.isEmpty()) {
					if (allHeadPhone.contains(phone)) {
						avatar = AppContent.selfNicknameService
								.getContactAvatar(phone, 75, 75);
					}
				}
			}

			// Here the default character is set whenever no photo was loaded, also on such
			// repeated children.
			if (avatar != null) {
				childVH.tv_avatar.setBackgroundDrawable(avatar);
				childVH.tv_avatar.setText("");
			} else {
				childVH.tv_avatar.setBackgroundResource(R.drawable.text_bg);
				childVH.tv_avatar.setText(AppContent.selfNicknameService
						.getDefultContactChar(name));
			}
			String nickName = item.get("linkman_nickname");
			Log.i(TAG, "nickName=" + nickName);
			if (nickName != null) {
				nickName = nickName.replace(" ", "");
				if (!nickName.equals("")) {
					childVH.tv_nickname.setText("(" + nickName + ")");
				} else {
					childVH.tv_nickname.setText("");
				}
			} else {
				childVH.tv_nickname.setText("");
			}
			if (addList.contains(phone)) {
				childVH.ib_check.setBackgroundResource(R.drawable.check_box1);
			} else {
				childVH.ib_check.setBackgroundResource(R.drawable.check_box0);
			}
			// The edit label holds the group and child positions, which onBJclickListener uses to
			// find the row again.
			List<Integer> positions = new ArrayList<Integer>();
			positions.add(groupPosition);
			positions.add(childPosition);
			childVH.rl_bg.setTag(phone);
			childVH.tv_bj.setTag(positions);
			childVH.rl_bg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemclickListener(v);
				}
			});
			childVH.tv_bj.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBJclickListener(v);
				}
			});
			return convertView;
		}

		/**
		 * Works like LinkmanAdapter's handler, but finds the row through the positions tag and
		 * childData.
		 */
		private void onBJclickListener(View v) {
			@SuppressWarnings("deprecation")
			TextView tv_nickname = (TextView) v.getTag(R.id.tv_nickname);
			@SuppressWarnings("unchecked")
			List<Integer> positions = (List<Integer>) v.getTag();
			HashMap<String, String> item = AllLinkmamFromPhoneMap
					.get(childData.get(positions.get(0)).get(positions.get(1)));
			dialogName = tv_nickname.getText().toString();
			dialogName = dialogName.replace("(", "");
			dialogName = dialogName.replace(")", "");
			showDialog(item, linkmanAdapter, this);
		}

		/** 联系人条目点击事件监听 */
		private void onItemclickListener(View v) {
			// Toggles by the space-free phone from the tag; the box is redrawn through
			// notifyDataSetChanged rather than set directly.
			String phone = (String) v.getTag();
			if (addList.contains(phone)) {
				addList.remove(phone);
			} else {
				addList.add(phone);
			}
			Log.i(TAG, "已选择联系人ID=" + String.valueOf(addList));
			int num = showAddCount();

			// Compared here with the full contact count, not with a shown list.
			if (num < linkmanData.size()) {
				btAll.setText("选择全部");
			} else {
				btAll.setText("取消全部");
			}
			this.notifyDataSetChanged();

			if (linkmanAdapter != null) {
				linkmanAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition).get("linkman_name");
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The group row comes from groupData at the same index as its members in childData.
			HashMap<String, String> item = groupData.get(groupPosition);
			if (convertView == null || convertView.getTag() == null) {
				convertView = lInflater.inflate(
						R.layout.linkman_editsend_group_item_group, null);
				groupVH = new GroupViewHolder();
				groupVH.ivSwitch = (ImageView) convertView
						.findViewById(R.id.iv_switch);
				groupVH.groupTitle = (TextView) convertView
						.findViewById(R.id.tv_group);
				groupVH.groupNum = (TextView) convertView
						.findViewById(R.id.tv_num);
				groupVH.ivChoice = (ImageView) convertView
						.findViewById(R.id.iv_choice);
				convertView.setTag(groupVH);
			} else {
				groupVH = (GroupViewHolder) convertView.getTag();
			}
			// The title and count come from the group row; the count shown is the stored
			// member_count, not the size of childData.
			if (item.containsKey("title"))
				groupVH.groupTitle.setText(item.get("title"));
			if (item.containsKey("member_count"))
				groupVH.groupNum.setText(item.get("member_count") + "位联系人");

			if (isExpanded) {
				groupVH.ivSwitch.setImageResource(R.drawable.group_open);
			} else {
				groupVH.ivSwitch.setImageResource(R.drawable.group_close);
			}

			// The group box is ticked only when the group has members and every member phone is in
			// addList.
			if (isAllChoice(groupPosition)) {
				groupVH.ivChoice.setBackgroundResource(R.drawable.check_box1);
			} else {
				groupVH.ivChoice.setBackgroundResource(R.drawable.check_box0);
			}

			groupVH.ivChoice.setTag(groupPosition);
			groupVH.ivChoice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The group position is read from the tag set at bind time.
					int groupPosition = (Integer) v.getTag();
					List<String> phones = new ArrayList<String>();
					boolean isAll = true;
					// For example, a group of 3 with 2 ticked gets the missing one added, while 3
					// of 3 ticked has all three removed; an empty group stays as it is.
					for (String phone : childData.get(groupPosition)) {
						phones.add(phone);
						if (isAll && !addList.contains(phone)) {
							isAll = false;
						}
					}
					if (isAll) {
						groupVH.ivChoice
								.setBackgroundResource(R.drawable.check_box0);
						addList.removeAll(phones);
					} else {
						groupVH.ivChoice
								.setBackgroundResource(R.drawable.check_box1);
						for (String phone : phones) {
							if (!addList.contains(phone)) {
								addList.add(phone);
							}
						}
					}
					// After the change, the add count, the select-all text and both pages are
					// refreshed, and the refresh redraws each group's box from isAllChoice.
					int num = showAddCount();

					if (num < linkmanData.size()) {
						btAll.setText("选择全部");
					} else {
						btAll.setText("取消全部");
					}
					exAdapter.notifyDataSetChanged();
					if (linkmanAdapter != null) {
						linkmanAdapter.notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}

		/** 展开一个分组时收起其他分组 */
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			if (exList != null) {
				int size = exList.getCount();
				for (int i = 0; i < size; i++) {
					if (i != groupPosition) {
						exList.collapseGroup(i);
					}
				}
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class GroupViewHolder {
			ImageView ivChoice;
			ImageView ivSwitch;
			TextView groupTitle;
			TextView groupNum;
		}

		class ChildViewHolder {
			ImageView ib_check;
			TextView tv_name;
			TextView tv_num;
			TextView tv_bj;
			TextView tv_avatar;
			TextView tv_nickname;
			RelativeLayout rl_bg;
		}
	}

	/**
	 * Spaces are stripped first, matching how the list adapter adds phones to addList; an empty
	 * group never counts as all chosen.
	 */
	private boolean isAllChoice(int groupPosition) {
		List<String> phones = new ArrayList<String>();
		for (String phone : childData.get(groupPosition)) {
			phones.add(phone.replace(" ", ""));
		}
		return (addList.containsAll(phones) && !phones.isEmpty());
	}

	/**
	 * Bucket order used to flatten the pinyin-sorted groups into linkmanData and group members;
	 * "0" comes last.
	 */
	private static String[] arrWord = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z", "0" };

	// ========== 索引 ==========
	public void createTextView() {
		letterList = new ArrayList<String>();
		letterList.clear();
		// (char)(65 + i) gives A to Z, and "0" is appended as the 27th label, so letterList.size()
		// is 27.
		for (int i = 0; i < 26; i++) {
			char c = (char) (65 + i);
			letterList.add(i, c + "");
		}
		letterList.add(26, "0");
		// 设置透明级别
		linearLayout.setBackgroundColor(Color.parseColor("#33FFFFFF"));
		// 使linearLayout显示在屏幕中的ListView列表以上
		linearLayout.bringToFront();

		// Any touch shows the pressed background; the handler returns true so the strip receives
		// the whole gesture.
		linearLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int downSlot = 0;
				int downPosition = 0;
				linearLayout
						.setBackgroundResource(R.drawable.select);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each index cell is one twenty-seventh of the strip height; e.g. height 540
					// gives 20 px cells, so a touch at y=45 yields downSlot=3 and letter "C". Clamped to
					// 1..27 because downSlot is used as a one-based position into letterList.
					downSlot = (int) (event.getY() * 27 / linearLayout.getHeight()) + 1;
					if (downSlot >= letterList.size()) {
						downSlot = letterList.size();
					} else if (downSlot <= 1) {
						downSlot = 1;
					}
					mDialogText.setVisibility(View.VISIBLE);
					mDialogText.setText(letterList.get(downSlot - 1));
					// The hide is pushed back 3 seconds on each touch, and setSelection jumps the
					// list to the letter's first contact when the letter has one.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 3000);
					downPosition = getCharAt(letterList.get(downSlot - 1));
					if (downPosition != -1) {
						lvLinkman.setSelection(downPosition);
					}
					// mReady stays false during the drag, so the scroll caused by the jump does
					// not replace the touched letter.
					mReady = false;
					break;
				// Lifting the finger hides the letter and the pressed background and lets the
				// scroll listener run again.
				case MotionEvent.ACTION_UP:
					linearLayout.setBackgroundResource(0);
					mDialogText.setVisibility(View.GONE);
					mReady = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// The cell is found as on ACTION_DOWN; with 20 px cells, y=45 gives 45/20+1 = 3.
					int moveSlot = (int) (event.getY() * 27 / linearLayout.getHeight()) + 1;
					if (moveSlot >= letterList.size()) {
						moveSlot = letterList.size();
					} else if (moveSlot <= 1) {
						moveSlot = 1;
					}
					mDialogText.setVisibility(View.VISIBLE);
					mDialogText.setText(letterList.get(moveSlot - 1));
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 3000);
					int movePosition = getCharAt(letterList.get(moveSlot - 1));
					if (movePosition != -1) {
						lvLinkman.setSelection(movePosition);
					}
					mReady = false;
					break;
				}
				return true;
			}
		});
		// One TextView per label, each with weight 1 and height 0, so the 27 cells split the strip
		// height evenly, as the touch maths assumes.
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
					LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f);
			linearLayout.addView(textView, layoutParams);
			// Tags are one-based, matching the one-based downSlot and moveSlot in the touch handler.
			textView.setTag(i + 1);
		}
	}

	/**
	 * Index cells in letterList order; the scroll listener colours them.
	 */
	private ArrayList<TextView> listTextView;
	/**
	 * Cache for getLetterGroups, built on first use and never rebuilt.
	 */
	private ArrayList<HashMap<String, List<HashMap<String, String>>>> dataList;

	/**
	 * Returns the list position of the first contact under the letter str, by summing the sizes of
	 * all earlier letter buckets in letterList order; returns -1 when the letter has no bucket. This only
	 * matches the adapter rows if the adapter data was built in the same letter order.
	 */
	public int getCharAt(String str) {
		// For example, with buckets A of 3, B of 5 and C of 2, str "C" returns 3 + 5 = 8; the
		// positions refer to the full contact list even while a search shows fewer rows.
		int count = 0;
		ArrayList<HashMap<String, List<HashMap<String, String>>>> list = getLetterGroups();
		if (list != null) {
			int j = list.size();
			for (int i = 0; i < j; i++) {
				HashMap<String, List<HashMap<String, String>>> dataHM = list
						.get(i);
				int n = letterList.size();
				List<HashMap<String, String>> data;
				for (int m = 0; m < n; m++) {
					if (dataHM.containsKey(letterList.get(m))) {
						data = dataHM.get(letterList.get(m));
						if (data != null) {
							if (letterList.get(m).trim().equals(str)) {
								return count;
							}
							count += data.size();
						}
					}
				}
			}
		}
		return -1;
	}

	/** 获取排序数据集合 */
	private ArrayList<HashMap<String, List<HashMap<String, String>>>> getLetterGroups() {
		// Loaded on the first call, which comes from the touch handler on the main thread, with
		// its own getLinkmanListAll query; later calls reuse the cache.
		if (dataList == null) {
			HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
					.pinYinGroupSort("linkman_name",
							AppContent.dao_linkman.getLinkmanListAll(context));
			dataList = new ArrayList<HashMap<String, List<HashMap<String, String>>>>();
			int j = letterList.size();
			for (int i = 0; i < j; i++) {
				// Only letters that have contacts get an entry, one single-key map per letter, in
				// letterList order.
				if (result.containsKey(letterList.get(i))) {
					HashMap<String, List<HashMap<String, String>>> letterGroup = new HashMap<String, List<HashMap<String, String>>>();
					letterGroup.put(letterList.get(i), result.get(letterList.get(i)));
					dataList.add(letterGroup);
				}
			}
		}
		return dataList;
	}

	/** 删除windows内容 */
	private void removeWindow() {
		// Only a letter shown by scrolling is hidden here; INVISIBLE keeps the view in the window
		// for the next time.
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/** 消除dialog */
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	/**
	 * Created with the activity on the main thread, so its posted runnables run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A single runnable instance, so removeCallbacks cancels the pending hide before a new one is
	 * posted.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();

	// ========== 索引 ==========

	/** pagerViewAdapter */
	private class AwesomePagerAdapter extends PagerAdapter {
		/**
		 * The pages are built up front and kept; the adapter only attaches and detaches them.
		 */
		private List<View> mListViews;

		public AwesomePagerAdapter(Context context, List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);// 添加页卡
			// The view itself is the page key, and isViewFromObject compares it by identity.
			return mListViews.get(position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved for the pager's state.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Known surnames as keys, loaded from the xingshi.txt asset; the values are null and only
	 * containsKey is used.
	 */
	private HashMap<String, String> xingshi_map = null;

	/**
	 * Two bottom pages, the add and select-all buttons and the auto-title buttons; the bt_go
	 * button on each page flips to the other.
	 */
	private void showBottomMeun() {
		if (bottomListViews == null) {
			bottomListViews = new ArrayList<View>();
			bottomListViews.add(getAddView());
			bottomListViews.add(getZdgcView());
		}
		if (bottomAwesomeAdapter == null) {
			bottomAwesomeAdapter = new AwesomePagerAdapter(this,
					bottomListViews);
		}
		if (bottomAwesomePager == null) {
			bottomAwesomePager = ((ViewPager) findViewById(R.id.awesomepager_bottom_menu));
			bottomAwesomePager.setAdapter(bottomAwesomeAdapter);
		}

	}

	private View getAddView() {

		View v = lInflater.inflate(R.layout.linkman_bottom_add, null);
		Button btGo = (Button) v.findViewById(R.linkman_id.bt_go);
		// These assignments replace the btAdd and btAll found in initUi.
		btAdd = (Button) v.findViewById(R.linkman_id.bt_add);
		btAll = (Button) v.findViewById(R.linkman_id.bt_all);

		btAdd.setOnClickListener(this);
		btAll.setOnClickListener(this);

		btGo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomAwesomePager.setCurrentItem(1);
			}
		});

		return v;
	}

	private View getZdgcView() {
		View v = lInflater.inflate(R.layout.linkman_bottom_zdgc, null);
		Button btGo = (Button) v.findViewById(R.linkman_id.bt_go);
		Button btZong = (Button) v.findViewById(R.linkman_id.bt_zong);
		Button btXs = (Button) v.findViewById(R.linkman_id.bt_xs);
		Button btXj = (Button) v.findViewById(R.linkman_id.bt_xj);
		Button btZdy = (Button) v.findViewById(R.linkman_id.bt_zdy);

		btZong.setOnClickListener(this);
		btXs.setOnClickListener(this);
		btXj.setOnClickListener(this);
		btZdy.setOnClickListener(this);

		btGo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomAwesomePager.setCurrentItem(0);
			}
		});
		return v;
	}

	private void setAutoName(String name, boolean custom) {
		// The count is taken when the title button is pressed and is shown in the confirmation.
		final int num = addList.size();
		if (num > 0) {
			// Custom asks for a title first; text that is empty after removing spaces closes the
			// dialog with no change.
			if (custom) {
				final SfsDailog dialog = new SfsDailog(context,
						R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
				dialog.setSfsTitle("自定义称呼")
						.setButton1ClickListener(
								new SfsDailog.InputViewOnClickListener() {

									@Override
									public void registerClickListener(
											final Button btn1,
											final EditText edit) {
										btn1.setText("确定");
										btn1.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												String name = edit.getText()
														.toString()
														.replace(" ", "");
												if (!name.equals("")) {
													autoNameDialog(name,
															num);
												}
												dialog.cancel();
											}
										});
									}
								})
						.setButton2ClickListener("取消",
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.cancel();
									}
								}).show();

			} else {
				autoNameDialog(name, num);
			}
		} else {
			// With nothing ticked, only an explanation dialog appears.
			final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog,
					SfsDailog.DAILOG_TYPE_MESSAGE);
			dialog.setSfsTitle("自动冠称失败")
					.setSfsMessage("必须勾选联系人，才能完成自动冠称！")
					.setButton1ClickListener("知道了",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.cancel();
								}
							}).show();
		}
	}

	private void autoNameDialog(final String name, final int num) {
		final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog,
				SfsDailog.DAILOG_TYPE_MESSAGE);
		dialog.setSfsTitle("是否执行自动冠称？")
				.setSfsMessage("你勾选了" + num + "个联系人，是否确定自动冠称？")
				.setButton1ClickListener("是", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Titles are applied only after the user confirms.
						guanCheng(name);
						dialog.cancel();
					}
				})
				.setButton2ClickListener("否", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
	}

	private void guanCheng(String cheng) {
		StringBuilder sb = new StringBuilder();
		int i, j;
		// Only rows in the shown list are visited, so after a search, ticked contacts outside the
		// hits keep their nicknames; a contact with several ticked phones is renamed once per row.
		for (HashMap<String, String> item : linkmanAdapter._lv_data) {
			String phone = item.get("linkman_phone").replace(" ", "");
			if (addList.contains(phone)) {
				sb.append(item.get("linkman_name"));
				i = sb.length();
				j = 0;
				// Tries every prefix of the name from longest to shortest against the surname
				// list; the first hit is the surname, so "欧阳明" gets "欧阳" plus the title even
				// though "欧" is listed too.
				while (i > j) {
					String xing = sb.substring(0, i);
					if (xingshi_map.containsKey(xing)) {
						item.put("linkman_nickname", xing + cheng);
						// 更新库，写入昵称
						updateLinkManNickName(item);
						break;
					}
					i--;
				}
				// A name with no listed prefix keeps its nickname; the builder is emptied after
				// each name so the next one starts fresh.
				sb.delete(0, sb.length());
			}
		}
		// Both pages redraw to show the new nicknames.
		linkmanAdapter.notifyDataSetChanged();
		exAdapter.notifyDataSetChanged();
	}

	/** 更新linkman表字段 */
	private void updateLinkManNickName(HashMap<String, String> lm_data) {
		// Only the id, nickname, attribution and linkman_is_use "true" are passed to
		// insertLinkman; any entry it puts in out_error_holder is reported with a toast.
		HashMap<String, String> linkman = new HashMap<String, String>();

		linkman.put("linkman_id", lm_data.get("linkman_id"));
		linkman.put("linkman_nickname", lm_data.get("linkman_nickname"));
		linkman.put("linkman_is_use", "true");
		linkman.put("linkman_attribution", lm_data.get("linkman_attribution"));
		HashMap<String, String> out_error_holder = new HashMap<String, String>();
		AppContent.dao_linkman.insertLinkman(linkman, out_error_holder);
		if (!out_error_holder.isEmpty()) {
			Toast.makeText(getApplicationContext(), "编辑称呼失败!", Toast.LENGTH_LONG)
					.show();
		}
	}

	private HashMap<String, String> getXingShiList() {
		if (xingshi_map == null) {
			xingshi_map = new HashMap<String, String>();
			String buf;
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(getAssets().open(
						"xingshi.txt")));
				// Each line of the asset becomes one surname key.
				while ((buf = br.readLine()) != null) {
					xingshi_map.put(buf, null);
				}
				br.close();
				Log.i(TAG, "" + xingshi_map);
			} catch (IOException e) {
				Log.e(TAG, "" + e);
				if (br != null) {
					try {
						br.close();
					} catch (IOException e1) {
						Log.e(TAG, "" + e1);
					}
				}

			}
		}
		return xingshi_map;
	}

	/** 编辑昵称对话框 */
	private void showDialog(final HashMap<String, String> lm_data,
			final LinkmanAdapter lAdapter, final ExAdapter eAdapter) {
		final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog,
				SfsDailog.DAILOG_TYPE_INPUT);
		dialog.setSfsTitle("编辑昵称")
				.setButton1ClickListener(
						new SfsDailog.InputViewOnClickListener() {
							@Override
							public void registerClickListener(
									final Button btn1, final EditText edit) {
								btn1.setText("确定");
								// dialogName must be set before the dialog opens; both edit
								// handlers set it from the shown nickname.
								edit.setText(dialogName);
								edit.setSelection(dialogName.length());
								btn1.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialogName = edit.getText().toString();
										edit.setText(dialogName);
										Log.i(TAG,
												"nickname="
														+ edit.getText()
																.toString());
										// The text is stored as typed, including empty text, and
										// written through updateLinkManNickName; the row map is
										// changed in place, so the adapters show it after the
										// refresh.
										lm_data.put("linkman_nickname", edit
												.getText().toString());
										updateLinkManNickName(lm_data);
										if (lAdapter != null)
											lAdapter.notifyDataSetChanged();
										if (eAdapter != null)
											eAdapter.notifyDataSetChanged();
										dialog.cancel();
									}
								});
							}
						})
				.setButton2ClickListener("取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
	}
}
