package com.lormera.smsfsend.db;

public class RegEntitys {
	public static final String DB_NAME="zxm_sms_fsend.db";
	/**
	 * Raising this triggers onUpgrade, which only runs each entity's update statements.
	 */
	public static final int DB_VERSION=3;
	
	/**
	 * Load order is table creation order; each name must be a class implementing EntityBase.
	 */
	public static final String [] ENTITYS=new String[]{
		"com.lormera.smsfsend.db.entity.LinkmanEntity",
		"com.lormera.smsfsend.db.entity.SMSSendRecordEntity",
		"com.lormera.smsfsend.db.entity.LinkmanSearchIndexEntity",			
		"com.lormera.smsfsend.db.entity.ScheduledTaskEntity"
	};

}
