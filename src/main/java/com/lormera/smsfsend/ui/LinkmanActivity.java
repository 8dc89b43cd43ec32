/*
 * Shows the contacts of one group, or all contacts, as a letter-grouped list with a letter
 * sidebar, a search box, multi-select checkboxes and a two-page bottom menu. getData loads rows on
 * a background thread, keeps only members of the chosen group, regroups the rows by pinyin letter
 * and installs a fresh LinkmanAdapter. The search watcher swaps the adapter's _lv_data for search
 * results and clears dataList, so sidebar offsets are rebuilt from what is shown. The selection
 * lives in addList as space-stripped phone numbers, shared by row checkboxes, select-all, the
 * title-prefix actions and the send action; setMenuShow must follow every change to it so button
 * labels and the menu pager stay in step.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.uibase.NavigBarTool;
import com.lormera.smsfsend.utils.DensityUtil;
import com.lormera.smsfsend.utils.GBSortUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Serves as its own scroll listener, which drives the floating letter overlay. It is also the
 * shared click listener for the title, the add-contact button and the bottom menu buttons, all
 * dispatched by id in onClick.
 */
public class LinkmanActivity extends Activity implements OnScrollListener,
        OnClickListener {

    /**
     * Reset to true at the start of every load. The first letter change that onScroll sees
     * afterwards only clears this flag, so the overlay does not flash when a freshly loaded list
     * first reports its top row.
     */
    private boolean isFirst;

    private static final String TAG = "LinkmanSelectorActivity";

    private LayoutInflater lInflater;

    private LinkmanAdapter linkmanAdapter;
    /**
     * Replaced, never mutated, when a load finishes. searchLinkman scans it to turn name hits back
     * into full rows, and setMenuShow compares the selection count with its size.
     */
    private List<HashMap<String, String>> listData;// 出现在列表上的名片数据

    /**
     * Maps linkman_id to the keyword the name search matched. getView colours those characters of
     * the name, and every search clears it first.
     */
    private HashMap<String, String> keyWordMap;// 搜索用
    /**
     * Maps a space-stripped phone number to the length of the search text. getView colours that
     * many leading digits of the number.
     */
    private HashMap<String, Integer> keyWordLengthMap;// 搜索用

    private Context ctx;

    /**
     * Bottom Button
     **/
    private Button btAdd, btAll;

    private Context context;

    private ListView listView;

    /**
     * Linkman ids of the selected group. doInBackground drops every row whose id is absent here,
     * and onActivityResult refreshes it after members are added.
     */
    private Set<Integer> members = new HashSet<Integer>();
    /**
     * Null while all contacts are shown. Otherwise each shown linkman_id is both key and value,
     * and the map goes to both search calls in searchLinkman.
     */
    private HashMap<String, String> linkmanIdMap;// 分组联系人ID对照表

    /**
     * Numbers that have a contact photo. getView asks for an avatar only when a row's
     * space-stripped phone is in this set.
     */
    private Set<String> allHeadPhone;

    private EditText etSearch;

    private ToggleButton tbTitleExplo;
    private TextView tvTitle;
    private String title;
    private String groupId;
    private LinearLayout llTop;

    private TextView tvLoading;
    private TextView tvNothing;
    private Button bn_add_contact;

    // 菜单VIEW===================
    private List<View> mListViews;
    private ViewPager awesomePager;
    private AwesomePagerAdapter awesomeAdapter;

    /**
     * Holds phone numbers with spaces removed, not linkman ids. Every add checks contains first,
     * so one number is never held twice.
     */
    private ArrayList<String> addList;// 添加列表

    /**
     * Starts as the list held by AppContent. When that list is null, doInBackground builds one in
     * this field from the values of AllLinkmamFromPhoneMap, and later loads reuse it.
     */
    private List<HashMap<String, String>> contactsList = AppContent.contactsList;

    /**
     * Nickname text for the edit dialog, taken from the row's nickname view with the surrounding
     * parentheses removed.
     */
    private String dialogName;

    // =========侧边栏字母===
    private LinearLayout linearLayout = null;

    /**
     * Parallel to letterList, so index i of both lists refers to the same letter; onScroll relies
     * on this to pick which sidebar entry to highlight.
     */
    private ArrayList<TextView> listTextView;
    private ArrayList<String> letterList;

    private HashMap<String, HashMap<String, String>> AllLinkmamMap;

    /**
     * searchLinkman looks up phone hits here by space-stripped number, and its values feed
     * contactsList when a group is shown.
     */
    private HashMap<String, HashMap<String, String>> AllLinkmamFromPhoneMap;

    public static final String GROUP_ID = "_id";
    public static final String GROUP_TITLE = "title";

    /**
     * Gates onScroll's overlay and highlight work. It is true only while the activity is resumed
     * and the sidebar is not being touched, which keeps list jumps from setSelection from
     * overwriting the letter the finger points at.
     */
    private boolean mReady;
    /**
     * First character of the top visible name as seen by the previous onScroll call; the overlay
     * is shown only when this changes.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    /**
     * Order in which pinyin groups are copied back into a list; "0" comes last.
     */
    private static String[] arrWord = {"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "0"};
    /**
     * Request code for LinkmanSelectorActivity; onActivityResult reacts to no other code.
     */
    private static final int ADD_GROUP_MEMBER = 0x01;

    private Handler mHandler = new Handler();
    private TextView mDialogText;
    private WindowManager mWindowManager;
    /**
     * True only while onScroll has made the overlay visible; removeWindow hides the overlay only
     * in that case.
     */
    private boolean mShowing;
    /**
     * A single runnable instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    private PopupWindow popupWindow;
    /**
     * Cached sidebar groups for the rows currently shown. Every place that changes those rows sets
     * it to null so getLetterGroups rebuilds it.
     */
    private ArrayList<HashMap<String, List<HashMap<String, String>>>> dataList;
    /**
     * Only the keys are used: each line of the asset file is a key whose value is null, and
     * guanCheng matches name prefixes against these keys.
     */
    private HashMap<String, String> xingshi_map = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initUi finds the views that initListener attaches to, and showBottomMeun
        // inside initUi assigns btAdd, btAll and awesomePager before setMenuShow can run. getData
        // comes last because onPreExecute uses listView and the status views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linkman);

        ctx = this;
        initData();
        initUi();
        initListener();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a late scroll callback from touching the overlay after the activity is gone.
        mReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes overlay updates from onScroll once the list is in front again.
        mReady = true;
        Log.i(TAG, "addList=" + addList);
        // Re-syncs the button labels and pager visibility with addList, which addLinkman clears
        // when it hands the selection to the send screen.
        setMenuShow();
        new NavigBarTool(this).hightlightTab(R.id.tab_data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No overlay updates while another screen is in front.
        mReady = false;
    }

    private void initData() {
        context = this;
        // 获取有头像的联系人号码列表
        allHeadPhone = AppContent.dao_linkman.getAllNum4Photo(context);
        keyWordMap = new HashMap<String, String>();
        keyWordLengthMap = new HashMap<String, Integer>();
        // Both contact maps are read here on the main thread, before any view exists;
        // doInBackground and searchLinkman read them later.
        AllLinkmamMap = AppContent.dao_linkman.getLinkmanAll(context);
        AllLinkmamFromPhoneMap = AppContent.dao_linkman
                .getLinkmanAllFromPhone(context);
        Log.i(TAG, "getLinkmanAllFromPhone"
                + AppContent.dao_linkman.getLinkmanAllFromPhone(context));
        // Fills xingshi_map, which guanCheng needs; the returned map is not kept.
        getXingShiList();
        isFirst = true;
        // Starts with no selection, so setMenuShow hides the menu pager on the first resume.
        addList = new ArrayList<String>();
    }

    private void initUi() {
        // Hosts mDialogText as a separate window; the view is added in the runnable posted by
        // initListener.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        lInflater = getLayoutInflater();

        tvLoading = (TextView) findViewById(R.id.tv_loading);
        tvNothing = (TextView) findViewById(R.id.tv_nothing);
        bn_add_contact = (Button) findViewById(R.id.bn_add_contact);
        listView = (ListView) findViewById(R.id.lv_linkman);
        etSearch = (EditText) findViewById(R.id.et_search);
        tvTitle = (TextView) findViewById(R.linkman_id.tv_title);
        tbTitleExplo = (ToggleButton) findViewById(R.linkman_id.tb_title_explo);
        llTop = (LinearLayout) findViewById(R.id.top_layout);
        // Must run after setContentView because it looks up the sidebar layout. It also fills
        // letterList, which onScroll and getCharAt index.
        createTextView();
        // Inflated without a parent because it is added straight to the window manager rather than
        // into the layout.
        mDialogText = (TextView) lInflater
                .inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Inflates both menu pages and assigns btAdd, btAll and awesomePager. setMenuShow
        // dereferences all three and would throw if this had not run.
        showBottomMeun();
    }

    private void initListener() {
        listView.setOnScrollListener(this);
        tvTitle.setOnClickListener(this);
        tbTitleExplo.setOnClickListener(this);
        bn_add_contact.setOnClickListener(this);
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the hint when the box is tapped; the back-key listener below puts the
                // count hint back.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    etSearch.setHint("");
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                // The restored hint counts the full listData, not the rows the current search
                // leaves.
                if ((keycode == android.view.KeyEvent.KEYCODE_BACK)
                        && listData != null) {
                    etSearch.setHint("共有" + listData.size() + "个联系人");
                }
                // Returning false lets the back key still reach the activity.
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
                // Each edit reruns searchLinkman on the whole text. A null result, which it gives
                // for empty or all-space text, restores the full listData.
                if (linkmanAdapter != null) {
                    List<HashMap<String, String>> list = searchLinkman(etSearch
                            .getText().toString());
                    if (list != null) {
                        linkmanAdapter._lv_data = list;
                    } else {
                        linkmanAdapter._lv_data = listData;
                    }
                    // The sidebar jump offsets must come from the rows now shown, so the cache is
                    // dropped and getLetterGroups regroups _lv_data on the next touch.
                    dataList = null;
                    linkmanAdapter.notifyDataSetChanged();
                }
            }
        });

        // A posted runnable runs only after the current main-thread work, so onCreate has returned
        // before the overlay is added to the window.
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                // Not focusable and not touchable, so the overlay never takes key input from the
                // search box or touches from the list; the translucent format allows a see-through
                // background.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                if (mWindowManager != null) {
                    mWindowManager.addView(mDialogText, lp);
                }
            }
        });
    }

    /**
     * Each call starts a new load. The result replaces listData and the adapter, so it is called
     * on start, after a group is picked and after members are added.
     */
    private void getData() {
        new AsyncTask<Void, Void, Void>() {
            // The rows are built apart from listData, which a search reads on the UI thread
            // meanwhile, and shown in onPostExecute.
            private List<HashMap<String, String>> rows;

            @Override
            protected void onPreExecute() {
                // Re-arms the suppression of the first overlay, so the reload's first scroll
                // report does not flash a letter.
                isFirst = true;
                // An empty list and adapter are installed at once so the list shows nothing stale
                // while the loading text is up.
                listData = new ArrayList<HashMap<String, String>>();
                linkmanAdapter = new LinkmanAdapter(listData);
                listView.setAdapter(linkmanAdapter);
                tvLoading.setVisibility(View.VISIBLE);
                tvNothing.setVisibility(View.GONE);
                bn_add_contact.setVisibility(View.GONE);
                // The hint reads a count of zero until onPostExecute replaces it.
                etSearch.setHint("共有" + listData.size() + "个联系人");
            }

            @Override
            protected Void doInBackground(Void... params) {
                /**
                 * 此方法获取分组或者全部联系人，如果groupId为全部联系人
                 * 则members数据为空，那么则获取全部联系人即可
                 */
                if (groupId != null) {
                    // Runs off the main thread and overwrites the field that the filter below
                    // reads. Integer.valueOf requires groupId to be numeric; the popup only
                    // supplies "9999", "-1" and the ids returned by the group DAO.
                    members = AppContent.dao_lingroup
                            .getGroupMembers(Integer.valueOf(groupId));
                }
                /**
                 * 此处取出所有联系人数据
                 */
                rows = AppContent.dao_linkman.getLinkmanListAll(context);

                /**
                 * 当groupId非null的情况说明已经选择具体分组，而并非查看全部
                 * 那么此处将要对rows数据做出过滤，不属于members中的数据
                 * 删除掉。剩余的则为用户要查看的某个组数据。
                 */
                if ((groupId != null) && !groupId.equals("9999")) {
                    // For a concrete group, including "-1", the rows come from the phone contacts
                    // list rather than from this database read.
                    rows.clear();
                    // 读取通讯录信息，而非数据库中的
                    if (contactsList == null) {
                        contactsList = new ArrayList<HashMap<String, String>>();
                        Iterator<Entry<String, HashMap<String, String>>> iterator = AllLinkmamFromPhoneMap
                                .entrySet().iterator();
                        while (iterator.hasNext()) {
                            contactsList.add(iterator.next().getValue());
                        }
                    }
                    rows.addAll(contactsList);
                    Iterator<HashMap<String, String>> iter = rows
                            .iterator();
                    while (iter.hasNext()) {
                        Map<String, String> linkmanItem = iter.next();
                        int tempId = Integer.valueOf(linkmanItem
                                .get("linkman_id"));
                        if (!members.contains(tempId)) {
                            Log.d(TAG, "listData does not need " + tempId
                                    + ",remove it...");
                            // Removing through the iterator is the only way to drop entries while
                            // iterating without a ConcurrentModificationException.
                            iter.remove();
                        }
                    }
                    /**
                     * 将联系人列表转换为HashMap再传入搜索。
                     */
                    if (linkmanIdMap == null) {
                        linkmanIdMap = new HashMap<String, String>();
                    } else {
                        linkmanIdMap.clear();
                    }
                    // Records every id that survived the filter, so a search in a group can only
                    // return that group's contacts.
                    for (HashMap<String, String> linkmanMap : rows) {
                        String idKey = linkmanMap.get("linkman_id");
                        linkmanIdMap.put(idKey, idKey);
                    }
                } else {
                    linkmanIdMap = null;// 为全部，则不需要对比判断。
                }
                /**
                 * 下面对rows进行排序，AZ分组
                 */
                HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
                        .pinYinGroupSort("linkman_name", rows);
                rows.clear();
                // Rebuilds rows group by group in arrWord order, so rows for one letter stay
                // together and the scroll overlay and avatar logic can rely on that order.
                for (String key : arrWord) {
                    if (result.containsKey(key)) {
                        rows.addAll(result.get(key));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // listData is replaced only here, on the main thread, after the background work is
                // done.
                listData = rows;
                Log.i(TAG, "listData=" + listData);
                // The old sidebar groups describe the previous rows, so they are dropped.
                dataList = null;
                // A fresh adapter shows the full sorted list, whatever text is still in the search
                // box.
                linkmanAdapter = new LinkmanAdapter(listData);
                listView.setAdapter(linkmanAdapter);
                tvLoading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (listData != null) {
                    etSearch.setHint("共有" + listData.size() + "个联系人");
                }
                /**
                 * 当listData无数据的时候，则提醒用户 创建联系人添加或者点击全部联系人，点击加入进来
                 */
                if (listData.size() == 0) {
                    tvNothing.setVisibility(View.VISIBLE);
                    // All contacts (null or "9999") is no group that members could be added to.
                    bn_add_contact.setVisibility(groupId == null || "9999".equals(groupId)
                            ? View.GONE : View.VISIBLE);
                    // Checked after the general rule so that the ungrouped case overrides the
                    // visibility set just above.
                    if ("-1".equals(groupId)) {
                        tvNothing.setText("无未分组联系人");
                        bn_add_contact.setVisibility(View.GONE);
                    } else {
                        tvNothing.setText("此分组暂无联系人");
                    }

                } else {
                    tvNothing.setVisibility(View.GONE);
                    bn_add_contact.setVisibility(View.GONE);
                }
                // listData's size has changed, and the select-all label is computed from it.
                setMenuShow();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Ids come from both R.id and R.linkman_id; the title text and its toggle open the same
        // group popup.
        switch (v.getId()) {
            case R.id.bn_add_contact:// 进入添加联系人界面
                Intent intent = new Intent(context,
                        LinkmanSelectorActivity.class);
                // The selector is opened in its add-linkman mode, and its result comes back to
                // onActivityResult under ADD_GROUP_MEMBER.
                intent.putExtra("title", title);
                intent.putExtra("tyle", LinkmanSelectorActivity.TYLE_ADD_LINKMAN);
                startActivityForResult(intent, ADD_GROUP_MEMBER);

                break;
            case R.linkman_id.tv_title:
            case R.linkman_id.tb_title_explo:
                selectorGroup();
                break;
            case R.linkman_id.bt_add:
                addLinkman();
                break;

            case R.linkman_id.bt_zong:
                // Each fixed title is a suffix passed to setAutoName; the custom button sends no
                // suffix and asks for one in a dialog.
                setAutoName("总", false);
                break;
            case R.linkman_id.bt_xs:
                setAutoName("先生", false);
                break;
            case R.linkman_id.bt_xj:
                setAutoName("小姐", false);
                break;
            case R.linkman_id.bt_zdy:
                setAutoName(null, true);
                break;
        }

    }

    private void addLinkman() {
        // The extra is a new ArrayList copy because addList is cleared straight after.
        // REORDER_TO_FRONT brings an existing send screen forward instead of stacking a new one
        // when it is already in the task.
        Intent intent = new Intent(context, SmsEditSendActivity.class);
        intent.putStringArrayListExtra("result_data_key",
                new ArrayList<String>(this.addList));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // The selection is handed over once; clearing it here and invalidating the adapter redraws
        // every checkbox as unchecked.
        addList.clear();
        linkmanAdapter.notifyDataSetInvalidated();
    }

    /**
     * 已选择增加的联系人
     */
    private List<String> getAddLinkmanId() {
        // Returns the live list, not a copy, so a caller that changes it changes the selection.
        return addList;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // firstVisibleItem indexes the adapter's current rows, which may be a search result rather
        // than listData; an empty list is skipped because it has no row to read.
        if (mReady && !linkmanAdapter._lv_data.isEmpty()) {
            Character firstLetter = linkmanAdapter._lv_data
                    .get(firstVisibleItem).get("linkman_name")
                    .charAt(0);
            // The overlay appears only on a letter change while it is hidden. The first change
            // after a load only clears isFirst, so nothing is shown then.
            if (!mShowing && (firstLetter != mPrevLetter)) {
                if (isFirst == false) {
                    mShowing = true;
                    mDialogText.setVisibility(View.VISIBLE);
                } else {
                    isFirst = false;
                }
            }
            String first = "" + firstLetter;
            // Char2Alpha turns the raw first character into a letter. A result not in letterList
            // highlights no sidebar entry, because the loop below then turns every entry gray.
            String letter = "" + GBSortUtil.gb2a.Char2Alpha(first.toCharArray()[0]);
            mDialogText.setText(letter);
            /** 边栏的字母高亮显示 */
            for (int i = 0; i < listTextView.size(); i++) {
                if (letter.equals(letterList.get(i))) {
                    listTextView.get(i).setTextColor(
                            getResources().getColor(R.color.orange));
                } else {
                    listTextView.get(i).setTextColor(Color.GRAY);
                }
            }
            // Restarts the 500 ms hide timer on each scroll report, so the overlay stays up while
            // scrolling continues and hides half a second after the last report.
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, 500);
            mPrevLetter = firstLetter;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Hides only what onScroll showed. The sidebar never sets mShowing; it hides the overlay
     * itself on ACTION_UP.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    private final class RemoveWindow implements Runnable {
        @Override
        public void run() {
            removeWindow();
        }
    }

    // linkman adapter
    class LinkmanAdapter extends BaseAdapter {

        public List<HashMap<String, String>> _lv_data = null;

        LinkmanAdapter(List<HashMap<String, String>> lv_data) {
            this._lv_data = lv_data;
        }

        @Override
        public int getCount() {
            // A null row list counts as empty instead of throwing.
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

        private void onItemclickListener(View v) {
            // The row position and the checkbox come from tags that getView refreshes on every
            // bind, so a recycled row always reports the position it currently shows.
            int position = (Integer) v.getTag();
            ImageView ivCheck = (ImageView) v.getTag(R.id.ib_choice);
            // Spaces are stripped so the number matches the form stored in addList and compared in
            // getView.
            String phone = _lv_data.get(position)
                    .get("linkman_phone").replace(" ", "");

            // Toggles membership and repaints just this checkbox, without notifying the adapter;
            // setMenuShow then updates the count and the pager.
            if (addList.contains(phone)) {
                addList.remove(phone);
                ivCheck.setBackgroundResource(R.drawable.check_box0);
            } else {

                addList.add(phone);
                ivCheck.setBackgroundResource(R.drawable.check_box1);
            }
            Log.i(TAG, "已选择联系人ID=" + String.valueOf(addList));
            setMenuShow();

        }

        private void onBJclickListener(View v) {
            // The nickname view was stored under a keyed tag when the row was created; the
            // position tag is read at click time.
            TextView tv_nickname = (TextView) v.getTag(R.id.tv_nickname);
            HashMap<String, String> item = _lv_data.get((Integer) v.getTag());

            dialogName = tv_nickname.getText().toString();
            // The list shows a nickname as "(name)", so the brackets are removed before it is
            // offered for editing.
            dialogName = dialogName.replace("(", "");
            dialogName = dialogName.replace(")", "");
            showDialog(item, this);

        }

        /**
         * Shared across calls and only meaningful inside a single getView call, which reassigns it
         * at its start.
         */
        private ViewHolder vh;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HashMap<String, String> item = _lv_data.get(position);
            // A new row inflates its layout once and caches its views in a ViewHolder; tv_bj keeps
            // a keyed tag to its own row's nickname view for the edit click.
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
                vh.tv_bj.setTag(R.id.tv_nickname, vh.tv_nickname);

                vh.tv_avatar = (TextView) convertView.findViewById(R.id.avatar);
                vh.rl_bg = (RelativeLayout) convertView
                        .findViewById(R.linkman_item2_id.rl_bg);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String name = null;
            String phone = null;
            String linkmanId = null;
            name = item.get("linkman_name");
            phone = item.get("linkman_phone");
            linkmanId = item.get("linkman_id");

            // 去除多余空格
            if (phone != null) {
                phone = phone.replace(" ", "");
            }

            vh.tv_name.setText(name);
            vh.tv_num.setText(phone);

            Drawable head = null;
            // 当联系人为同时多个号码的时候，确保只绘制其第一个号码的头象。
            // 前一个接着的ID与后一个接着的相等，则说明是同一联系人，不同号码。
            if ((position > 0)
                    && _lv_data.get(position - 1)
                    .get("linkman_id").equals(linkmanId)) {
                // Background and text are both cleared because a recycled view may still carry
                // another contact's avatar.
                vh.tv_avatar.setBackgroundDrawable(null);
                vh.tv_avatar.setText("");
            } else {

                // The photo lookup runs only for numbers known to have one, at a requested size of
                // 75 by 75.
                if ((allHeadPhone != null) && !allHeadPhone.isEmpty()
                        && allHeadPhone.contains(phone)) {
                    head = AppContent.selfNicknameService.getContactAvatar(
                            phone, 75, 75);
                }
            }

            if (head != null) {
                vh.tv_avatar.setBackgroundDrawable(head);
                vh.tv_avatar.setText("");
            } else if ((position == 0) || !_lv_data.get(position - 1)
                    .get("linkman_id").equals(linkmanId)) {
                vh.tv_avatar.setBackgroundResource(R.drawable.text_bg);
                vh.tv_avatar.setText(AppContent.selfNicknameService
                        .getDefultContactChar(name));
            }

            // Spaces are removed and a non-empty nickname is shown in brackets. Null or empty
            // clears the field, which a recycled row may still fill.
            String nickName = item.get("linkman_nickname");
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

            // The checkbox reflects membership of the stripped number in addList, the same test
            // that row clicks and select-all use.
            if (addList.contains(phone)) {
                vh.ib_check.setBackgroundResource(R.drawable.check_box1);
            } else {
                vh.ib_check.setBackgroundResource(R.drawable.check_box0);
            }
            /** 实现关键字变颜色 */
            if (keyWordMap.containsKey(linkmanId)) {
                String keyWord = keyWordMap.get(linkmanId);
                SpannableStringBuilder style = new SpannableStringBuilder(name);
                int size = keyWord.length();
                int index = 0;
                for (int i = 0; i < size; i++) {
                    index = name.indexOf(keyWord.charAt(i));
                    style.setSpan(new ForegroundColorSpan(Color
                                    .parseColor("#52A2DF")), index, index + 1,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                vh.tv_name.setText(style);
            }
            /** code for highlight {@code keyWord} of linkman phone. */
            if (keyWordLengthMap.containsKey(phone)) {
                int strIndex = keyWordLengthMap.get(phone);
                SpannableStringBuilder style = new SpannableStringBuilder(phone);
                style.setSpan(new ForegroundColorSpan(Color
                                .parseColor("#52A2DF")), 0, strIndex,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                vh.tv_num.setText(style);
            }

            // Tags are reset on every bind because a recycled view changes position; the click
            // handlers read them only when clicked.
            vh.rl_bg.setTag(position);
            vh.rl_bg.setTag(R.id.ib_choice, vh.ib_check);
            vh.tv_bj.setTag(position);

            // The handlers use the view tag rather than the bound position, so they stay correct
            // after the view is reused.
            vh.rl_bg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemclickListener(v);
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

        class ViewHolder {

            ImageView ib_check;

            TextView tv_name, tv_num, tv_bj, tv_nickname;
            TextView tv_avatar;
            RelativeLayout rl_bg;

        }
    }

    // ==============================char set===================
    public void createTextView() {
        letterList = new ArrayList<String>();
        letterList.clear();
        // Letters fill indexes 0 to 25 and "0" goes at 26, giving the 27 entries that the touch
        // handler's slot count assumes.
        for (int i = 0; i < 26; i++) {
            char a = (char) ('A' + i);
            letterList.add(i, a + "");
        }
        letterList.add(26, "0");

        linearLayout = (LinearLayout) findViewById(R.id.ll_he_name);
        linearLayout.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        linearLayout.bringToFront();

        OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Applied on every event, but ACTION_UP clears it again.
                linearLayout.setBackgroundResource(R.drawable.select);

                // 27 slots: the 26 letters A to Z plus the trailing "0" bucket, matching the size
                // of letterList.
                int all = 27;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The index is clamped to 1..27 so that letterList.get(slot - 1) stays in range. For
                        // example, a 540 px bar gives 540 / 27 = 20 px per slot, and a touch at
                        // y = 45 gives 45 * 27 / 540 + 1 = 3, which selects "C".
                        int slot = (int) (event.getY() * all / linearLayout.getHeight()) + 1;

                        if (slot >= all) {
                            slot = all;
                        } else if (slot <= 1) {
                            slot = 1;
                        }

                        mDialogText.setVisibility(View.VISIBLE);
                        mDialogText.setText(letterList.get(slot - 1));

                        mHandler.removeCallbacks(mRemoveWindow);
                        mHandler.postDelayed(mRemoveWindow, 3000);

                        // getCharAt gives the flat row offset of that letter's first row, or -1
                        // when the shown rows have no such letter, in which case the list does not
                        // move.
                        int position = getCharAt(letterList.get(slot - 1));

                        if (position != -1) {
                            listView.setSelection(position);
                        }
                        // The setSelection jump causes scroll reports; with mReady false, onScroll
                        // leaves the overlay and the highlight on the letter under the finger.
                        mReady = false;
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {

                        // On move the slot is found as on ACTION_DOWN.
                        int slot = (int) (event.getY() * all / linearLayout.getHeight()) + 1;

                        if (slot >= all) {
                            slot = all;
                        } else if (slot <= 1) {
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
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                        // Ends the gesture: clears the pressed background, hides the overlay
                        // outright and lets onScroll work again.
                        linearLayout.setBackgroundResource(0);
                        mDialogText.setVisibility(View.GONE);
                        mReady = true;

                        break;
                }

                // Consuming every event keeps the MOVE and UP events of the same gesture coming to
                // this listener.
                return true;
            }
        };

        linearLayout.setOnTouchListener(listener);

        listTextView = new ArrayList<TextView>();

        for (int i = 0; i < letterList.size(); i++) {
            String letter = letterList.get(i);

            TextView textview = new TextView(this);
            textview.setTextColor(Color.GRAY);
            textview.setTextSize(11);
            textview.setText(letter);
            textview.setGravity(Gravity.CENTER);
            listTextView.add(textview);

            // Zero height with weight 1 gives all 27 letters equal height, which the touch
            // formula's division by the bar height depends on.
            LinearLayout.LayoutParams param = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, 0, 1);

            linearLayout.addView(textview, param);

            // Tags start at 1, the same base as the touch slot index.
            textview.setTag(1 + i);
        }
    }

    /**
     * Returns the flat list offset of the first entry in the group for str. It adds up the sizes
     * of all groups that come before str in letterList order, and returns -1 when str has no group. For
     * example, with A holding 3 entries and B holding 2, "C" returns 5.
     */
    public int getCharAt(String str) {
        // Each map in the group list holds a single letter key, so the inner scan finds at most
        // one letter per map, and the running count stops at the first match.
        int count = 0;
        ArrayList<HashMap<String, List<HashMap<String, String>>>> list = getLetterGroups();
        if (list != null) {
            for (int i = 0, j = list.size(); i < j; i++) {
                HashMap<String, List<HashMap<String, String>>> dataHM = list.get(i);
                for (int m = 0, n = letterList.size(); m < n; m++) {
                    if (dataHM.containsKey(letterList.get(m))) {
                        List<HashMap<String, String>> data = dataHM
                                .get(letterList.get(m));
                        if (data != null) {
                            if (letterList.get(m).trim().equals(str)) {
                                return count;
                            } else {
                                count += data.size();
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Built once per load or search and then cached in dataList. The grouping comes from the rows
     * the list shows and keeps only keys present in letterList, in letterList order, one single-key map per letter.
     */
    private ArrayList<HashMap<String, List<HashMap<String, String>>>> getLetterGroups() {

        // Regrouping the adapter's current rows rather than listData keeps the jump offsets right
        // while a search is active.
        if (dataList == null) {
            HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
                    .pinYinGroupSort("linkman_name", linkmanAdapter._lv_data);
            dataList = new ArrayList<HashMap<String, List<HashMap<String, String>>>>();

            for (int i = 0, j = letterList.size(); i < j; i++) {
                if (result.containsKey(letterList.get(i))) {
                    HashMap<String, List<HashMap<String, String>>> letterGroup = new HashMap<String, List<HashMap<String, String>>>();
                    letterGroup.put(letterList.get(i), result.get(letterList.get(i)));
                    dataList.add(letterGroup);
                }
            }
        }

        return dataList;
    }

    // ==================AutoName==================

    private void setMenuShow() {
        // Counts the selection and writes it into the add button label.
        int num = 0;
        if (getAddLinkmanId() != null) {
            num = getAddLinkmanId().size();
        }
        btAdd.setText("加入（" + num + "）");

        if (listData != null) {
            // The label doubles as state, since the select-all handler reads it. With 3 of 10 rows
            // selected it offers select-all; with 10 of 10 it offers cancel-all.
            if (num < listData.size()) {
                btAll.setText("选择全部");
            } else {
                btAll.setText("取消全部");
            }
        }

        // The menu pager is visible only while something is selected.
        if ((num > 0) && (awesomePager.getVisibility() == View.GONE)) {
            awesomePager.setVisibility(View.VISIBLE);
        } else if ((num == 0) && (awesomePager.getVisibility() == View.VISIBLE)) {
            awesomePager.setVisibility(View.GONE);
        }
    }

    private void showBottomMeun() {

        // Each part is built once. The page order matters: page 0 is the add page and page 1 the
        // title page, as the go buttons switch between them by index.
        if (mListViews == null) {
            mListViews = new ArrayList<View>();
            mListViews.add(getAddView());
            mListViews.add(getZdgcView());
        }
        if (awesomeAdapter == null) {
            awesomeAdapter = new AwesomePagerAdapter(this, mListViews);
        }

        if (awesomePager == null) {
            awesomePager = (ViewPager) findViewById(R.linkman_id.awesomepager);
            awesomePager.setAdapter(awesomeAdapter);
        }
    }

    private View getAddView() {
        // Besides returning the page, this assigns the btAdd and btAll fields, which setMenuShow
        // needs.
        final View v = lInflater.inflate(R.layout.linkman_bottom_add, null);
        Button btGo = (Button) v.findViewById(R.linkman_id.bt_go);
        btAdd = (Button) v.findViewById(R.linkman_id.bt_add);
        btAll = (Button) v.findViewById(R.linkman_id.bt_all);

        // 加入的按钮的操作设置
        btAdd.setOnClickListener(this);

        // 全部选择的设置
        btAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on the rows now shown, so during a search select-all and cancel-all
                // touch just the matches, each compared by its space-stripped number.
                int size = linkmanAdapter._lv_data.size();
                String phone = null;

                // The branch is chosen from the button's current label, which setMenuShow keeps in
                // sync with the selection size.
                if (btAll.getText().equals("选择全部")) {
                    for (int i = 0; i < size; i++) {

                        phone = linkmanAdapter._lv_data.get(i)
                                .get("linkman_phone").replace(" ", "");

                        if (!addList.contains(phone)) {

                            addList.add(phone);
                        }
                    }
                } else {
                    for (int i = 0; i < size; i++) {

                        phone = linkmanAdapter._lv_data.get(i)
                                .get("linkman_phone").replace(" ", "");

                        if (addList.contains(phone)) {

                            addList.remove(phone);

                        }
                    }

                }
                // Redraws every checkbox; setMenuShow then refreshes the labels and pager.
                linkmanAdapter.notifyDataSetChanged();
                setMenuShow();
            }
        });

        btGo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the tap with the MobclickAgent event and the app's own user log, then
                // moves to the title page.
                MobclickAgent.onEvent(ctx, "more_click",
                        "linkman_click_panel");
                AppContent.postBackLogService
                        .noticeAopUserLog("linkman_click_panel");
                awesomePager.setCurrentItem(1);
            }
        });
        return v;
    }

    /**
     * Builds the second menu page; its four title buttons go through onClick, and its go button
     * returns to page 0.
     */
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
                awesomePager.setCurrentItem(0);
            }
        });
        return v;
    }

    /**
     * Serves a fixed list of two views. instantiateItem returns the view itself as the page key,
     * which isViewFromObject matches by identity.
     */
    private class AwesomePagerAdapter extends PagerAdapter {

        private List<View> mListViews;

        public void startUpdate(View container) {
        }

        public AwesomePagerAdapter(Context context, List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(View collection, int position, Object o) {
            ((ViewPager) collection).removeView(mListViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    private void setAutoName(String name, boolean custom) {
        // The count is fixed when the button is pressed and is only shown in the confirm text;
        // guanCheng reads addList again when it runs.
        final int linkmanCount = addList.size();
        if (linkmanCount > 0) {
            if (custom) {
                // A custom title is typed in first and then goes through the same confirmation as
                // the fixed titles.
                final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
                dialog.setSfsTitle("自定义称呼")
                        .setButton1ClickListener(new SfsDailog.InputViewOnClickListener() {

                            @Override
                            public void registerClickListener(Button btn1,
                                                              final EditText edit) {
                                btn1.setText("确定");
                                btn1.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Spaces are removed, and input that is then empty is
                                        // ignored; the dialog closes either way.
                                        String name = edit.getText().toString().replace(" ", "");
                                        if (!name.equals("")) {
                                            autoNameDialog(name, linkmanCount);
                                        }
                                        dialog.cancel();
                                    }
                                });
                            }
                        }).setButton2ClickListener("取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                }).show();
            } else {
                autoNameDialog(name, linkmanCount);
            }
        } else {
            // With nothing selected there is nothing to title, so only a message is shown.
            final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
            dialog.setSfsTitle("自动冠称失败")
                    .setSfsMessage("必须勾选联系人，才能完成自动冠称！")
                    .setButton1ClickListener("知道了", new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Asks for confirmation, quoting how many contacts are selected; only "是" runs guanCheng.
     */
    private void autoNameDialog(final String name, int linkmanCount) {
        final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_MESSAGE);
        dialog.setSfsTitle("是否执行自动冠称？")
                .setSfsMessage("你勾选了" + linkmanCount + "个联系人，是否确定自动冠称？")
                .setButton1ClickListener("是", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        guanCheng(name);
                        dialog.cancel();
                    }
                }).setButton2ClickListener("否", new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * 冠称操作实现
     *
     * @param name 称呼
     */
    private void guanCheng(String name) {
        // Changes only selected rows among those shown, matched by stripped number. Each name is
        // tried from its longest prefix down to its first character, and the first prefix found in
        // xingshi_map plus the title becomes the nickname; for example, "欧阳明" with "先生" gives
        // "欧阳先生" if "欧阳" is a key.
        StringBuilder sb = new StringBuilder();
        String phone;
        for (HashMap<String, String> item : linkmanAdapter._lv_data) {
            phone = item.get("linkman_phone").replace(" ", "");
            if (addList.contains(phone)) {
                sb.append(item.get("linkman_name"));
                // 从最长的前缀开始匹配姓氏，取最长的匹配
                for (int i = sb.length(), j = 0; i > j; i--) {
                    String xing = sb.substring(0, i);
                    // A name with no matching prefix keeps its nickname; with an empty map, as
                    // after a failed asset read, nothing changes.
                    if (xingshi_map.containsKey(xing)) {
                        // The row map is changed in place, so the list shows the new nickname
                        // without a reload once the adapter is notified.
                        item.put("linkman_nickname", xing + name);
                        updateLinkManNickName(item);
                        break;
                    }
                }
                // Empties the builder so the next row's name starts from nothing.
                sb.delete(0, sb.length());
            }
        }
        linkmanAdapter.notifyDataSetChanged();
    }

    private HashMap<String, String> getXingShiList() {
        if (xingshi_map == null) {
            // The map is created before the read, so an IOException leaves whatever lines were
            // read before the failure, or an empty map.
            xingshi_map = new HashMap<String, String>();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(getAssets().open("xingshi.txt")));
                String s;
                while ((s = br.readLine()) != null) {
                    xingshi_map.put(s, null);
                }
                br.close();
                Log.i(TAG, xingshi_map + "");
            } catch (IOException e) {
                Log.e(TAG, e + "");
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, e + "");
                    }
                }
            }
        }
        return xingshi_map;
    }

    /**
     * 更新联系人昵称
     */
    private void updateLinkManNickName(HashMap<String, String> lm_data) {
        // Sends only id, nickname, is_use and attribution to insertLinkman rather than the full
        // row.
        HashMap<String, String> new_linkman = new HashMap<String, String>();
        new_linkman.put("linkman_id", lm_data.get("linkman_id"));
        new_linkman.put("linkman_nickname", lm_data.get("linkman_nickname"));
        new_linkman.put("linkman_is_use", "true");
        new_linkman.put("linkman_attribution", lm_data.get("linkman_attribution"));

        HashMap<String, String> out_error_holder = new HashMap<String, String>();
        AppContent.dao_linkman.insertLinkman(new_linkman, out_error_holder);
        // insertLinkman reports failure through the holder map; any entry in it shows the error
        // toast.
        if (!out_error_holder.isEmpty()) {
            Toast.makeText(getApplicationContext(), "编辑称呼失败!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 编辑昵称 对话框
     */
    private void showDialog(final HashMap<String, String> lm_data,
            final LinkmanAdapter adapter) {
        // The field starts with the current nickname and the cursor at its end. On confirm the
        // text is written into the row map that the list shows, saved through
        // updateLinkManNickName, and the adapter is refreshed.
        final SfsDailog dialog = new SfsDailog(context, R.style.MyDialog, SfsDailog.DAILOG_TYPE_INPUT);
        dialog.setSfsTitle("编辑昵称")
                .setButton1ClickListener(new SfsDailog.InputViewOnClickListener() {

                    @Override
                    public void registerClickListener(Button btn1, final EditText edit) {
                        btn1.setText("确定");
                        edit.setText(dialogName);
                        edit.setSelection(dialogName.length());
                        btn1.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogName = edit.getText().toString();
                                edit.setText(dialogName);
                                Log.i(TAG,
                                        "nickname=" + edit.getText().toString());
                                lm_data.put("linkman_nickname", edit
                                        .getText().toString());
                                updateLinkManNickName(lm_data);
                                adapter.notifyDataSetChanged();
                                dialog.cancel();
                            }
                        });
                    }

                }).setButton2ClickListener("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }).show();
    }

    private void selectorGroup() {
        // The toggle stays unchecked while the popup is open; the dismiss listener checks it
        // again.
        tbTitleExplo.setChecked(false);
        showPopup(tvTitle);
    }

    private void showPopup(View view) {
        // The popup window is built once, but its list is rebuilt on every call, so groups created
        // meanwhile appear.
        if (popupWindow == null) {
            View popupView = lInflater
                    .inflate(R.layout.linkman_popup, null);
            popupWindow = new PopupWindow(popupView,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow
                    .setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            tbTitleExplo.setChecked(true);
                        }
                    });
        }

        View v = popupWindow.getContentView();
        RelativeLayout rlBottom = (RelativeLayout) v
                .findViewById(R.linkman_id.rl_bottom);
        // The listener is set again on each show; the popup is dismissed before the group settings
        // screen opens.
        rlBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                startActivity(new Intent(context,
                        LinkmanSetGroupActivity.class));
            }
        });
        ListView listView = (ListView) v
                .findViewById(R.linkman_id.lv_selector_group);
        final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        // The list order is "9999" for all contacts, then the stored groups, then "-1" for
        // ungrouped; getData and onPostExecute treat the two special ids differently.
        HashMap<String, String> hashMap_all = new HashMap<String, String>();
        hashMap_all.put(GROUP_ID, "9999");
        hashMap_all.put(GROUP_TITLE, "全部联系人");
        list.add(hashMap_all);
        List<HashMap<String, String>> groupList = AppContent.dao_lingroup
                .getAllGroupsOnlyName();
        list.addAll(groupList);

        HashMap<String, String> hashMap_nogroup = new HashMap<String, String>();
        hashMap_nogroup.put(GROUP_ID, "-1");
        hashMap_nogroup.put(GROUP_TITLE, "未分组");
        list.add(hashMap_nogroup);

        PopupAdapter adapter = new PopupAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Choosing a group sets groupId and title and reloads; doInBackground then fetches
                // that group's members.
                popupWindow.dismiss();
                groupId = list.get(position).get(GROUP_ID);
                title = list.get(position).get(GROUP_TITLE);
                tvTitle.setText(title);
                getData();
            }
        });

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Offsets the popup by half of what is left of the screen width after
        // DensityUtil.dip2px(context, 200); if that gives 600 px on a 1080 px screen, the offset
        // is (1080 - 600) / 2 = 240 px.
        int popupWidth = (screenWidth - DensityUtil.dip2px(context, 200)) / 2;
        Log.i(TAG, "popupWidth=" + popupWidth);
        popupWindow.showAsDropDown(llTop, popupWidth, 0);
    }

    /**
     * Lists only group titles. A recycled view without a tag is inflated again instead of reused.
     */
    class PopupAdapter extends BaseAdapter {

        private Context context;

        private List<HashMap<String, String>> listData;

        PopupAdapter(Context context, List<HashMap<String, String>> list) {
            this.context = context;
            this.listData = list;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> item = listData.get(position);
            if (convertView == null || convertView.getTag() == null) {
                convertView = lInflater.inflate(R.layout.linkman_popup_item, null);

                vh = new ViewHolder();
                vh.tvTilte = (TextView) convertView.findViewById(R.linkman_id.tv_group_title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // A row without a title keeps whatever text its recycled view held.
            if (item.containsKey(GROUP_TITLE)) {
                vh.tvTilte.setText(item.get(GROUP_TITLE));
            }

            return convertView;
        }

        private ViewHolder vh;

        class ViewHolder {
            TextView tvTilte;
        }

    }

    // 过滤名片列表内容
    private List<HashMap<String, String>> searchLinkman(String text) {
        // Cleared first, so highlights from the previous query disappear even when the new text is
        // blank.
        keyWordMap.clear();
        keyWordLengthMap.clear();
        if (!text.replace(" ", "").equals("")) {
            List<HashMap<String, String>> list1 = AppContent.dao_linkman_search
                    .filterLinkman(text, linkmanIdMap);// 姓名
            List<HashMap<String, String>> list2 = AppContent.dao_linkman
                    .searchLinkmanReturnPhone(context, text, linkmanIdMap);// 手机号码
            // 用于过滤之后转存的数据。
            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> linkmanItem = new HashMap<String, String>();
            String keyWord, linkmanId, phone;
            Log.i(TAG, "开始搜索……内容:" + text + "返回:" + list1);
            for (HashMap<String, String> item : list1) {
                linkmanItem = new HashMap<String, String>();
                linkmanId = item.get("field_linkman_id");
                // linkmanMap 保存 linkmanId=_linkmanId 的 LinkmanItem
                // 取出了完整联系人记录。
                for (HashMap<String, String> linkmanMap : listData) {
                    if (linkmanMap.get("linkman_id").equals(linkmanId)) {
                        linkmanItem = linkmanMap;
                        keyWord = item.get("mappingKeyWord");
                        keyWordMap.put(linkmanId, keyWord);
                        list.add(linkmanItem);
                    }
                }
            }

            // 第二部分

            Log.i(TAG, "开始搜索……list2:" + list2);

            for (HashMap<String, String> item : list2) {
                linkmanItem = new HashMap<String, String>();
                phone = item.get("linkman_phone").replace(" ", "");
                // The row comes from the phone map rather than listData; searchLinkmanReturnPhone
                // has already received linkmanIdMap.
                linkmanItem = AllLinkmamFromPhoneMap.get(phone);
                // The highlight length is the whole search text's length, applied from the start
                // of the number.
                keyWordLengthMap.put(phone, text.length());
                list.add(linkmanItem);
            }

            // Same regrouping as in getData, so results keep the letter order that the sidebar
            // offsets and avatar checks expect.
            HashMap<String, List<HashMap<String, String>>> result = GBSortUtil
                    .pinYinGroupSort("linkman_name", list);
            list.clear();
            for (String key : arrWord) {
                if (result.containsKey(key)) {
                    list.addAll(result.get(key));
                }
            }
            return list;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Acts only on ADD_GROUP_MEMBER with the success code and non-null data. The add button
        // that starts this flow is shown only for a concrete group, so groupId is a numeric group
        // id here.
        ArrayList<String> ids = new ArrayList<String>();
        int rowcount = 0;
        if (data != null) {
            switch (requestCode) {
                case ADD_GROUP_MEMBER:
                    if (resultCode == LinkmanSelectorActivity.ADD_LINKMAN_SUCCESS) {
                        ids = data.getStringArrayListExtra("addlist");
                        // Adds the returned ids to the current group; the returned row count is
                        // only logged.
                        rowcount = AppContent.dao_lingroup
                                .addGroupMembers(Integer.valueOf(groupId), ids);
                        Log.d(TAG, "addGroupMembers: ids=" + ids + ",reslutnum="
                                + rowcount);
                        tvTitle.setText(title);
                        // Refreshes the member set and reloads, so the new members appear in the
                        // list.
                        members = AppContent.dao_lingroup.getGroupMembers(Integer
                                .valueOf(groupId));
                        getData();
                    }
                    break;
            }
        }
    }
}
