/*
 * Shows a one-row settings list whose toggle turns new-message alerts on or off. getData() reads
 * the stored switch value, defaulting to "true", and MyAdapter binds it to a ToggleButton.
 * Flipping the toggle updates the row map and swaps the on/off background. It then goes through
 * setSetting by row position to setMessagePush, which saves the value, shows a toast and logs the
 * event.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.service.PreferenceService;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsSettingActivity extends Activity {

	private static final String SETTING_TITLE = "setting_title";
	/**
	 * SETTING_SWITCH is both a row-map key and the preference key that getData() reads and
	 * setMessagePush() writes.
	 */
	private static final String SETTING_SWITCH = "setting_switch";
	private static final String TAG = SmsSettingActivity.class.getSimpleName();
	private Button btBack;
	private ListView listView;
	private LayoutInflater mInflater;
	private MyAdapter myAdapter;
	private Context context;
	private PreferenceService preService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		initUi();
		initListener();
	}

	/**
	 * Sets the context field first, because getData() and the adapter's listeners depend on it.
	 */
	private void initUi() {
		context = this;
		mInflater = this.getLayoutInflater();
		btBack = (Button) findViewById(R.setting_id.bt_back);
		listView = (ListView) findViewById(R.setting_id.lv_setting);
		myAdapter = new MyAdapter(getData());
		listView.setAdapter(myAdapter);
	}

	private void initListener() {
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private ArrayList<HashMap<String, String>> getData() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// preService is only assigned here, and setMessagePush() uses it, so getData() must run
		// before any toggle can fire.
		preService = PreferenceServiceImpl.getInstance(context);
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(SETTING_TITLE, "新信息提示");
		item.put(SETTING_SWITCH, preService.getValue(SETTING_SWITCH, "true"));
		data.add(item);
		return data;
	}

	/**
	 * Adapts a list of string maps, one per row; a row's title is set only if SETTING_TITLE is
	 * present, and its toggle only if SETTING_SWITCH is present.
	 */
	class MyAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> data;
		/**
		 * Holds the holder of the row bound most recently; getView reassigns it on every call, and
		 * the toggle listener works on the button it is handed rather than on this field.
		 */
		private ViewHolder vh;

		public MyAdapter(ArrayList<HashMap<String, String>> list) {
			this.data = list;
		}

		class ViewHolder {
			TextView tvTitle;
			ToggleButton tbSwitch;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> item = data.get(position);
			// Inflates a fresh row when there is no view to recycle or the recycled view has no
			// holder tag; otherwise it reuses the holder stored on that view.
			if (convertView == null || convertView.getTag() == null) {
				vh = new ViewHolder();
				convertView = SmsSettingActivity.this.mInflater.inflate(
						R.layout.setting_item, null);
				vh.tvTitle = (TextView) convertView
						.findViewById(R.setting_id.tv_title);
				vh.tbSwitch = (ToggleButton) convertView
						.findViewById(R.setting_id.tbSwitch);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			if (item.containsKey(SETTING_TITLE))
				vh.tvTitle.setText(item.get(SETTING_TITLE));
			if (item.containsKey(SETTING_SWITCH)) {
				// The value is a string, so only exactly "true" shows the switch on; "false" or
				// any other text shows it off.
				if (item.get(SETTING_SWITCH).equals("true")) {
					vh.tbSwitch.setChecked(true);
					vh.tbSwitch.setBackgroundResource(R.drawable.setting_on);
				} else {
					vh.tbSwitch.setChecked(false);
					vh.tbSwitch.setBackgroundResource(R.drawable.setting_off);
				}
			}
			// The position tag lets the listener find its row map. The listener is replaced on
			// each bind, so after binding the button reports the row it now shows.
			vh.tbSwitch.setTag(position);
			vh.tbSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int position = (Integer) buttonView.getTag();
							// The row keeps the choice, so a rebind restores it, not the old one.
							data.get(position).put(SETTING_SWITCH, String.valueOf(isChecked));
							if (isChecked) {// open
								buttonView
										.setBackgroundResource(R.drawable.setting_on);
								setSetting(true, position);
							} else {// close
								buttonView
										.setBackgroundResource(R.drawable.setting_off);
								setSetting(false, position);
							}
						}
					});
			return convertView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Maps a row position to its setting; only position 0 has a case, so a toggle at any other
	 * position does nothing.
	 */
	private void setSetting(boolean isPush, int position) {
		switch (position) {
		case 0:
			setMessagePush(isPush);
			break;
		}
	}

	/**
	 * Persists the choice under the same key getData() reads, then reports it to both analytics
	 * channels with matching event names.
	 */
	private void setMessagePush(boolean isPush) {
		if (isPush) {
			Toast.makeText(context, "已经打开新信息提示", Toast.LENGTH_SHORT).show();
			preService.updateValue(SETTING_SWITCH, "true");
			MobclickAgent.onEvent(context, "setting_click", "setting_click_openpush");
			AppContent.postBackLogService.noticeAopUserLog("setting_click_openpush");
		} else {
			Toast.makeText(context, "已经关闭新信息提示", Toast.LENGTH_SHORT).show();
			preService.updateValue(SETTING_SWITCH, "false");
			MobclickAgent.onEvent(context, "setting_click", "setting_click_closepush");
			AppContent.postBackLogService.noticeAopUserLog("setting_click_closepush");
		}
	}
}
