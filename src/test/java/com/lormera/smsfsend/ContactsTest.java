package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormera.smsfsend.db.entity.LinkmanGroupManager;
import com.lormera.smsfsend.ui.IndexActivity;
import com.lormera.smsfsend.ui.LinkmanActivity;
import com.lormera.smsfsend.ui.LinkmanSelectorActivity;
import com.lormera.smsfsend.ui.LinkmanSetGroupActivity;
import com.lormera.smsfsend.ui.SmsEditSendActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import phone.Phone;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static final List<String> ALL = Arrays.asList("安琪", "陈明", "黄磊", "李娜", "刘洋", "孙丽", "Tom", "王芳",
			"王芳", "王五", "张三", "张伟", "赵六");

	private Context ctx;
	private final HashMap<String, Long> ids = new HashMap<String, Long>();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Device.install();
		String[][] book = { { "张三", "13800138000" }, { "张伟", "13900000002" }, { "赵六", "13900000003" },
				{ "李娜", "13900000004" }, { "刘洋", "13900000005" }, { "王芳", "13900000006", "13900000007" },
				{ "王五", "13900000008" }, { "陈明", "13900000009" }, { "黄磊", "13900000010" },
				{ "孙丽", "13900000011" }, { "安琪", "13900000012" }, { "Tom", "13900000013" } };
		for (String[] c : book) {
			ids.put(c[0], Phone.addContact(c[0], Arrays.copyOfRange(c, 1, c.length)));
		}
		// From the start (past the first-run tutorial): the loading screen builds the search index,
		// then the home menu opens.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("init", true).commit();
		assertTrue(Device.launch() instanceof IndexActivity);
	}

	// Job 1: the tab lists every number A to Z; ticked rows reach the editor.
	@Test
	public void tabListsEveryNumberAToZAndTickedOnesGoToTheEditor() {
		Activity tab = tab();
		assertEquals(ALL, names(tab));
		assertEquals(1, ((ImageButton) tab.findViewById(R.id.tab_data)).getDrawable().getLevel());
		assertEquals("琪", text(row(tab, 0), R.id.avatar));
		assertEquals("芳", text(row(tab, 7), R.id.avatar));
		assertEquals("", text(row(tab, 8), R.id.avatar));
		View pager = tab.findViewById(R.linkman_id.awesomepager);
		assertEquals(View.GONE, pager.getVisibility());

		tick(tab, 0);
		assertEquals(View.VISIBLE, pager.getVisibility());
		pager.findViewById(R.linkman_id.bt_all).performClick();
		assertEquals("加入（13）", text(pager, R.linkman_id.bt_add));
		assertEquals("取消全部", text(pager, R.linkman_id.bt_all));
		pager.findViewById(R.linkman_id.bt_all).performClick();
		assertEquals(View.GONE, pager.getVisibility());

		tick(tab, 0);
		tick(tab, 7);
		tick(tab, 8);
		assertEquals("加入（3）", text(pager, R.linkman_id.bt_add));
		pager.findViewById(R.linkman_id.bt_add).performClick();
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		ListView rows = (ListView) editor.findViewById(R.id.lv_edit_linkman_list);
		List<String> phones = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			phones.add(text(rows.getAdapter().getView(i, null, rows), R.id.tv_linkman_phone_num));
		}
		Collections.sort(phones);
		assertEquals(Arrays.asList("13900000006", "13900000007", "13900000012"), phones);
	}

	// Job 2: search by pinyin initials, T9 digits and number prefix, the match highlighted.
	@Test
	public void searchFindsByInitialsDigitsAndNumberPrefix() {
		Activity tab = tab();
		EditText search = (EditText) tab.findViewById(R.id.et_search);
		search.setText("zs");
		assertEquals(Arrays.asList("张三"), names(tab));
		assertEquals("张三", highlighted(row(tab, 0), R.id.tv_name));
		search.setText("娜");
		assertEquals(Arrays.asList("李娜"), names(tab));
		search.setText("zhang");
		assertEquals(Arrays.asList("张三", "张伟"), names(tab));
		search.setText("97");
		assertEquals(Arrays.asList("张三"), names(tab));
		search.setText("9264");
		assertEquals(Arrays.asList("刘洋", "王芳", "王芳", "王五"), names(tab));
		search.setText("1380");
		assertEquals(Arrays.asList("张三"), names(tab));
		assertEquals("1380", highlighted(row(tab, 0), R.id.tv_num));
		search.setText("");
		assertEquals(ALL, names(tab));
	}

	// Initials take each syllable's own letter, also where its digits occur earlier (王敏: 9264 646).
	@Test
	public void initialsFindANameWhoseDigitGroupOccursEarlier() {
		Phone.addContact("王敏", "13900000018");
		Device.launch();
		Activity tab = tab();
		((EditText) tab.findViewById(R.id.et_search)).setText("wm");
		assertEquals(Arrays.asList("王敏"), names(tab));
	}

	// The nickname service gives a contact's number and name by the contact's id.
	@Test
	public void contactByIdGivesItsNumberAndName() {
		assertEquals(Arrays.asList("13800138000", "张三"),
				Arrays.asList(AppContent.selfNicknameService.getContact(ctx, ids.get("张三"))));
	}

	// Job 3: a nickname and an auto title are kept in link_man and shown after a restart.
	@Test
	public void nicknameAndAutoTitleAreKept() {
		Activity tab = tab();
		row(tab, 7).findViewById(R.id.tv_bj).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("芳姐");
		dialog.findViewById(R.id.dialog_button1).performClick();
		assertEquals("(芳姐)", text(row(tab, 7), R.id.tv_nickname));
		assertEquals("(芳姐)", text(row(tab, 8), R.id.tv_nickname));

		tick(tab, 3);
		tick(tab, 5);
		View pager = tab.findViewById(R.linkman_id.awesomepager);
		pager.findViewById(R.linkman_id.bt_go).performClick();
		pager.findViewById(R.linkman_id.bt_xj).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		assertEquals("(李小姐)", text(row(tab, 3), R.id.tv_nickname));

		// A restart: the app's caches go with the process, so the new tab reads the stores again.
		tab.finish();
		Device.settle();
		Device.newProcess();
		RuntimeEnvironment.getApplication().onCreate();
		tab = tab();
		assertEquals("(芳姐)", text(row(tab, 7), R.id.tv_nickname));
		assertEquals("(李小姐)", text(row(tab, 3), R.id.tv_nickname));
		assertEquals("(孙小姐)", text(row(tab, 5), R.id.tv_nickname));
		assertEquals("李小姐", AppContent.dao_linkman.getLinkman_nicheng("" + ids.get("李娜")));
		tick(tab, 3);
		tab.findViewById(R.linkman_id.awesomepager).findViewById(R.linkman_id.bt_add).performClick();
		ListView rows = (ListView) Device.settle().findViewById(R.id.lv_edit_linkman_list);
		assertEquals("(李小姐)", text(rows.getAdapter().getView(0, null, rows), R.id.tv_linkman_nc));
	}

	// Job 4: the title's popup filters the list by group, 未分组, or adds members to an empty group.
	@Test
	public void titlePopupFiltersByGroup() {
		long friends = group("同学", "张三", "李娜");
		long family = group("家人");
		Activity tab = tab();
		choose(tab, "同学");
		assertEquals("同学", text(tab, R.linkman_id.tv_title));
		assertEquals(Arrays.asList("李娜", "张三"), names(tab));
		choose(tab, "未分组");
		assertEquals(11, names(tab).size());
		assertTrue(!names(tab).contains("张三"));
		choose(tab, "家人");
		assertEquals(0, names(tab).size());
		assertEquals("此分组暂无联系人", text(tab, R.id.tv_nothing));

		tab.findViewById(R.id.bn_add_contact).performClick();
		Activity picker = Device.settle();
		assertEquals("向“家人”分组添加成员", text(picker, R.id.tv_title));
		tickSelector(picker, "王五");
		picker.findViewById(R.id.bt_add).performClick();
		assertTrue(Device.settle() == tab);
		assertEquals(Arrays.asList("王五"), names(tab));
		assertEquals(Arrays.asList(ids.get("王五")), members(family));
		choose(tab, "全部联系人");
		assertEquals(ALL, names(tab));
		assertEquals(2, members(friends).size());
	}

	// Job 5: a group is made with two members, renamed, filtered on, loses a member and is deleted.
	@Test
	public void groupsAreManagedInTheContactsStore() {
		Activity tab = tab();
		showPopup(tab).getContentView().findViewById(R.linkman_id.rl_bottom).performClick();
		Activity groups = Device.settle();
		assertTrue(groups instanceof LinkmanSetGroupActivity);

		groups.findViewById(R.setgroup_id.bt_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("同学");
		dialog.findViewById(R.id.dialog_button1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity picker = Device.settle();
		assertEquals("向“同学”分组添加成员", text(picker, R.id.tv_title));
		tickSelector(picker, "张三");
		tickSelector(picker, "王芳");
		assertEquals("添加（2）", text(picker, R.id.bt_add));
		picker.findViewById(R.id.bt_add).performClick();
		assertTrue(Device.settle() == groups);
		long id = groupId("同学");
		assertEquals(2, members(id).size());
		assertEquals("2位联系人", text(groupRow(groups, "同学"), R.setgroup_id.tv_num));

		groupRow(groups, "同学").findViewById(R.setgroup_id.rl_bg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.setgroup_id.dialog_update).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("老同学");
		dialog.findViewById(R.id.dialog_button1).performClick();
		Device.settle();
		assertEquals(id, groupId("老同学"));

		groups.findViewById(R.setgroup_id.bt_back).performClick();
		assertTrue(Device.settle() == tab);
		choose(tab, "老同学");
		assertEquals(Arrays.asList("王芳", "王芳", "张三"), names(tab));

		showPopup(tab).getContentView().findViewById(R.linkman_id.rl_bottom).performClick();
		groups = Device.settle();
		groupRow(groups, "老同学").findViewById(R.setgroup_id.rl_bg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.setgroup_id.dialog_del).performClick();
		picker = Device.settle();
		assertEquals("从分组“老同学”移除成员", text(picker, R.id.tv_title));
		assertEquals(Arrays.asList("王芳", "张三"), names(picker));
		tickSelector(picker, "张三");
		picker.findViewById(R.id.bt_add).performClick();
		confirm();
		assertTrue(Device.settle() == groups);
		assertEquals(Arrays.asList(ids.get("王芳")), members(id));
		assertEquals("1位联系人", text(groupRow(groups, "老同学"), R.setgroup_id.tv_num));

		groupRow(groups, "老同学").findViewById(R.setgroup_id.iv_del).performClick();
		confirm();
		assertEquals(-1, groupId("老同学"));
	}

	// A contacts store that shows no groups, not even those just added, gets the defaults once.
	@Test
	public void defaultGroupsAreAddedOnceWhenTheStoreShowsNone() {
		final int[] added = { 0 };
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
			public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, ++added[0]); }
			public String getType(Uri u) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		assertEquals(0, new LinkmanGroupManager(ctx).getAllGroups().size());
		assertEquals(4, added[0]);
		assertEquals(0, new LinkmanGroupManager(ctx).getAllGroupsOnlyName().size());
		assertEquals(8, added[0]);
	}

	// GBSortUtil through the screen: Latin names under their letter, I/U/V kept, others under "0" last.
	@Test
	public void namesAreBucketedByFirstPinyinLetter() {
		Phone.addContact("Victor", "13900000015");
		Phone.addContact("ivy", "13900000016");
		Phone.addContact("110报警", "110");
		List<String> names = names(tab());
		assertEquals(Arrays.asList("黄磊", "ivy", "李娜"), names.subList(2, 5));
		assertEquals(Arrays.asList("Tom", "Victor", "王芳"), names.subList(7, 10));
		assertEquals("110报警", names.get(names.size() - 1));
	}

	// An auto title takes the longest surname the name starts with; 自定义 takes a typed word.
	@Test
	public void autoTitleTakesTheLongestSurnameAndATypedWord() {
		Phone.addContact("欧阳娜娜", "13900000017");
		Activity tab = tab();
		int row = names(tab).indexOf("欧阳娜娜");
		tick(tab, row);
		tab.findViewById(R.linkman_id.awesomepager).findViewById(R.linkman_id.bt_zdy).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("老师");
		dialog.findViewById(R.id.dialog_button1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		assertEquals("(欧阳老师)", text(row(tab, row), R.id.tv_nickname));
	}

	// The side index moves the list to the touched letter; a letter with no contacts leaves it.
	@Test
	public void sideIndexJumpsToTheTouchedLetter() {
		Activity tab = tab();
		ListView list = (ListView) tab.findViewById(R.id.lv_linkman);
		touchLetter(tab, "L");
		assertEquals(3, list.getFirstVisiblePosition());
		touchLetter(tab, "B");
		assertEquals(3, list.getFirstVisiblePosition());
		touchLetter(tab, "C");
		assertEquals(1, list.getFirstVisiblePosition());
	}

	// The picker lists one row per contact, and its side index counts those rows.
	@Test
	public void pickerIndexCountsThePickersOwnRows() {
		for (String n : new String[] { "110", "114", "119", "120", "122" }) {
			Phone.addContact(n + "台", n);
		}
		Activity picker = Device.open(new Intent(ctx, LinkmanSelectorActivity.class).putExtra("title", "同学"));
		assertEquals(17, names(picker).size());
		touchLetter(picker, "Z");
		assertEquals(names(picker).indexOf("张三"), ((ListView) picker.findViewById(R.id.lv_linkman)).getFirstVisiblePosition());
	}

	// With no contacts the tab offers no "add to group": all contacts is no group to add to.
	@Test
	public void allContactsOfferNoGroupAdd() {
		cr().delete(Uri.parse("content://com.android.contacts/contacts"), null, null);
		Activity tab = tab();
		assertEquals(View.GONE, tab.findViewById(R.id.bn_add_contact).getVisibility());
		choose(tab, "全部联系人");
		assertEquals(View.GONE, tab.findViewById(R.id.bn_add_contact).getVisibility());
	}

	// During a search the side index counts the rows found (tab and picker).
	@Test
	public void sideIndexJumpsWithinASearch() {
		String[] found = { "马一", "牛二", "潘三", "钱四", "任五", "宋六", "唐七", "吴八", "谢九", "杨十" };
		for (int i = 0; i < found.length; i++) {
			Phone.addContact(found[i], "1391000000" + i);
		}
		Activity tab = tab();
		Activity picker = Device.open(new Intent(ctx, LinkmanSelectorActivity.class).putExtra("title", "同学"));
		for (Activity a : new Activity[] { tab, picker }) {
			((EditText) a.findViewById(R.id.et_search)).setText("1391");
			assertEquals(Arrays.asList(found), names(a));
			touchLetter(a, "N");
			assertEquals(1, ((ListView) a.findViewById(R.id.lv_linkman)).getFirstVisiblePosition());
		}
	}

	// A closed picker takes its floating letter off the window manager.
	@Test
	public void closedPickerLeavesNoWindow() {
		ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
		int windows = wm.getViews().size();
		Activity picker = Device.open(new Intent(ctx, LinkmanSelectorActivity.class).putExtra("title", "同学"));
		picker.findViewById(R.id.bt_back).performClick();
		Device.settle();
		assertEquals(windows, wm.getViews().size());
	}

	// ---------------------------------------------------------------------------------------------

	/** The contacts tab, through the tab bar of the screen on top. */
	private static Activity tab() {
		Device.top().findViewById(R.id.tab_data).performClick();
		Activity tab = Device.settle();
		assertTrue(tab instanceof LinkmanActivity);
		return tab;
	}

	private static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.lv_linkman);
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> names(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_linkman);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(a, i), R.id.tv_name));
		}
		return names;
	}

	private static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The characters of a view's text that a ForegroundColorSpan colours. */
	private static String highlighted(View parent, int id) {
		CharSequence t = ((TextView) parent.findViewById(id)).getText();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			if (t instanceof Spanned && ((Spanned) t).getSpans(i, i + 1, ForegroundColorSpan.class).length > 0) {
				b.append(t.charAt(i));
			}
		}
		return b.toString();
	}

	private static void tick(Activity a, int i) {
		row(a, i).findViewById(R.linkman_item2_id.rl_bg).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void tickSelector(Activity picker, String name) {
		tick(picker, names(picker).indexOf(name));
	}

	private static PopupWindow showPopup(Activity tab) {
		tab.findViewById(R.linkman_id.tv_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void choose(Activity tab, String title) {
		ListView groups = (ListView) showPopup(tab).getContentView().findViewById(R.linkman_id.lv_selector_group);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			View item = groups.getAdapter().getView(i, null, groups);
			if (title.equals(text(item, R.linkman_id.tv_group_title))) {
				groups.performItemClick(item, i, i);
				Device.settle();
				return;
			}
		}
		throw new AssertionError("no group " + title);
	}

	private static View groupRow(Activity groups, String title) {
		ListView list = (ListView) groups.findViewById(R.setgroup_id.lv_group);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (title.equals(text(item, R.setgroup_id.tv_name))) {
				return item;
			}
		}
		throw new AssertionError("no group " + title);
	}

	private static void confirm() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touchLetter(Activity tab, String letter) {
		ViewGroup index = (ViewGroup) tab.findViewById(R.id.ll_he_name);
		for (int i = 0; i < index.getChildCount(); i++) {
			View v = index.getChildAt(i);
			if (letter.equals(((TextView) v).getText().toString())) {
				float y = v.getTop() + v.getHeight() / 2f;
				MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0);
				index.dispatchTouchEvent(down);
				MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0);
				index.dispatchTouchEvent(up);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
		}
	}

	// The contacts store, read and written as a contacts app does.

	private static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private long group(String title, String... names) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		long group = Long.parseLong(cr().insert(Uri.parse("content://com.android.contacts/groups"), v).getLastPathSegment());
		for (String name : names) {
			Cursor c = cr().query(Uri.parse("content://com.android.contacts/raw_contacts"), new String[] { "_id" },
					"contact_id=?", new String[] { "" + ids.get(name) }, null);
			c.moveToFirst();
			v = new ContentValues();
			v.put("raw_contact_id", c.getLong(0));
			v.put("mimetype", "vnd.android.cursor.item/group_membership");
			v.put("data1", group);
			c.close();
			cr().insert(Uri.parse("content://com.android.contacts/data"), v);
		}
		return group;
	}

	private static long groupId(String title) {
		Cursor c = cr().query(Uri.parse("content://com.android.contacts/groups"), new String[] { "_id" },
				"title=? AND deleted=0", new String[] { title }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static List<Long> members(long group) {
		Cursor c = cr().query(Uri.parse("content://com.android.contacts/data"), new String[] { "contact_id" },
				"mimetype='vnd.android.cursor.item/group_membership' AND data1=?", new String[] { "" + group }, "contact_id");
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}
}
