/*
 * Splash screen that starts RegisterService and TransferService, then loads contact data through
 * AppContent's DAOs on a background thread. When loading finishes it closes itself. If the "init"
 * flag in the default preferences is false or absent, it opens TutorialActivity with is_first set;
 * otherwise it opens WelcomeActivity.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.service.RegisterService;
import com.lormera.smsfsend.service.TransferService;

public class LoadingActivity extends Activity {
	
	private Context context;
	private SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		// Both services are started before super.onCreate; startService only needs the activity as
		// context.
		startService(new Intent(context,RegisterService.class));
		startService(new Intent(context,TransferService.class));
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.layout_loading);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		getData();
	}
	
	private void getData(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// The search index is built first, then the photo numbers and the full contact
				// list are loaded. None of it touches views, so it runs off the UI thread.
				AppContent.dao_linkman_search.initLinkmanSearchIndex();
				AppContent.dao_linkman.getAllNum4Photo(context);
				AppContent.dao_linkman.getLinkmanListAll(context);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// finish removes this screen from the back stack; it takes effect after this
				// callback, so the startActivity calls below still run.
				finish();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
				// A missing "init" key reads as false, so the tutorial is shown.
				boolean init = sharedPreferences.getBoolean("init", false);
				if(!init){
					Intent intent = new Intent(context, TutorialActivity.class);
					intent.putExtra("is_first", true);
		        	startActivity(intent);
				}else{
					startActivity(new Intent(context, WelcomeActivity.class));
				}
			}
		}.execute();
	}

}
