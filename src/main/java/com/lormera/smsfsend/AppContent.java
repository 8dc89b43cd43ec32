package com.lormera.smsfsend;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.lormera.smsfsend.db.DBAdapter;
import com.lormera.smsfsend.db.entity.LinkmanEntityManager;
import com.lormera.smsfsend.db.entity.LinkmanGroupManager;
import com.lormera.smsfsend.db.entity.LinkmanSearchIndexManager;
import com.lormera.smsfsend.db.entity.SMSSendRecordEntityManager;
import com.lormera.smsfsend.db.entity.ScheduledTaskEntityManager;
import com.lormera.smsfsend.service.PostBackLogService;
import com.lormera.smsfsend.service.SelfNicknameService;
import com.lormera.smsfsend.service.SmsRecommendService;
import com.lormera.smsfsend.service.impl.PostBackLogServiceImpl;
import com.lormera.smsfsend.service.impl.SelfNicknameServiceImpl;
import com.lormera.smsfsend.service.impl.SmsRecommendServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application subclass that holds the process-wide services and data managers in static fields, so
 * they exist only after onCreate has run.
 */
public class AppContent extends Application{
	public static final String P_TRANSFER = "transfer";
	public static final String SP_KEY = "doudou";
	public static final String INIT_TRANSFER = "initTransfer";
	/**
	 * Resolved once when the class loads, from the external storage path at that moment.
	 */
	public static final String SAVE_FILE_ROOT = Environment.getExternalStorageDirectory()
			.getPath() + "/myDownLoad";	

	public static Context context = null;
	public static String SENT_SMS_EXECUTING = "com.lormera.smsfsend.SENT_SMS_EXECUTING";
    public static String SENT_SMS_SUCCESS = "com.lormera.smsfsend.SENT_SMS_SUCCESS";
    public static String SENT_SMS_FINISHED = "com.lormera.smsfsend.SENT_SMS_FINISHED";
    public static String SENT_SMS_ACTION = "com.lormera.smsfsend.SENT_SMS_ACTION";
	public static String DELIVERED_SMS_ACTION = "com.lormera.smsfsend.DELIVERED_SMS_ACTION";
	public static String DELAY_SMS_ACTION = "com.lormera.smsfsend.DELAY_SMS_ACTION";
	
	public static SmsRecommendService smsRecommendService = null;
	public static SelfNicknameService selfNicknameService = null;
	public static PostBackLogService postBackLogService = null;
	
	public static LinkmanEntityManager dao_linkman = null;
	public static LinkmanGroupManager dao_lingroup = null;
	public static SMSSendRecordEntityManager dao_sms_sr = null;
	public static LinkmanSearchIndexManager dao_linkman_search = null;
	public static ScheduledTaskEntityManager dao_sms_task = null;
	
	public static ArrayList<String> willBeSendSmsId = null;
	public static ArrayList<String> chosePhoneList = null;
	public static ArrayList<HashMap<String, String>> contactsList = null;

	private static BroadcastReceiver app_sms_state_receiver = null;
	
	public static boolean isExit = false;	
	
	private String TAG = "com.lormera.smsfsend.AppContent";
	private String TAG2 = "发送短信";
	
	public DBAdapter dba=null;
	private HashMap<String,String> errorhold = new HashMap<String, String>();
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate() {
		//创建全局数据和引用
		Log.e(TAG,"oncreate app");
		super.onCreate();
		// Must be set before the service getInstance calls below, which read AppContent.context.
		context=this;
		dba = new DBAdapter(getApplicationContext());
		
		smsRecommendService = SmsRecommendServiceImpl.getInstance(
				AppContent.context);
		selfNicknameService = SelfNicknameServiceImpl.getInstance(
				AppContent.context);
		postBackLogService = PostBackLogServiceImpl.getInstance(
				AppContent.context);
		
		//初始化各特定用途的数据访问层对象
		dao_linkman=new LinkmanEntityManager();
		dao_sms_sr=new SMSSendRecordEntityManager();
		dao_sms_task= new ScheduledTaskEntityManager();
		// These two managers get the application context; the other three are built with no
		// arguments.
		dao_lingroup = new LinkmanGroupManager(this);
		dao_linkman_search = new LinkmanSearchIndexManager(this);
		//打开数据库，并把数据库打开信息注入到对象中，内部已经进行是否创建数据库检测了
		dba.openAndIntiModeManager(dao_linkman,dao_sms_sr,dao_linkman_search,dao_sms_task);
		
		
	}
}
