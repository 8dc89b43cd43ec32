/*
 * Shows the about screen: a link line that opens in a browser, a back button that closes the
 * screen, an update row that starts a MobclickAgent update check and reports the outcome, and a
 * help row that opens AboutHelpActivity. All the wiring happens once in onCreate. On each tap of
 * the update row, the result listener is registered before the check is started, so it is in place
 * when the status comes back.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.NetworkUtil;

public class AboutActivity extends Activity {

    private Context context;
    private TextView tvWeiBo;
    private Button  bt_back;
	private LinearLayout llUpate;
	private LinearLayout llHelp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
         
        // Kept so the anonymous listeners below can reach this activity for toasts and the update
        // dialog.
        context = this;
        
        bt_back = (Button) findViewById(R.id.bt_back);
        tvWeiBo = (TextView) findViewById(R.id.tv_weibo);
        llUpate = (LinearLayout) findViewById(R.id.ll_update);
        llHelp = (LinearLayout) findViewById(R.id.ll_help);

        tvWeiBo.setText(Html.fromHtml("<a href=\"http://weibo.example/smsapp\"><u>@示例短信 </u></a>"));
        // fromHtml turns the anchor into a link span. Without this movement method the span would
        // still be drawn, but taps would not follow it.
        tvWeiBo.setMovementMethod(LinkMovementMethod.getInstance());
        
        bt_back .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
        
        llUpate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context.getApplicationContext(), "正在连接服务器……", Toast.LENGTH_LONG).show();
				// A new listener is set on every tap, before update() is called below, so the
				// callback for this check is ready when its status arrives.
				MobclickAgent.setUpdateListener(new UmengUpdateListener(){
					@Override
					public void onUpdateReturned(int updateStatus) {
						// A failed connectivity check overrides whatever status came back. For
						// example, a status of 0 with no network shows the no-network toast
						// instead of the update dialog. Statuses outside 0 to 3 show nothing.
						if (!NetworkUtil.isConnectNetOk(AboutActivity.this)) {//判断网络是否可用
							updateStatus = 2;
						}
						switch (updateStatus) {
						case 0: // has update
							MobclickAgent.showUpdateDialog(context);
							break;
						case 1: // has no update
							Toast.makeText(context.getApplicationContext(), "您的豆豆已经是最新的了!", Toast.LENGTH_SHORT).show();
							break;
						case 2: // none wifi
							Toast.makeText(context.getApplicationContext(), "没有网络!", Toast.LENGTH_SHORT).show();
							break;
						case 3: // time out
							Toast.makeText(context.getApplicationContext(), "超时请重试!", Toast.LENGTH_SHORT).show();
							break;
						}
					}});
					MobclickAgent.updateAutoPopup = false;//设置成非弹出式的对话框模式
					MobclickAgent.update(context);//调用自动更新,不管有没有更新都会走更新流程,并有提示
			}
		});
        
        llHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutActivity.this.startActivity(new Intent(AboutActivity.this,AboutHelpActivity.class));
			}
		});
        
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
}
