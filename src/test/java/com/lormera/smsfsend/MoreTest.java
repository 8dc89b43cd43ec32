package com.lormera.smsfsend;

import static com.lormera.smsfsend.EntryTest.open;
import static com.lormera.smsfsend.EntryTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.feedback.UMFeedbackService;
import com.lormera.smsfsend.db.entity.LinkmanEntity;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.ui.AboutActivity;
import com.lormera.smsfsend.ui.AboutHelpActivity;
import com.lormera.smsfsend.ui.MoreActivity;
import com.lormera.smsfsend.ui.MyNameActivity;
import com.lormera.smsfsend.ui.RecommendActivity;
import com.lormera.smsfsend.ui.SmsSettingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Device;

/**
 * Each test starts from a fresh install, so the provider lists and preferences begin empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private static final String PROVIDER = "content://com.lormera.smsfsend.provider.doudouprovider/";

	@Before
	public void setUp() throws Exception {
		Device.install();
	}

	/**
	 * Rows are clicked through their rl_item_bg child, not the list item. The screen returned is
	 * whatever is on top once the click has settled.
	 */
	private static Activity tapRow(Activity more, int position) {
		row(more, R.layout_more.list, position).findViewById(R.id.rl_item_bg).performClick();
		return Device.settle();
	}

	private static Activity back(Activity screen, int backId) {
		screen.findViewById(backId).performClick();
		return Device.settle();
	}

	/**
	 * Reads only the first column of every row that the app's provider serves at the given path.
	 */
	private static List<String> column(String path) {
		Cursor cursor = EntryTest.app().getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	/** The names the MyName list shows, in order. */
	private static List<String> names(Activity myName) {
		ListView list = (ListView) myName.findViewById(R.id.lv_name);
		List<String> names = new ArrayList<String>();
		// Children without a name_edit field are skipped, so only name rows are counted.
		for (int i = 0; i < list.getChildCount(); i++) {
			EditText edit = (EditText) list.getChildAt(i).findViewById(R.id.name_edit);
			if (edit != null) {
				names.add(edit.getText().toString());
			}
		}
		return names;
	}

	/**
	 * dialog_button1 confirms the add dialog. The list is read back from the settled activity.
	 */
	private static Activity addName(Activity myName, String name) {
		myName.findViewById(R.id.button_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(name);
		dialog.findViewById(R.id.dialog_button1).performClick();
		return Device.settle();
	}

	/**
	 * The position is a child index, so it counts only rows that are attached.
	 */
	private static View nameRow(Activity myName, int position) {
		return ((ListView) myName.findViewById(R.id.lv_name)).getChildAt(position);
	}

	@Test
	public void moreRowsOpenTheirScreens() {
		Activity more = open(MoreActivity.class);
		// Ads stay hidden on the More screen.
		assertEquals(View.GONE, more.findViewById(R.id.adView).getVisibility());
		// Row positions used below: 0 names, 1 signatures, 3 feedback, 5 recommend, 8 about, 9
		// exit.
		Activity screen = tapRow(more, 0);
		assertTrue(screen instanceof MyNameActivity);
		assertEquals("我的称呼", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		// Row 1 reuses MyNameActivity, and only the title tells the two lists apart.
		screen = tapRow(back(screen, R.id.bt_back), 1);
		assertEquals("我的签名", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		assertSame(more, back(screen, R.id.bt_back));
		// Feedback opens no activity of its own here, so only its counter can show the tap.
		int opened = UMFeedbackService.opened;
		tapRow(more, 3);
		assertEquals(opened + 1, UMFeedbackService.opened);
		assertTrue(tapRow(more, 5) instanceof RecommendActivity);
		// The recommend screen has its own back id, unlike about and the other screens.
		assertTrue(tapRow(back(Device.top(), R.recommend_id.bt_back), 8) instanceof AboutActivity);
		assertSame(more, back(Device.top(), R.id.bt_back));
		// Settings opens from its own button, not from a list row.
		more.findViewById(R.more_id.bt_setting).performClick();
		assertTrue(Device.settle() instanceof SmsSettingActivity);
		assertSame(more, back(Device.top(), R.setting_id.bt_back));
		// Row 9 finishes More itself.
		tapRow(more, 9);
		assertTrue(more.isFinishing());
		// Only these five taps log an event, in tap order. Settings and exit log none.
		assertEquals(Arrays.asList("more_click:more_click_wdcf", "more_click:more_click_qm", "more_click:more_click_feedback",
				"more_click:more_click_recommend", "more_click:more_click_about"),
				com.mobclick.android.MobclickAgent.events);
	}

	@Test
	public void recommendDownloadOpensTheAppLink() {
		Activity recommend = open(RecommendActivity.class);
		ListView apps = (ListView) recommend.findViewById(R.recommend_id.lv_app);
		assertEquals(View.VISIBLE, apps.getVisibility());
		// Binds the first row directly, so it need not be laid out.
		View first = apps.getAdapter().getView(0, null, apps);
		assertEquals("机锋市场", ((TextView) first.findViewById(R.recommend_id.tv_name)).getText().toString());
		first.findViewById(R.recommend_id.bt_download).performClick();
		Device.settle();
		// Device.outside collects intents that leave the app, and the newest one is last.
		Intent view = Device.outside.get(Device.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith(".apk"));
	}

	@Test
	public void aboutChecksForUpdateAndOpensHelp() {
		Activity about = open(AboutActivity.class);
		// The expected text keeps its trailing space.
		assertEquals("@示例短信 ", ((TextView) about.findViewById(R.id.tv_weibo)).getText().toString());
		about.findViewById(R.id.ll_update).performClick();
		// No newer version is offered, so only this toast appears.
		assertEquals("您的豆豆已经是最新的了!", ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.ll_help).performClick();
		Activity help = Device.settle();
		assertTrue(help instanceof AboutHelpActivity);
		assertSame(about, back(help, R.id.bt_back));
	}

	@Test
	public void myNamesAreAddedEditedDeletedAndKept() throws Exception {
		Activity myName = tapRow(open(MoreActivity.class), 0);
		// "小 王" is stored as "小王", so spaces are removed from names.
		myName = addName(addName(myName, "小 王"), "老李");
		assertEquals(Arrays.asList("小王", "老李"), names(myName));
		Button edit = (Button) nameRow(myName, 0).findViewById(R.id.name_ok);
		// The first click on name_ok switches the row into editing, and its label becomes 保存.
		edit.performClick();
		Device.settle();
		assertEquals("保存", edit.getText().toString());
		EditText name = (EditText) nameRow(myName, 0).findViewById(R.id.name_edit);
		assertTrue(name.requestFocus());
		name.setText("王总");
		// A second click on name_ok saves the edited text.
		nameRow(myName, 0).findViewById(R.id.name_ok).performClick();
		// name_cancel removes the row, but only after dialog_button1 confirms it.
		nameRow(myName, 1).findViewById(R.id.name_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		Device.settle();
		assertEquals(Arrays.asList("王总"), names(myName));

		// Row 1 of More holds signatures, which are kept apart from the names.
		addName(tapRow(back(myName, R.id.bt_back), 1), "祝好");

		// The app's process starts again.
		Device.install();
		myName = tapRow(open(MoreActivity.class), 0);
		assertEquals(Arrays.asList("王总"), names(myName));
		assertEquals(Arrays.asList("祝好"), names(tapRow(back(myName, R.id.bt_back), 1)));
		assertEquals(Arrays.asList("王总"), column("myname"));
		assertEquals(Arrays.asList("祝好"), column("name"));
	}

	@Test
	public void providerServesNicknamesAndEmptyLists() {
		// A fresh install serves empty lists, not a missing cursor.
		assertEquals(Arrays.asList(), column("myname"));
		assertEquals(Arrays.asList(), column("name"));
		HashMap<String, String> linkman = new HashMap<String, String>();
		linkman.put(LinkmanEntity.LINK_MAN_ID, "7");
		linkman.put(LinkmanEntity.LINK_MAN_NICKNAME, "王总");
		linkman.put(LinkmanEntity.LINK_MAN_IS_USE, "1");
		// The projection on hename selects linkman columns by their entity names.
		AppContent.dao_linkman.insertLinkman(linkman, new HashMap<String, String>());
		Cursor cursor = EntryTest.app().getContentResolver().query(Uri.parse(PROVIDER + "hename"),
				new String[] { LinkmanEntity.LINK_MAN_ID, LinkmanEntity.LINK_MAN_NICKNAME }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("7", cursor.getString(0));
		assertEquals("王总", cursor.getString(1));
		cursor.close();
	}

	@Test
	public void settingSwitchIsKept() {
		Activity setting = open(SmsSettingActivity.class);
		ListView list = (ListView) setting.findViewById(R.setting_id.lv_setting);
		ToggleButton toggle = (ToggleButton) list.getChildAt(0).findViewById(R.setting_id.tbSwitch);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("已经关闭新信息提示", ShadowToast.getTextOfLatestToast());
		// The switch is written to preferences at once, before the screen is left.
		assertEquals("false", PreferenceServiceImpl.getInstance(setting).getValue("setting_switch", "true"));
		back(setting, R.setting_id.bt_back);
		setting = open(SmsSettingActivity.class);
		list = (ListView) setting.findViewById(R.setting_id.lv_setting);
		assertFalse(((ToggleButton) list.getChildAt(0).findViewById(R.setting_id.tbSwitch)).isChecked());
	}

	@Test
	public void settingSwitchStaysAsSetWhenItsRowIsBoundAgain() {
		Activity setting = open(SmsSettingActivity.class);
		ListView list = (ListView) setting.findViewById(R.setting_id.lv_setting);
		View row = list.getChildAt(0);
		row.findViewById(R.setting_id.tbSwitch).performClick();
		// Rebinding with the same convertView must not bring back the old checked state.
		list.getAdapter().getView(0, row, list);
		assertFalse(((ToggleButton) row.findViewById(R.setting_id.tbSwitch)).isChecked());
		assertEquals("false", PreferenceServiceImpl.getInstance(setting).getValue("setting_switch", "true"));
	}
}
