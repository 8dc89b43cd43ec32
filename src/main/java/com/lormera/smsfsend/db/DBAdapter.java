package com.lormera.smsfsend.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Opens the single SQLite database and hands it to each ModeManagerBase; tables come from the
 * classes listed in RegEntitys.
 */
public class DBAdapter {
	
	private static final String TAG = "com.lormera.smsfsend.db.DBAdapter";
	private static ArrayList<EntityBase> entityList = null;

	private Context context = null;
	private SQLiteDatabase db = null;
	private myDBHelper dbHelper = null;

	public DBAdapter(Context context) {
		this.context = context;
		dbHelper = new myDBHelper(this.context, RegEntitys.DB_NAME, null,
				RegEntitys.DB_VERSION);
	}
	
	/**
	 * Returns the loaded Class, or null when loading fails, since every error is only printed.
	 */
	public static Object forName( String className, ClassLoader classLoader ) {
	    Class c = null;
	    try {
	        c = Class.forName(className, true, classLoader );
	    } catch (ClassNotFoundException ex) {
	        ex.printStackTrace();
	    } catch (LinkageError ex) {
	        ex.printStackTrace();
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return c;
	}

	/**
	 * Falls back to a read-only database when the writable open throws, so managers may then fail
	 * on writes.
	 */
	public void openAndIntiModeManager(ModeManagerBase... mmbs) {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			android.util.Log.w("TAG", "openAndIntiModeManager open error:" + ex);
			db = dbHelper.getReadableDatabase();
		}
		for (ModeManagerBase mmb : mmbs) {
			mmb.setSQLiteDatabase(db);
		}
	}

	public void close() {
		db.close();
	}

	private class myDBHelper extends SQLiteOpenHelper {

		public myDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs once when the database file does not exist yet; each entity creates its table and
		 * then runs its optional seed statements in order.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			Log.i(TAG, "Create new DB new...");
			initEntityList();
			int entityCount = entityList.size();
			for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
				EntityBase entity = entityList.get(entityIndex);
				database.execSQL(entity.getCreateTableSql());
				String[] initsqls = entity.getInitTableSql();
				if (initsqls != null) {
					int initSqlCount = initsqls.length;
					for (int initSqlIndex = 0; initSqlIndex < initSqlCount; initSqlIndex++) {
						database.execSQL(initsqls[initSqlIndex]);
					}
				}
			}
			Log.i(TAG,
					"Create new DB finished!");
		}

		/**
		 * Runs only the update statements each entity supplies; an entity returning null keeps its
		 * table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			if (newVersion > oldVersion) {
				Log.w(TAG, "Upgrading fromg version " + oldVersion + " to "
								+ newVersion
								+ ",which will destroy all old data!");
				initEntityList();
				int entityCount = entityList.size();
				for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
					EntityBase entity = entityList.get(entityIndex);
					String[] updatesqls = entity.getUpdateTableSql();
					if (updatesqls != null) {
						int updateSqlCount = updatesqls.length;
						for (int updateSqlIndex = 0; updateSqlIndex < updateSqlCount; updateSqlIndex++) {
							database.execSQL(updatesqls[updateSqlIndex]);
						}
					}
				}
				Log.i(TAG,
						"Upgrading DB finished!");
			}
		}

	}

	/**
	 * Builds the entity list once per process, because the list is static and reused by later
	 * helpers.
	 */
	private void initEntityList() {
		if (entityList == null) {
			// With an empty ENTITYS array the list stays null and onCreate would throw on
			// entityList.size().
			if (RegEntitys.ENTITYS.length > 0) {
				entityList = new ArrayList<EntityBase>();
			}
			ClassLoader cl = myDBHelper.class.getClassLoader();
			Object entityobj = null;
			for (int i = 0, j = RegEntitys.ENTITYS.length; i < j; i++) {

				try {
					Log.i(TAG,
							"initEntityList,load Entity Class:"
									+ RegEntitys.ENTITYS[i].trim());

					// Each class needs a public no-argument constructor; a class that fails to
					// load or cast is skipped with a printed trace.
					entityobj = cl.loadClass(RegEntitys.ENTITYS[i].trim())
							.newInstance();
					entityList.add((EntityBase) entityobj);
				} catch (ClassNotFoundException e) {

					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}
}
