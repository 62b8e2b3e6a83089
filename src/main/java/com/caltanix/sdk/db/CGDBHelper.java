/*
 * Opens the local SQLite file through ORMLite at schema version 6 and creates six bean tables on
 * first open. On upgrade it drops selected tables according to the target version and then runs
 * the create step again, which rebuilds only the missing tables. DAOs are cached by simple class
 * name in a map shared between getBeanDao and close.
 */
package com.caltanix.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.HuaweiIapBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CGDBHelper extends OrmLiteSqliteOpenHelper implements Proguard {

    private static final String TAG = CGDBHelper.class.getSimpleName();
    private static final String DB_NAME = "caltanix.db";
    /**
     * Version numbers that onUpgrade compares against; only DB_VERSION_6 is passed to the
     * constructor.
     */
    private static final int DB_VERSION = 1;

    private static final int DB_VERSION_2 = 2;

    private static final int DB_VERSION_3 = 3;

    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;

    private static final int DB_VERSION_7 = 7;

    private static final int DB_VERSION_8 = 8;

    private static final int DB_VERSION_9 = 9;

    private Map<String, Dao> daos = null;

    public CGDBHelper(Context context) {
        // An existing file with a lower stored version triggers onUpgrade with newVersion 6, and a
        // new file triggers onCreate.
        super(context, DB_NAME, null, DB_VERSION_6);
        daos = new HashMap<>();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Because each table is created only if it is absent, onUpgrade can call this method
            // again after dropping some tables: surviving tables keep their rows and dropped ones
            // come back empty.
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
            TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
            TableUtils.createTableIfNotExists(connectionSource, AmazonIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, HuaweiIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, StringValuesBean.class);

            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create success");
        } catch (Exception e) {
            // A failure stops creation at that table, so later tables in the list are not created;
            // the error is logged, not rethrown.
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
        try {
            // Branches depend on the target version only, not on oldVersion: an upgrade from 2 to
            // 6 runs just the version-6 branch, which drops and rebuilds the AmazonIapBean table.
            if (newVersion == DB_VERSION_3) {
                // Passing true ignores errors, so dropping a table that does not exist does not
                // abort the upgrade.
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);

                onCreate(sqLiteDatabase, connectionSource);
            } else if (newVersion == DB_VERSION_4) {
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(sqLiteDatabase, connectionSource);

            } else if (newVersion == DB_VERSION_5) {
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
                onCreate(sqLiteDatabase, connectionSource);

            } else if (newVersion == DB_VERSION_6) {
                TableUtils.dropTable(connectionSource, AmazonIapBean.class, true);
                onCreate(sqLiteDatabase, connectionSource);

            } else if (newVersion == DB_VERSION_7) {
                onCreate(sqLiteDatabase, connectionSource);

            } else if (newVersion == DB_VERSION_8) {
                // Creation runs before the drop here, so PayThroughCargo is left absent until
                // onCreate runs again.
                onCreate(sqLiteDatabase, connectionSource);
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);

            } else if (newVersion == DB_VERSION_9) {
                onCreate(sqLiteDatabase, connectionSource);

            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }
    }

    /**
     * Probes for the column by selecting it from at most one row. SQLite rejects an unknown column
     * with an exception, and only then does the catch add it with ALTER TABLE; a failing ALTER is
     * swallowed.
     */
    private void addColumn(SQLiteDatabase db, String table, String col, String type) {
        Cursor cu = null;
        try {
            String sql = "select " + col + " from " + table + " limit 0,1";
            cu = db.rawQuery(sql, new String[] {});

            if (cu == null)
                return;
        } catch (Exception e) {
            // 没该列，则新增列
            try {
                String sql = "alter table " + table + " add " + col + " " + type;
                db.execSQL(sql);
            } catch (Exception e2) {
            }

            return;
        } finally {
            // Runs on both the success and the exception path, so the probe cursor is always
            // released.
            if (cu != null)
                cu.close();
        }
    }

    /**
     * Adds four VARCHAR columns to the User table one at a time; a column already present is
     * skipped, so repeating the call changes nothing.
     */
    private void addInVersion(SQLiteDatabase db) {
        addColumn(db, "User", "net", "VARCHAR");
        addColumn(db, "User", "net_id", "VARCHAR");
        addColumn(db, "User", "msg", "VARCHAR");
        addColumn(db, "User", "rcToken", "VARCHAR");
    }

    /**
     * Synchronized so that concurrent first calls for a class store only one DAO. Classes with the
     * same simple name in different packages map to the same cache entry.
     */
    public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> clas) throws SQLException {
        String className = clas.getSimpleName();
        Dao dao = null;
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        // Covers both a missing key and a key stored with a null value.
        if (dao == null) {
            dao = super.getDao(clas);
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        // After the helper closes, the cache is emptied, so a later getBeanDao builds fresh DAOs.
        super.close();
        Iterator<String> it = daos.keySet().iterator();
        Dao dao = null;
        while (it.hasNext()) {
            dao = daos.get(it.next());
            dao = null;
        }
        if (daos != null)
            daos.clear();
    }
}
