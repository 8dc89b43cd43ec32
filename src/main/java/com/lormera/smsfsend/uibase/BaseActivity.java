package com.lormera.smsfsend.uibase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.ui.LoadingActivity;
import com.lormera.smsfsend.ui.SendSmsUtil;
import com.lormera.smsfsend.utils.NetworkUtil;

/**
 * Base of the app's own screens: network check, the exit prompt and the exit itself.
 */
public class BaseActivity extends Activity {

	protected static final int DIALOG_EXIT = 1001;

	public boolean isConnectNetOk() {
		return NetworkUtil.isConnectNetOk(this);
	}

	/**
	 * 创建桌面快捷方式后退出
	 */
	public void showDialog() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("是否创建桌面快捷方式？")
				.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(BaseActivity.this, LoadingActivity.class));
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(BaseActivity.this, R.drawable.icon));
						sendBroadcast(shortcut);
						exitSystem();
					}
				}).setNegativeButton(R.string.close_str, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitSystem();
					}
				}).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EXIT) {
			return new AlertDialog.Builder(this).setTitle("提示").setMessage("确认退出？")
					.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exitSystem();
						}
					}).setNegativeButton(R.string.close_str, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 退出系统
	 */
	public void exitSystem() {
		AppContent.dao_linkman.getLinkmanListAll(this).clear();
		sendBroadcast(new Intent(getPackageName() + ".ExitActionReceiver"));
		if (SendSmsUtil.ssreceiver != null) {
			getApplicationContext().unregisterReceiver(SendSmsUtil.ssreceiver);
			SendSmsUtil.ssreceiver = null;
		}
		finish();
	}
}
