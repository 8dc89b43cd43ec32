/*
 * Shows the device's contacts as a checkable, searchable list with an A to Z jump strip, lets the
 * user give checked contacts a nickname, and sends the checked contacts on to SmsEditSendActivity.
 * LoadData reads and sorts the contacts off the UI thread, then onPostExecute wraps each contact
 * in a row map holding the contact map and a check drawable id, and attaches a new
 * LinkManEditSelectAdapter; a ContentObserver repeats this when contacts change. Typing in the
 * search box runs MyFilter instances whose matches replace the adapter's shownData, while the stop
 * flag and pendingFilters let an emptied box discard late results. The letter strip and onScroll
 * share one floating TextView added to the window manager and hidden again through mRemoveWindow.
 * Check state lives in the row maps themselves, so select-all, auto-titles, nickname edits and
 * send all read the same lv_data.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.ui.SfsDailog.InputViewOnClickListener;
import com.lormera.smsfsend.uibase.ResizeLayout;
import com.lormera.smsfsend.uibase.ResizeLayout.OnResizeListener;
import com.lormera.smsfsend.utils.GBSortUtil;
import com.lormera.smsfsend.utils.ResourceUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeNameActivity extends Activity implements OnScrollListener {

	private static final String TAG = "com.lormera.smsfsend.ui.HeNameActivity";
	public static final String BE_CHOSED_PHONES = "be_chosed_phones";
	/**
	 * Extra key under which send() puts the list of chosen-contact strings for
	 * SmsEditSendActivity.
	 */
	public static final String RESULT_DATA_KEY = "result_data_key";
	/**
	 * Separator between the five fields of each string send() builds: id, name, phone, attribution
	 * (or the text "null"), nickname.
	 */
	public static final String RESULT_COLUMN_SEGMENT = "#&#";
	private LinearLayout linearLayout = null;
	private ListView lv_name = null;
	private LinkManEditSelectAdapter lmesAdapter = null;
	/**
	 * Surname set read from the asset xingshi.txt, one surname per line; only the keys matter and
	 * every value is null. guanCheng looks name prefixes up in it.
	 */
	private HashMap<String, String> xingshi_map = null;;
	private LinearLayout ll_menu, bottom_menu;
	private Button bt_back, button_send, bt_menu, bt_all, bt_zong, bt_xs, bt_xj, bt_zdy, bt_help;
	private Intent comeIntent;
	/**
	 * Raised when the search box is emptied while filters are still pending; running filters then
	 * return null and publishResults drops their results. It is lowered once the last pending
	 * filter has published.
	 */
	private boolean stop = false;
	private ArrayList<TextView> listTextView;
	private TextView tv_loading, tv_title;
	/**
	 * Every row, shown or not: a map with "lm_data" (the contact's string map) and
	 * "ib_check_background" (the check_box0 or check_box1 drawable id, which is the row's check
	 * state).
	 */
	private ArrayList<HashMap<String, Object>> lv_data = null;
	private EditText et_search;
	private ResizeLayout rl_root;
	/**
	 * Makes onScroll skip showing the floating letter for the first letter change it sees; only
	 * later changes make it visible.
	 */
	private boolean isFirst;
	/**
	 * Highlight per linkman_id for the current search; replaced by a filter's own map in
	 * publishResults and cleared by reset.
	 */
	private HashMap<String, Hightlight> hightlights;
	private LayoutInflater layoutInflater;
	private Resources resources;
	private ContactObserver contactObserver;
	private Context context;

	/**
	 * Where getView colours a match: nameHightlight picks the name or the phone, offset is the
	 * start index in that text, and the length of stringHightlisth is the length of the coloured
	 * span.
	 */
	class Hightlight {
		boolean nameHightlight;
		String stringHightlisth;
		int offset;

		public Hightlight(boolean n, String s, int o) {
			nameHightlight = n;
			stringHightlisth = s;
			offset = o;
		}
	}

	/**
	 * Wires views and listeners, starts the first LoadData, loads the surname set, and posts the
	 * adding of the floating letter to the window manager, so that addView and mReady = true run
	 * after onCreate has returned. Last, an observer is registered on the whole contacts provider
	 * tree, descendants included.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_he_name);
		context = this;
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Fills letterList and listTextView, which onScroll and getCharAt index, so it must run
		// before the list can scroll or the strip be touched.
		createTextView();
		isFirst=true;
		hightlights = new HashMap<String, HeNameActivity.Hightlight>();
		resources = getResources();
		layoutInflater = getLayoutInflater();
		bt_all = (Button) findViewById(R.id.bt_all);
		bt_all.setOnClickListener(listener);
		button_send = (Button) findViewById(R.id.bt_send);
		button_send.setOnClickListener(listener);
		tv_loading = (TextView) findViewById(R.id.tv_loading);
		bt_zong = (Button) findViewById(R.id.bt_zong);
		bt_xs = (Button) findViewById(R.id.bt_xs);
		bt_xj = (Button) findViewById(R.id.bt_xj);
		bt_zdy = (Button) findViewById(R.id.bt_zdy);
		bt_help = (Button) findViewById(R.id.bt_help);
		bt_back = (Button) findViewById(R.id.bt_back);
		bottom_menu = (LinearLayout) findViewById(R.id.index_bottom_menu1);
		et_search = (EditText) findViewById(R.id.et_search);
		rl_root = (ResizeLayout) findViewById(R.id.rl_root);
		bt_menu = (Button) findViewById(R.id.bt_menu);
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		// On every size change of the root layout, an empty search box gets its row-count hint
		// back; before the first load lv_data is null and nothing happens.
		rl_root.setOnResizeListener(new OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if(lv_data!=null&&et_search.getText().toString().equals("")){
				et_search.setHint("共有"+lv_data.size()+"个联系人");
				}
			}
		});
		bt_menu.setOnClickListener(listener);
		bt_back.setOnClickListener(listener);
		bt_help.setOnClickListener(listener);
		bt_zong.setOnClickListener(listener);
		bt_xs.setOnClickListener(listener);
		bt_xj.setOnClickListener(listener);
		bt_zdy.setOnClickListener(listener);
		button_send.setOnClickListener(listener);
		lv_name = (ListView) findViewById(R.id.lv_name);
		comeIntent = getIntent();
		// The back button is shown only when the caller passed fromEdit as true.
		if (comeIntent.getBooleanExtra("fromEdit", false)) {
			bt_back.setVisibility(View.VISIBLE);
		}
		lv_name.setOnScrollListener(this);

		// The list fills asynchronously; until onPostExecute, lv_data and lmesAdapter are null,
		// which the resize listener and the text watcher check.
		new LoadData().execute(comeIntent);

		et_search.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the search box clears the count hint; returning false leaves the touch
				// to the EditText's normal handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					et_search.setHint("");
				}
				return false;
			}
		});
		et_search.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key restores the count hint from lv_data; returning false lets the key
				// go on to normal handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					et_search.setHint("共有"+lv_data.size()+"个联系人");
				}
				return false;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (lmesAdapter != null) {
					if (s.toString().equals("")) {
						if(lmesAdapter.pendingFilters!=null&&lmesAdapter.pendingFilters.size()!=0){
						stop = true;
						}
						lmesAdapter.reset();
					} else {
						lmesAdapter.getFilter().filter(s.toString());
					}
				}
			}
		});
		// Fills xingshi_map once on the UI thread; the return value is not needed because the
		// field holds the map.
		getXingShiList();
		setMenuShow();
		// The floating letter shown while the list scrolls or the strip is touched; it starts
		// invisible.
		mDialogText = (TextView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// The letter is added as its own translucent window that can neither take focus nor
		// touches, so it floats over the list without stealing input. Setting mReady here enables
		// onScroll.
		mHandler.post(new Runnable() {

			public void run() {

				mReady = true;
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				if (mWindowManager != null) {
					mWindowManager.addView(mDialogText, lp);
				}
			}
		});

		// With a null handler, onChange is called on a binder thread rather than the UI thread.
		contactObserver=new ContactObserver(null);
		getContentResolver().registerContentObserver(
				Uri.parse("content://com.android.contacts/"),
				true, contactObserver);
		
	}
	/**
	 * Reloads the list whenever anything under the contacts provider changes.
	 */
	class ContactObserver extends ContentObserver
	{
		public ContactObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Contact changes start a reload only when no load is running, since loading is true
			// from the start of doInBackground until onPostExecute.
			if(!loading) {
				new LoadData().execute(comeIntent);
			}
		}
		
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private boolean mReady;
	/**
	 * First name character of the top row at the last onScroll; a different character is what
	 * counts as a letter change.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	private WindowManager mWindowManager;
	/**
	 * True while onScroll has made the floating letter visible; removeWindow hides it only then.
	 */
	private boolean mShowing;

	/**
	 * Takes the top row's first name character, maps it through GBSortUtil.gb2a.Char2Alpha to a
	 * letter, shows that letter, colours its strip label orange and every other label grey, then
	 * schedules the hide 500 ms later. Each call first cancels the pending hide, so the letter
	 * stays while scrolling goes on and vanishes 500 ms after the last call. While the strip is
	 * being dragged, or the activity is paused, mReady is false and nothing here runs.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mReady && !lmesAdapter._lv_data.isEmpty()) {
			HashMap<String, Object> dataItem = lmesAdapter._lv_data.get(firstVisibleItem);
			if (dataItem != null && dataItem.containsKey("lm_data")) {
				Character firstLetter =  ((HashMap<String, String>) dataItem.get("lm_data")).get("linkman_name").charAt(0);
                // The letter is made visible only on a change of letter while not already showing;
                // the very first change only clears isFirst.
                if (!mShowing && firstLetter != mPrevLetter) {
                	if(!isFirst){
                		mShowing = true;
                		mDialogText.setVisibility(View.VISIBLE);
                	}else{
                		isFirst=false;
                	}
                }
                String s = firstLetter+"";
                String letter = GBSortUtil.gb2a.Char2Alpha(s.toCharArray()[0])+"";
                
                mDialogText.setText(letter);
                // listTextView and letterList share indices, so the label at index i shows
                // letterList.get(i).
                for (int i = 0; i < listTextView.size(); i++) {
					if (letter.equals(letterList.get(i))) {
						listTextView.get(i).setTextColor(getResources().getColor(R.color.orange));
					} else {
						listTextView.get(i).setTextColor(Color.GRAY);
					}
				}
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, 500);
                mPrevLetter = firstLetter;
			}
		}

	}

	/**
	 * Delayed hide for the floating letter, posted and cancelled on mHandler by onScroll and the
	 * strip.
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	private RemoveWindow mRemoveWindow = new RemoveWindow();

	/**
	 * Created during field initialisation on the UI thread, so every runnable posted to it runs on
	 * that thread.
	 */
	Handler mHandler = new Handler();

	private TextView mDialogText;

	/**
	 * Resumes MobclickAgent's session tracking and turns onScroll back on after onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
		mReady = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent rebuilds the rows on the UI thread. The existing adapter gets the new list
		// and shows it in full, as after an emptied search.
		lv_data = getLv_Data(getData(), getBeChosedLinkManPhone(intent));
		if (lmesAdapter != null) {
			lmesAdapter._lv_data = lv_data;
			lmesAdapter.reset();
		} else {
			lmesAdapter = new LinkManEditSelectAdapter(lv_data);
			lv_name.setAdapter(lmesAdapter);

		}
	}

	/**
	 * Pauses MobclickAgent's session tracking and stops onScroll from updating the floating
	 * letter.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
		mReady = false;
	}
	/**
	 * Unregistering the observer stops contact changes from starting reloads after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(contactObserver);
		// The floating letter is in the window manager only once the posted addView has run.
		if (mDialogText.getParent() != null) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
	}

	/**
	 * Each line of the asset xingshi.txt becomes one surname key. The file is read only on the
	 * first call; later calls return the cached map. After an IOException the map keeps whatever
	 * lines were read before it.
	 */
	private HashMap<String, String> getXingShiList() {
		if (xingshi_map == null) {
			xingshi_map = new HashMap<String, String>();
			BufferedReader br = null;
			String s;
			try {
				br = new BufferedReader(new InputStreamReader(getAssets().open("xingshi.txt")));
				while ((s = br.readLine()) != null) {
					xingshi_map.put(s, null);
				}
				br.close();
				Log.i(TAG, xingshi_map + "");
			} catch (IOException e) {
				Log.e(TAG, e + "");
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e1) {
					Log.e(TAG, e1 + "");
				}
			}
		}
		return xingshi_map;
	}

	/**
	 * The intent is not read: ticked phones come from AppContent.chosePhoneList, returned as a
	 * phone-to-phone map for containsKey lookups, or null when that list is null.
	 */
	private HashMap<String, String> getBeChosedLinkManPhone(Intent intent) {

		HashMap<String, String> result = new HashMap<String, String>();
		if (AppContent.chosePhoneList == null) {
			result = null;
		} else {
			for (String phone : AppContent.chosePhoneList) {
				result.put(phone, phone);
			}
			Log.i("HeName", "phone=" + result);
		}
		return result;
	}

	/**
	 * Wraps each contact in a row map that starts unchecked; it starts checked only when its exact
	 * linkman_phone, spaces included, is a key of the phone map. Example: a chosen "1381" does not
	 * tick a contact stored as "138 1". A null map leaves every row unchecked.
	 */
	private ArrayList<HashMap<String, Object>> getLv_Data(List<HashMap<String, String>> linkman_data,
			HashMap<String, String> be_chosed_linkman_phone) {
		ArrayList<HashMap<String, Object>> _lv_data = new ArrayList<HashMap<String, Object>>();

		for (HashMap<String, String> linkman : linkman_data) {
			HashMap<String, Object> lv_mode = new HashMap<String, Object>();
			lv_mode.put("lm_data", linkman);
			lv_mode.put("ib_check_background", R.drawable.check_box0);
			if (be_chosed_linkman_phone != null && be_chosed_linkman_phone.containsKey(linkman.get("linkman_phone"))) {
				lv_mode.put("ib_check_background", R.drawable.check_box1);
			}
			_lv_data.add(lv_mode);
		}
		return _lv_data;
	}

	/**
	 * Saves only the id, nickname, attribution and linkman_is_use "true" through
	 * dao_linkman.insertLinkman; a non-empty out_error_holder after the call is treated as failure
	 * and shows a toast.
	 */
	private void updateLinkManNickName(HashMap<String, String> lm_data) {
		HashMap<String, String> linkman = new HashMap<String, String>();
		linkman.put("linkman_id", lm_data.get("linkman_id"));
		linkman.put("linkman_nickname", lm_data.get("linkman_nickname"));
		linkman.put("linkman_is_use", "true");
		linkman.put("linkman_attribution", lm_data.get("linkman_attribution"));

		HashMap<String, String> out_error_holder = new HashMap<String, String>();
		AppContent.dao_linkman.insertLinkman(linkman, out_error_holder);
		if (!out_error_holder.isEmpty()) {
			Toast.makeText(getApplicationContext(), "编辑称呼失败!", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Order in which getData joins the pinyin groups: A to Z, then "0" last. It equals letterList,
	 * so the list order agrees with the counting in getCharAt.
	 */
	private static String[] arrWord = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0" };

	/**
	 * Contacts are grouped by pinyin initial and joined in arrWord order. Then a row is dropped
	 * when it has the same name and space-stripped phone as the row just before it.
	 */
	private List<HashMap<String, String>> getData() {
		List<HashMap<String, String>> list = AppContent.dao_linkman.getLinkmanListAll(context);
		HashMap<String, List<HashMap<String, String>>> result = GBSortUtil.pinYinGroupSort("linkman_name", list);
		// The DAO's list is reused: cleared, then refilled group by group in arrWord order, so
		// contacts whose group key is not in arrWord drop out.
		list.clear();
		for (String key : arrWord) {
			if (result.containsKey(key)) {
				list.addAll(result.get(key));
			}
		}
		
		List<HashMap<String, String>> listResult = new ArrayList<HashMap<String, String>>();
		if (!list.isEmpty()) {
			listResult.add(list.get(0));
		}
		int size = list.size();
		// Example: rows (Li, "138 1"), (Li, "1381"), (Li, "139") keep the first and third, since
		// the second matches its neighbour once spaces are removed. Duplicates are caught only
		// when next to each other. From index 1 on, a row missing the phone or name key is
		// dropped; the first row is kept whatever it holds.
		for(int i=1;i<size;i++){
			HashMap<String, String> item = list.get(i);
			if(item.containsKey("linkman_phone")&&item.containsKey("linkman_name")){
			String name = list.get(i).get("linkman_name");
			String nameTemp = list.get(i-1).get("linkman_name");
			String phone = list.get(i).get("linkman_phone").replace(" ", "");
			String phoneTemp = list.get(i-1).get("linkman_phone").replace(" ", "");
			if(!phone.equals(phoneTemp)||!name.equals(nameTemp)){
				listResult.add(list.get(i));
				Log.i(TAG, "LinkmanEntity.LINK_MAN_PHONE="+list.get(i).get("linkman_phone"));
			}
			}
		}
		return listResult;
	}


	/**
	 * Acts only when mShowing is set, which only onScroll does; the strip's letter is hidden by
	 * the strip's own ACTION_UP.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Labels of the 27 strip bands, A to Z then "0"; index i is band i + 1.
	 */
	ArrayList<String> letterList;

	/**
	 * Fills letterList, builds one grey label per letter inside the ll_he_name strip, and installs
	 * the touch handler that turns finger height into a letter and jumps the list there.
	 */
	public void createTextView() {
		letterList = new ArrayList<String>();
		letterList.clear();
		letterList.add(0, "A");
		letterList.add(1, "B");
		letterList.add(2, "C");
		letterList.add(3, "D");
		letterList.add(4, "E");
		letterList.add(5, "F");
		letterList.add(6, "G");
		letterList.add(7, "H");
		letterList.add(8, "I");
		letterList.add(9, "J");
		letterList.add(10, "K");
		letterList.add(11, "L");
		letterList.add(12, "M");
		letterList.add(13, "N");
		letterList.add(14, "O");
		letterList.add(15, "P");
		letterList.add(16, "Q");
		letterList.add(17, "R");
		letterList.add(18, "S");
		letterList.add(19, "T");
		letterList.add(20, "U");
		letterList.add(21, "V");
		letterList.add(22, "W");
		letterList.add(23, "X");
		letterList.add(24, "Y");
		letterList.add(25, "Z");
		letterList.add(26, "0");

		linearLayout = (LinearLayout) findViewById(R.id.ll_he_name);
		linearLayout.setBackgroundColor(Color.parseColor("#33FFFFFF"));
		linearLayout.bringToFront();
		// Every event first sets the pressed background, and only ACTION_UP clears it; returning
		// true keeps the whole gesture coming to this view.
		linearLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				linearLayout.setBackgroundResource(R.drawable.select);
				int moveSlot = 0;
				int movePosition = 0;
				int downSlot = 0;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The strip is split into 27 equal bands. The 0-based band is made 1-based,
					// clamped to 1..27 and then used 1-based in letterList.
					downSlot = (int) (event.getY() * 27 / linearLayout.getHeight()) + 1;
					// Example: strip height 540 and y 100 give 100 * 27 / 540 = 5, so slot 6 and
					// letter F. A y at or below the bottom gives 28 or more and clamps to 27
					// ("0"); a y above the top clamps to 1.
					if (downSlot >= 27) {
						downSlot = 27;
					} else if (downSlot <= 1) {
						downSlot = 1;
					}

					mDialogText.setVisibility(View.VISIBLE);

					mDialogText.setText(letterList.get(downSlot - 1));
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 3000);

					// getCharAt gives the first position of that letter's group among the shown
					// rows, or -1 when no shown row has that letter, and then the list does not
					// move.
					int downPosition = getCharAt(letterList.get(downSlot - 1));
					if (downPosition != -1) {
						lv_name.setSelection(downPosition);
					}
					// With mReady false, the scrolling caused by setSelection does not reach
					// onScroll's letter logic; ACTION_UP turns it back on.
					mReady = false;
					break;

				case MotionEvent.ACTION_UP:
					linearLayout.setBackgroundResource(0);
					mDialogText.setVisibility(View.GONE);
					mReady = true;
					break;

				case MotionEvent.ACTION_MOVE:

					// For a move, the band is found as on ACTION_DOWN.
					moveSlot = (int) (event.getY() * 27 / linearLayout.getHeight()) + 1;

					if (moveSlot >= 27) {
						moveSlot = 27;
					} else if (moveSlot <= 1) {
						moveSlot = 1;
					}
					mDialogText.setVisibility(View.VISIBLE);
					mDialogText.setText(letterList.get(moveSlot - 1));
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 3000);

					movePosition = getCharAt(letterList.get(moveSlot - 1));

					if (movePosition != -1) {
						lv_name.setSelection(movePosition);
					}
					mReady = false;

					break;
				}
				return true;

			}
		});
		// Labels are kept in letterList order so onScroll can recolour them by index; each label's
		// tag is its 1-based band number.
		listTextView = new ArrayList<TextView>();

		for (int i = 0; i < letterList.size(); i++) {
			String str = letterList.get(i);

			TextView textView = new TextView(this);
			textView.setTextColor(Color.GRAY);
			textView.setTextSize(11);
			textView.setHeight((int) getResources().getDimension(R.dimen.pd_18));
			textView.setWidth((int) getResources().getDimension(R.dimen.pd_30));
			textView.setText(str);
			textView.setGravity(Gravity.CENTER);
			listTextView.add(textView);
			linearLayout.addView(textView);
			textView.setTag(i + 1);
		}
	}

	/**
	 * Cache of the shown rows grouped by letter, one single-key map per letter present, in
	 * letterList order; set to null whenever shownData or the rows change, in reset,
	 * publishResults and onPostExecute.
	 */
	private ArrayList<HashMap<String, List<HashMap<String, String>>>> dataList;

	/**
	 * The grouping of the rows shown is computed once per load or search and cached, so jump
	 * positions are positions in the list.
	 */
	private ArrayList<HashMap<String, List<HashMap<String, String>>>> getLetterGroups() {

		// Built only once an adapter exists; before the first load this returns null and getCharAt
		// returns -1.
		if (dataList == null && lmesAdapter != null) {
			List<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
			for (HashMap<String, Object> item : lmesAdapter.shownData) {
				shown.add((HashMap<String, String>) item.get("lm_data"));
			}
			HashMap<String, List<HashMap<String, String>>> result = GBSortUtil.pinYinGroupSort("linkman_name",
					shown);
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

	/**
	 * Walks the cached groups in order, adding each group's size until it reaches the group for
	 * str, whose start position it returns. Example: groups A with 3 rows, C with 2 and D with 4,
	 * and str "D", give 3 + 2 = 5. The inner loop only finds the single key of each group map; -1
	 * means no shown row has that letter.
	 */
	public int getCharAt(String str) {
		int count = 0;

		ArrayList<HashMap<String, List<HashMap<String, String>>>> groups = getLetterGroups();
		if (groups != null) {
			for (int j = 0, len = groups.size(); j < len; j++) {

				HashMap<String, List<HashMap<String, String>>> dataHM = groups.get(j);

				for (int i = 0, len2 = letterList.size(); i < len2; i++) {

					if (!dataHM.containsKey(letterList.get(i))) {

					} else {
						List<HashMap<String, String>> data = dataHM.get(letterList.get(i));
						if (data != null) {
							if (letterList.get(i).trim().equals(str)) {
								return count;
							}
							int size = data.size();
							count = count + size;
						}
					}
				}
			}

		}
		return -1;
	}

	/**
	 * For each checked contact, every prefix of the name, from longest to shortest, is tested
	 * against the surname set. The first match, the longest surname, saves a nickname of that
	 * prefix plus cheng.
	 */
	private void guanCheng(String cheng) {
		StringBuilder sb = new StringBuilder();

		// Every checked row in lv_data is named, whether or not a search hides it. Example: for a
		// four-character name the prefixes of length 4, 3, 2 and 1 are tried; if the set holds
		// both the 2- and the 1-character prefix, the 2-character one wins. Names with no prefix
		// in the set keep their nickname.
		for (HashMap<String, Object> lv_item : lv_data) {
			if (R.drawable.check_box1 == (Integer) lv_item.get("ib_check_background")) {
				HashMap<String, String> linkman = (HashMap<String, String>) lv_item.get("lm_data");
				sb.append(linkman.get("linkman_name"));
				for (int i = sb.length(), j = 0; i > j; i--) {
					String xing = sb.substring(0, i);
					if (xingshi_map.containsKey(xing)) {
						linkman.put("linkman_nickname", xing + cheng);
						updateLinkManNickName(linkman);
						break;
					}
				}
				sb.delete(0, sb.length());
			}
		}
		// Only a redraw is needed, because the nicknames were written into the shared row maps in
		// place.
		lmesAdapter.notifyDataSetChanged();
	}

	class LoadData extends AsyncTask<Intent, Void, List<HashMap<String, String>>> {

		/**
		 * This reads the contacts off the UI thread. The rows and the adapter are built and
		 * attached in onPostExecute, on the UI thread that uses them.
		 */
		@Override
		protected List<HashMap<String, String>> doInBackground(Intent... params) {
			loading=true;
			return getData();
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			super.onPostExecute(result);
			// Rows ticked before a reload stay ticked, and a search typed before it runs again.
			HashMap<String, String> ticked = getBeChosedLinkManPhone(comeIntent);
			if (ticked == null) {
				ticked = new HashMap<String, String>();
			}
			// On the first load lv_data is null, so only chosePhoneList ticks rows. On a reload, a
			// row ticked in the old list stays ticked if the new contact has the same
			// linkman_phone string.
			for (int i = 0; lv_data != null && i < lv_data.size(); i++) {
				if (R.drawable.check_box1 == (Integer) lv_data.get(i).get("ib_check_background")) {
					String phone = ((HashMap<String, String>) lv_data.get(i).get("lm_data")).get("linkman_phone");
					ticked.put(phone, phone);
				}
			}
			lv_data = getLv_Data(result, ticked);
			// A new adapter replaces the old one, and clearing dataList makes jump positions
			// follow the new rows.
			lmesAdapter = new LinkManEditSelectAdapter(lv_data);
			dataList = null;
			lv_name.setAdapter(lmesAdapter);
			if (et_search.length() > 0) {
				lmesAdapter.getFilter().filter(et_search.getText().toString());
			}
			tv_loading.setVisibility(View.GONE);
			lv_name.setVisibility(View.VISIBLE);
			et_search.setHint("共有"+lv_data.size()+"个联系人");
			loading=false;
		}

	}
	private boolean loading=false;

	/**
	 * The button's own label decides the action: with the select-all label every row in lv_data,
	 * shown or not, is checked and the label changes; with the other label every row is unchecked
	 * and the label changes back.
	 */
	private void selectBtnOnclick(View v) {
		if ("全选".equals(bt_all.getText())) {
			for (HashMap<String, Object> item : lv_data) {
				item.put("ib_check_background", R.drawable.check_box1);
			}
			lmesAdapter.notifyDataSetChanged();
			bt_all.setText("全不选");
		} else {
			for (HashMap<String, Object> item : lv_data) {
				item.put("ib_check_background", R.drawable.check_box0);
			}
			lmesAdapter.notifyDataSetChanged();
			bt_all.setText("全选");
		}
		setMenuShow();
	}

	private void setMenuShow() {
	}

	/**
	 * Each checked row in lv_data becomes one string of five fields joined by
	 * RESULT_COLUMN_SEGMENT. An empty or null attribution is written as the text "null", and a
	 * null nickname also becomes "null" through StringBuilder.append. Example: id 7, name Li,
	 * phone 1380, no attribution, no nickname give "7#&#Li#&#1380#&#null#&#null".
	 */
	private void send() {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> chosed_linkman_list = new ArrayList<String>();
		Log.i("HeName", lv_data.toString());
		for (HashMap<String, Object> lv_item : lv_data) {
			if (R.drawable.check_box1 == (Integer) lv_item.get("ib_check_background")) {
				HashMap<String, String> linkman = (HashMap<String, String>) lv_item.get("lm_data");
				String address = linkman.get("linkman_attribution");
				sb.delete(0, sb.length());
				sb.append(linkman.get("linkman_id")).append(RESULT_COLUMN_SEGMENT).append(linkman.get("linkman_name"))
						.append(RESULT_COLUMN_SEGMENT).append(linkman.get("linkman_phone"))
						.append(RESULT_COLUMN_SEGMENT);
				if (address == null) {
					sb.append("null");
				} else if (address.equals("")) {
					sb.append("null");
				} else {
					sb.append(linkman.get("linkman_attribution"));
				}

				sb.append(RESULT_COLUMN_SEGMENT).append(linkman.get("linkman_nickname"));
				chosed_linkman_list.add(sb.toString());
			}
		}

		Intent intent = new Intent(context, SmsEditSendActivity.class);
		intent.putStringArrayListExtra(RESULT_DATA_KEY, chosed_linkman_list);
		// REORDER_TO_FRONT brings a running SmsEditSendActivity forward instead of stacking a new
		// one, with no animation; this activity then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * With custom, an input dialog asks for the title; the text, with spaces removed, goes on to
	 * autoNameDialog unless it is empty. Without custom, name goes there directly.
	 */
	private void setAutoName(final String name, boolean custom) {
		// 如果没勾选，就提示必须勾选才能称呼。
		int num = 0;
		for (HashMap<String, Object> map : lv_data) {

			if (R.drawable.check_box1 == (Integer) map.get("ib_check_background")) {
				++num;
			}
		}
		if (num > 0) {
			if (custom) {
				// num is copied into a final local because the anonymous listener can capture only
				// final or effectively final locals.
				final int linkmanCount = num;
				final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
				dialog.setSfsTitle("自定义称呼").setButton1ClickListener(
						new InputViewOnClickListener() {
							public void registerClickListener(final Button btn1, final EditText edit) {
								btn1.setText("确定");
								btn1.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										String name = edit.getText().toString().replace(" ", "");
										if (!name.equals("")) {
											autoNameDialog(name, linkmanCount);
										}
										dialog.cancel();
									}
								});
							}
						}).setButton2ClickListener("取消", new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
						}
					}).show();
			} else {
				autoNameDialog(name, num);
			}
		} else {
			final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
			dialog.setSfsTitle("自动冠称失败").setSfsMessage("必须勾选联系人，才能完成自动冠称！")
					.setButton1ClickListener("知道了", new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
						}
					}).show();
		}
	}
	/**
	 * Confirmation step showing how many rows are checked; only the yes button runs guanCheng with
	 * the title.
	 */
	private void autoNameDialog(final String name, int num) {
		final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
		dialog.setSfsTitle("是否执行自动冠称？").setSfsMessage("你勾选了" + num + "个联系人，是否确定自动冠称？")
				.setButton1ClickListener("是", new OnClickListener() {
					public void onClick(View v) {
						guanCheng(name);
						dialog.cancel();
					}
				}).setButton2ClickListener("否", new OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Edits one row's nickname: the input starts with dialogName, which onBJclickListener set from
	 * the row's nickname view. On confirm, the text is written into the row's contact map, saved
	 * through updateLinkManNickName and the list is redrawn.
	 */
	private void showDialog(final HashMap<String, Object> item, final LinkManEditSelectAdapter adapter) {

		final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
		dialog.setSfsTitle("编辑昵称").setButton1ClickListener(new InputViewOnClickListener() {
			public void registerClickListener(final Button btn1, final EditText edit) {
				btn1.setText("确定");
				edit.setText(dialogName);
				edit.setSelection(dialogName.length());
				btn1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						dialogName = edit.getText().toString();
						edit.setText(dialogName);
						HashMap<String, String> lm_data = (HashMap<String, String>) item.get("lm_data");
						Log.i(TAG, "nickname=" + edit.getText().toString());
						lm_data.put("linkman_nickname", edit.getText().toString());
						updateLinkManNickName(lm_data);
						adapter.notifyDataSetChanged();
						dialog.cancel();
					}
				});
			}
		}).setButton2ClickListener("取消", new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Carries the displayed nickname from onBJclickListener into the dialog built by showDialog.
	 */
	private String dialogName;

	/**
	 * One click handler for the toolbar buttons, chosen by view id; the three fixed titles and the
	 * custom one all go through setAutoName.
	 */
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.bt_all:
				selectBtnOnclick(v);
				break;
			case R.id.bt_zong:
				setAutoName("总", false);
				break;
			case R.id.bt_xs:
				setAutoName("先生", false);
				break;
			case R.id.bt_xj:
				setAutoName("小姐", false);
				break;
			case R.id.bt_zdy:
				setAutoName(null, true);
				break;
			case R.id.bt_send:
				send();
				break;
			case R.id.bt_menu:
				// The menu button toggles ll_menu between GONE and VISIBLE.
				if (ll_menu.getVisibility() == View.GONE) {
					ll_menu.setVisibility(View.VISIBLE);
				} else {
					ll_menu.setVisibility(View.GONE);
				}
				break;
			case R.id.bt_help:
				startActivity(new Intent(HeNameActivity.this, HelpActivity.class));
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Serves rows from shownData, colours search matches, toggles a row's check on a row click and
	 * opens the nickname editor on an edit click. getFilter makes a fresh MyFilter each time and
	 * tracks it in pendingFilters until it publishes.
	 */
	class LinkManEditSelectAdapter extends BaseAdapter implements OnClickListener, Filterable {

		/**
		 * _lv_data holds every contact row. shownData is what the list shows: either the same list or a
		 * filtered subset. Check state is stored in the row maps, so both lists see the same
		 * changes.
		 */
		ArrayList<HashMap<String, Object>> _lv_data = null;
		ArrayList<HashMap<String, Object>> shownData = null;

		LinkManEditSelectAdapter(ArrayList<HashMap<String, Object>> lv_data) {
			_lv_data = lv_data;
			shownData = lv_data;
		}

		/**
		 * Shows every row again and drops all search state; clearing dataList makes jump positions
		 * follow the full list.
		 */
		public void reset() {
			filtered = false;
			shownData = _lv_data;
			dataList = null;
			hightlights.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shownData != null ? shownData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return shownData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView ib_check;
			TextView tv_name, tv_num, tv_bj, tv_nickname, tv_avatar;

			RelativeLayout rl_bg;
		}

		/**
		 * Row views are recycled through ViewHolder. The nickname view is also stored as a keyed
		 * tag on tv_bj, so the edit click can read the displayed nickname.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				ViewHolder vh = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.linkman_item2, null);

				vh.ib_check = (ImageView) convertView.findViewById(R.id.ib_choice);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tv_num = (TextView) convertView.findViewById(R.id.tv_num);

				vh.tv_bj = (TextView) convertView.findViewById(R.id.tv_bj);
				vh.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				vh.tv_bj.setTag(R.id.tv_nickname, vh.tv_nickname);

				vh.tv_avatar = (TextView) convertView.findViewById(R.id.avatar);

				vh.rl_bg = (RelativeLayout) convertView.findViewById(R.linkman_item2_id.rl_bg);
				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();

			HashMap<String, Object> item = shownData.get(position);
			HashMap<String, String> lm_data = (HashMap<String, String>) item.get("lm_data");

			String name = lm_data.get("linkman_name");

			String phone = lm_data.get("linkman_phone");
			// Spaces are removed from the phone before it is shown and before it is used for the
			// avatar lookup.
			if (phone != null) {
				phone = phone.replace(" ", "");
			}
			// 高亮转化
			if (filtered) {
				Hightlight hl = hightlights.get(lm_data.get("linkman_id"));
				if (hl != null) {
					if (hl.nameHightlight) {
						SpannableStringBuilder style = new SpannableStringBuilder(name);
						style.setSpan(new ForegroundColorSpan(Color.parseColor("#52A2DF")), hl.offset, hl.offset
								+ hl.stringHightlisth.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						vh.tv_name.setText(style);
						vh.tv_num.setText(phone);
					} else {
						SpannableStringBuilder style = new SpannableStringBuilder(phone);
						style.setSpan(new ForegroundColorSpan(Color.parseColor("#52A2DF")), hl.offset, hl.offset
								+ hl.stringHightlisth.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						vh.tv_num.setText(style);
						vh.tv_name.setText(name);
					}
				} else {
					vh.tv_name.setText(name);
					vh.tv_num.setText(phone);
				}
			} else {
				vh.tv_name.setText(name);
				vh.tv_num.setText(phone);
			}

			// Uses the 75 by 75 avatar from selfNicknameService when there is one; otherwise a
			// text background with the character getDefultContactChar gives for the name.
			Drawable avatar = AppContent.selfNicknameService.getContactAvatar(phone, 75, 75);
			if (avatar != null) {
				vh.tv_avatar.setBackgroundDrawable(avatar);
				vh.tv_avatar.setText("");
			} else {
				vh.tv_avatar.setBackgroundResource(R.drawable.text_bg);
				vh.tv_avatar.setText(AppContent.selfNicknameService.getDefultContactChar(name));
			}
			// The nickname is shown in parentheses with spaces removed; a null or all-space
			// nickname shows nothing. onBJclickListener strips the parentheses again.
			String nickName = lm_data.get("linkman_nickname");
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

			int checkBgId = (Integer) item.get("ib_check_background");
			vh.ib_check.setBackgroundResource(checkBgId);
			vh.rl_bg.setBackgroundResource(R.drawable.selector_linkman_item_bg);

			// Both clickable views store the row position as their plain tag. The click handlers
			// index shownData with it, so positions refer to the list as currently shown.
			vh.tv_bj.setTag(position);
			vh.rl_bg.setTag(position);
			vh.tv_bj.setOnClickListener(this);
			vh.rl_bg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onItemclickListener(v);

				}
			});

			return convertView;
		}

		/**
		 * Toggles the drawable id in the row map, which lv_data shares, so send, guanCheng and
		 * select-all see the change.
		 */
		private void onItemclickListener(View v) {
			int position = (Integer) v.getTag();
			HashMap<String, Object> item = shownData.get(position);

			switch ((Integer) item.get("ib_check_background")) {
			case R.drawable.check_box0:
				item.put("ib_check_background", R.drawable.check_box1);
				break;
			case R.drawable.check_box1:
				item.put("ib_check_background", R.drawable.check_box0);
				break;
			}
			notifyDataSetChanged();
			setMenuShow();

		}

		/**
		 * The nickname is read from the row's view, not from the data, so dialogName is the
		 * displayed text without parentheses and spaces.
		 */
		private void onBJclickListener(View v) {
			TextView tv_nickname = (TextView) v.getTag(R.id.tv_nickname);
			HashMap<String, Object> item = shownData.get((Integer) v.getTag());
			dialogName = tv_nickname.getText().toString();
			dialogName = dialogName.replace("(", "");
			dialogName = dialogName.replace(")", "");

			showDialog(item, this);

		}

		/**
		 * Routes by view id: the edit label opens the nickname dialog and the row background
		 * toggles the check.
		 */
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.tv_bj:
				onBJclickListener(v);
				break;
			case R.linkman_item2_id.rl_bg:
				onItemclickListener(v);
				Log.i(TAG, "v.hasFocus()" + v.hasFocus());
				break;
			default:
				break;
			}
		}

		/**
		 * Filters made by getFilter that have not yet published; stop is lowered only when this
		 * empties. It is touched only on the UI thread, by getFilter from the text watcher and
		 * onPostExecute and by publishResults.
		 */
		ArrayList<MyFilter> pendingFilters = new ArrayList<HeNameActivity.LinkManEditSelectAdapter.MyFilter>();

		/**
		 * Each call makes a new filter, so quick typing can leave several filters running at once,
		 * each with its own query.
		 */
		@Override
		public Filter getFilter() {

			MyFilter mf = new MyFilter();
			pendingFilters.add(mf);
			return mf;
		}

		class MyFilter extends Filter {
			/** This filter's highlights, handed to the adapter with its rows in publishResults. */
			private final HashMap<String, Hightlight> found = new HashMap<String, Hightlight>();

			@Override
			protected FilterResults performFiltering(CharSequence c) {
				FilterResults fr = new FilterResults();

				// Each filter runs on its own thread, so it fills its own highlight map with
				// offsets for its query; getView reads only the map published on the UI thread.
				found.clear();
				ArrayList<HashMap<String, Object>> temps = new ArrayList<HashMap<String, Object>>();

				Log.e("hename", "size" + _lv_data.size());
				try {
					for (int q = 0; q < _lv_data.size(); q++) {

						if (stop) {
							return null;
						}
						// The query is lowercased again for every row because the syllable tier
						// shortens s while it matches.
						String s = c.toString().toLowerCase();
						HashMap<String, Object> item = _lv_data.get(q);
						HashMap<String, String> data = (HashMap<String, String>) item.get("lm_data");
						String name = data.get("linkman_name").toLowerCase();
						String phone = data.get("linkman_phone").toLowerCase();
						name = StringUtil.stringFilterForNormal(name);
						phone = StringUtil.stringFilterForNormal(phone);
						
						
						if (name.contains(s)) {
							found.put(data.get("linkman_id"), new Hightlight(true, s, name.indexOf(s)));
							temps.add(item);

						} else if (phone.contains(s)) {
							found.put(data.get("linkman_id"), new Hightlight(false, s, phone.indexOf(s)));

							temps.add(item);

						} else {
							String initials = "";

							ArrayList<String> spellings = new ArrayList<String>();

							// One initial per name character, so an index in initials is also an
							// index in the name. Example: spellings "zhang" and "san" give "zs";
							// the query "zs" matches at 0 and the highlight covers name characters
							// 0 and 1.
							for (int i = 0; i < name.length(); i++) {
								String spelling = ResourceUtil.cn2Spell(name.charAt(i) + "");
								spelling = spelling.toLowerCase();
								spellings.add(spelling);

								// A character with no spelling stands for itself, as ASCII does.
								initials = initials + (spelling.length() > 0 ? spelling.charAt(0) : name.charAt(i));

							}

							if (initials.contains(s)) {
								found.put(
										data.get("linkman_id"),
										new Hightlight(true, name.substring(initials.indexOf(s), initials.indexOf(s) + s.length()),
												initials.indexOf(s)));
								temps.add(item);
							} else {
								// 按全拼逐字匹配
								String out = "";
								// A syllable found whole at the start of the remaining query is
								// consumed and its character kept; a syllable that the remaining
								// query is a prefix of ends the match there; anything else fails.
								// Example: spellings "zhang" and "san" with the query "zhangs"
								// consume "zhang", leaving "s", which starts "san", so both
								// characters match. The query "san" fails because matching starts
								// at the first syllable.
								for (int i = 0; i < spellings.size(); i++) {

									String syllable = spellings.get(i);
									if (s.startsWith(syllable)) {
										out += name.charAt(i);
										s = s.substring(syllable.length());
										if (s.trim().equals("")) {
											break;
										}
									} else if (syllable.startsWith(s)) {
										out += name.charAt(i);
										break;
									} else {
										out = "";
										break;
									}
									// When every syllable is used up and query text remains, as
									// with "zhangsanx", the match fails.
									if (i == spellings.size() - 1) {
										if (!s.equals("")) {
											out = "";
										}
									}

								}

								// out is always a prefix of the name, so name.indexOf(out) puts
								// the highlight at 0.
								if (!out.equals("")) {
									found.put(data.get("linkman_id"),
											new Hightlight(true, out, name.indexOf(out)));
									temps.add(item);
								}
							}
						}

					}
				} catch (Exception e) {
					Log.e("hename", e + "");
				}
				fr.count = temps.size();
				fr.values = temps;
				Log.e("hename", "count " + temps.size());
				return fr;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results == null) {
					Log.e("hename", "is null");
				}
				if (!stop) {
					if (results != null) {
						if (constraint.length() != 0) {
							shownData = (ArrayList<HashMap<String, Object>>) results.values;
							hightlights = found;
							filtered = true;
						} else {
							shownData = _lv_data;
							filtered = false;
						}
						dataList = null;
						notifyDataSetChanged();
					}
				}
				pendingFilters.remove(this);
				if (pendingFilters.size() == 0) {
					stop = false;
				}
			}
		}
	}

	/**
	 * True while shownData holds search results; getView colours matches only then.
	 */
	private boolean filtered = false;
}
