/*
 * Stores and reads SDK records in a local SQLite database through ORMLite: BiBean report rows,
 * social account links, pay cargo objects and cached string bundles per language. One lazily
 * created singleton serializes every call on its monitor and opens the CGDBHelper only when
 * needed. Each public method bumps an in-flight counter, fetches the helper if none is held, runs
 * its DAO work, and in finally calls releaseHelper, which lowers the counter and hands the helper
 * back once it reaches zero. Methods that call other methods of this class (batch adds, timeout
 * purge, social upsert) keep the counter above zero, so the helper stays open until the outermost
 * call ends. Failures are printed and turned into empty lists, null, false or no result rather
 * than thrown.
 */
package com.caltanix.sdk.db;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class CGDBInstance implements Proguard {
    private static final String TAG = "DBInstance";
    /**
     * The one shared instance; it is created on the first getInstance call and is not cleared
     * anywhere in this class.
     */
    private static CGDBInstance INSTANCE;
    /**
     * Helper shared by all calls while the counter is above zero. Null means no helper is held,
     * and the next call fetches one from OpenHelperManager.
     */
    private static CGDBHelper mDBHelper;
    /**
     * Holds the application context weakly, so this singleton does not keep it alive; every
     * getHelper call reads whatever this reference still points to.
     */
    private static WeakReference<Context> mContext;
    /**
     * Upper bound on the rows one removeTimeOutBeans call reads and deletes. Older rows beyond it
     * stay in the table until later calls remove them.
     */
    private static long maxCount = 100;
    /**
     * Counts calls in progress, nested ones included. releaseHelper gives the helper back only
     * when this count drops to zero, so an inner call cannot close the helper under an outer one.
     */
    private AtomicInteger mAtomicInteger = new AtomicInteger(0);

    private CGDBInstance() {
        // getActiveContext must return a non-null context when the first getInstance runs, or
        // construction fails here.
        Context mContext = ContextConstantUtils.getActiveContext();
        // The application context is stored rather than the active one, so a short-lived screen
        // context is not the one kept for opening the database.
        CGDBInstance.mContext = new WeakReference<Context>(mContext.getApplicationContext());
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances.
     */
    public static synchronized CGDBInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CGDBInstance();
        }
        return INSTANCE;
    }

    public synchronized void addBiBean(BiBean biBean) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addBiBean:" + biBean.toString());
        // Raised before any database work, and matched by the decrement in releaseHelper in
        // finally, so the count stays balanced even when the insert fails.
        mAtomicInteger.incrementAndGet();
        try {
            // Same lazy-open step as every method below: the helper is fetched only when no call
            // currently holds one, so getHelper and OpenHelperManager.releaseHelper stay paired
            // one to one.
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            // createIfNotExists leaves an existing row with the same id unchanged instead of
            // overwriting it.
            mBiBeanDao.createIfNotExists(biBean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally so the counter is lowered on success and failure alike; skipping it would
            // keep the helper open forever.
            releaseHelper();
        }
    }

    public synchronized void addBiBean(final List<BiBean> beans) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addBiBean:" + beans.toString());
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            // The batch reuses the single-bean add. That call re-enters this monitor on the same
            // thread, raising the counter from 1 to 2 and dropping it back to 1, so the helper is
            // not released mid-batch.
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    for (BiBean bean : beans) {
                        addBiBean(bean);
                    }
                    return null;
                }
            };
            // Runs every insert of the list inside one ORMLite batch rather than as separate
            // statements.
            mBiBeanDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized List<BiBean> getBiBeanByTime(int startTime, int endTime, String tag) {
        List<BiBean> biBeans = null;
        try {
            mAtomicInteger.incrementAndGet();
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> queryBuilder = mBiBeanDao.queryBuilder();
            // Four query shapes. Without an end time: login_time < startTime. With one: login_time
            // > startTime and logout_time < endTime. A non-null tag adds tag = tag. For example,
            // startTime 100 and endTime 0 selects rows that logged in before 100.
            if (tag == null) {
                if (endTime <= 0) {
                    queryBuilder.where().lt("login_time", startTime);
                    biBeans = queryBuilder.query();
                } else {
                    queryBuilder.where().gt("login_time", startTime).and().lt("logout_time", endTime);
                    biBeans = queryBuilder.query();
                }
            } else {
                if (endTime <= 0) {
                    queryBuilder.where().lt("login_time", startTime).and().eq("tag", tag);
                    biBeans = queryBuilder.query();
                } else {
                    queryBuilder.where().gt("login_time", startTime).and().lt("logout_time", endTime).and().eq("tag", tag);
                    biBeans = queryBuilder.query();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure callers get an empty list, never null, so they can iterate the result
            // without checking.
            biBeans = new ArrayList<>();
        } finally {
            releaseHelper();
        }
        return biBeans;
    }

    public synchronized List<BiBean> getAllBiBeans() {
        List<BiBean> biBeans = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> queryBuilder = mBiBeanDao.queryBuilder();
            biBeans = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
            biBeans = new ArrayList<>();
        } finally {
            releaseHelper();
        }
        return biBeans;
    }

    public synchronized List<BiBean> getAllBiBeansByTag(String reportTag) {
        List<BiBean> biBeans = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> queryBuilder = mBiBeanDao.queryBuilder();
            // Returns every row for this tag with no limit, in whatever order the database gives.
            biBeans = queryBuilder.where().eq("tag", reportTag).query();
        } catch (Exception e) {
            e.printStackTrace();
            biBeans = new ArrayList<>();
        } finally {
            releaseHelper();
        }
        return biBeans;
    }

    //删除某一个时间戳数据
    public synchronized boolean removeTimeOutBeans(long timeOut, String reportTag) {
        // Deletes at most maxCount BiBean rows of one tag whose time_stamp is older than now minus
        // timeOut, and returns false only when the query or the setup throws.
        mAtomicInteger.incrementAndGet();
        long time_stamp = 0;
        // A positive app live time is used as "now"; otherwise the wall clock is used, so both
        // values must share the unit the rows were stamped in.
        if (SystemUtil.getAppLiveTime() > 0) {
            time_stamp = SystemUtil.getAppLiveTime();
        } else {
            time_stamp = System.currentTimeMillis();
        }
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> queryBuilder = mBiBeanDao.queryBuilder();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "time_stamp:" + time_stamp + "-" + timeOut + "=" + (time_stamp - timeOut));
            // Cutoff is now minus timeOut. For example, now 1,000,000 with timeOut 60,000 selects
            // up to 100 rows of this tag stamped before 940,000.
            List<BiBean> removeTimeList = queryBuilder.limit(maxCount).where().lt("time_stamp", (time_stamp - timeOut)).and().eq("tag", reportTag).query();
            if (removeTimeList != null && removeTimeList.size() > 0) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(),
                        "remove timeout data time%d ,removeCount%d", (time_stamp - timeOut), removeTimeList.size()));
                // Nested call into this class; the counter rises to 2 and returns to 1, so the
                // helper stays open for the release in finally.
                deleteBiBeanByAllObject(removeTimeList);
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                        String.format(Locale.getDefault(), "null remove timeout data time%d ,removeCount%d", (time_stamp - timeOut), removeTimeList.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        // True also when no row was old enough; it only says that no exception occurred.
        return true;
    }

    public synchronized void deleteBiBeanById(int id) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            // The number of deleted rows is not checked, so an id with no row passes silently.
            mBiBeanDao.deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }


    public synchronized void deleteBiBeanByObject(final BiBean obj) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // A failed delete is printed inside the task and not thrown, so
                        // callBatchTasks still completes normally.
                        mBiBeanDao.delete(obj);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            mBiBeanDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized void deleteBiBeanByAllObject(final List<BiBean> objList) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // A null or empty list skips the delete, but the batch call still runs.
                        if (objList != null && objList.size() > 0) {
                            mBiBeanDao.delete(objList);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            mBiBeanDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    //在获取到fpid后，将之存到表中
    public synchronized void updateFpid(String fpid) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> mBiBeanDao = mDBHelper.getDao(BiBean.class);
            UpdateBuilder<BiBean, Integer> updateBuilder = mBiBeanDao.updateBuilder();
            // Only rows with no fpid yet get the new value; rows already tagged keep theirs. For
            // example, two untagged rows and one tagged row lead to two rows updated.
            updateBuilder.where().isNull("fpid");
            updateBuilder.updateColumnValue("fpid", fpid);
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    //mixHanlder------------------------------------------------------------------------------------


    public synchronized List<SocialUserBean> getAllSocialUserByFpid(String currentUserFpid, String channel) {
        // Returns every link stored for this fpid and social channel, or null when the query
        // fails, unlike the BiBean queries, which return an empty list.
        List<SocialUserBean> socialUserBeans = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<SocialUserBean, String> mUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, String> queryBuilder = mUserBeanDao.queryBuilder();
            queryBuilder.where().eq("currentFpid", currentUserFpid).and().eq("socialType", channel);
            socialUserBeans = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
            socialUserBeans = null;
        } finally {
            releaseHelper();
        }
        return socialUserBeans;
    }

    public synchronized SocialUserBean getSocialUserBySid(String currentFpid, String sid, String loginType) {
        SocialUserBean socialUserBean = null;
        List<SocialUserBean> socialUserBeans = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<SocialUserBean, String> mUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, String> queryBuilder = mUserBeanDao.queryBuilder();
            // All three columns must match; when more than one row does, the first returned is
            // used and the rest are ignored.
            queryBuilder.where().eq("currentFpid", currentFpid).and().eq("sid", sid).and().eq("socialType", loginType);
            socialUserBeans = queryBuilder.query();
            if (socialUserBeans != null && socialUserBeans.size() > 0) {
                socialUserBean = socialUserBeans.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            socialUserBean = null;
        } finally {
            releaseHelper();
        }
        return socialUserBean;
    }

    public synchronized void addSocialUser(SocialUserBean userBean) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<SocialUserBean, String> mSocialUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            // Looks up an existing row by fpid through a nested call, which keeps the helper open
            // by raising the counter.
            final SocialUserBean socialUserBean = getUserHistoryById(userBean.getFpid());
            if (socialUserBean != null) {
                // An existing fpid goes through createOrUpdate, which replaces the row sharing
                // this bean's id; otherwise the bean is only inserted if its id is absent.
                mSocialUserBeanDao.createOrUpdate(userBean);
            } else {
                mSocialUserBeanDao.createIfNotExists(userBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized void addSocialUsers(final List<SocialUserBean> users) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<SocialUserBean, String> mUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    for (SocialUserBean userBean : users) {
                        String fpid = userBean.getFpid();
                        // Each user gets its own lookup inside the batch. An SQL failure on one
                        // user is printed and the loop moves on to the next.
                        SocialUserBean socialUserBean = getUserHistoryById(fpid);
                        try {
                            if (socialUserBean != null) {
                                mUserBeanDao.createOrUpdate(userBean);
                            } else {
                                mUserBeanDao.createIfNotExists(userBean);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            };
            mUserBeanDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized SocialUserBean getUserHistoryById(String fpid) {
        List<SocialUserBean> socialUserBeans = null;
        SocialUserBean socialUserBean = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<SocialUserBean, String> queryUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, String> queryBuilder = queryUserBeanDao.queryBuilder();
            // Yields the first row with this fpid, or null when none matches or the query fails.
            queryBuilder.where().eq("fpid", fpid);
            socialUserBeans = queryBuilder.query();
            if (socialUserBeans != null && socialUserBeans.size() > 0) {
                socialUserBean = socialUserBeans.get(0);
            } else {
                socialUserBean = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            socialUserBean = null;
        } finally {
            releaseHelper();
        }
        return socialUserBean;
    }

    public synchronized boolean deleteSocialUser(String keyFpid, String channel) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<SocialUserBean, String> mUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            // A null DAO is reported as false, the same as a failed delete.
            if (mUserBeanDao != null) {
                DeleteBuilder<SocialUserBean, String> deleteBuilder = mUserBeanDao.deleteBuilder();
                deleteBuilder.where().eq("currentFpid", keyFpid).and().eq("socialType", channel);
                // Removes every link of this fpid on this channel. The method returns true even
                // when no row matched.
                deleteBuilder.delete();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        return true;
    }
    //mixHanlder----------------------------------------------------------------------------------

    //payChannel单个数据的存取-------------------------------------------------------------------------
    public synchronized <T> void addDBPayObject(Class<T> bean_class, T bean) {
        // Writes a bean into the table registered for bean_class, replacing the row that has the
        // same id. The bean must be non-null, because its toString is logged first.
        try {
            mAtomicInteger.incrementAndGet();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "addDBObject class:%s bean:%s", bean_class.getName(), bean.toString()));
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            // Works for any class the helper has a table for, since the DAO is looked up by the
            // class passed in.
            mDBHelper.getDao(bean_class).createOrUpdate(bean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized <T> T getDBPayObject(Class<T> bean_class, String column, String value) {
        mAtomicInteger.incrementAndGet();
        List datas = null;
        T data = null;
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "getDBPayObject class:%s columnName:%s columnValue:%s", bean_class.getName(), column, value));
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            // Newest match only: rows are sorted by id descending and cut to one. For example, ids
            // 3 and 7 both matching give the row with id 7.
            datas = mDBHelper.getDao(bean_class).queryBuilder().orderBy("id", false).limit(1L).where().eq(column, value).query();
            // With no match the list is empty and get(0) throws; the catch turns this into a null
            // return.
            data = (T) datas.get(0);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getDBObject:" + data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        } finally {
            releaseHelper();
        }
        return data;
    }

    public synchronized <T> void deleteDBPayObject(final T bean, final String column, final String value) {
        mAtomicInteger.incrementAndGet();
        try {
            // The bean only supplies a class name for this log line; the delete below always
            // targets PayThroughCargo rows.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "deleteDBPayObject class:%s columnName:%s columnValue:%s", bean.getClass().getName(), column, value));
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<PayThroughCargo, Integer> Dao = mDBHelper.getDao(PayThroughCargo.class);
            Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() {
                    List<PayThroughCargo> payThroughCargoList = null;
                    try {
                        payThroughCargoList = Dao.queryBuilder().where().eq(column, value).query();
                        // Deletes every PayThroughCargo row whose column equals value, then logs
                        // each deleted row through the report log.
                        Dao.delete(payThroughCargoList);
                        if (payThroughCargoList != null && payThroughCargoList.size() > 0) {
                            for (PayThroughCargo throughCargo : payThroughCargoList) {
                                LogUtil.terminal(new CGNormalReportLog.Builder("DBInstance", CGNormalReportLog.DB_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("deleteDBObject")
                                        .logs(String.format(Locale.getDefault(), "delete through cargo:%s", throughCargo.toString()))
                                        .build());
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            Dao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }
    //payChannel单个数据的存取---------------------------------------------------------------------------


    public synchronized boolean languageStrHasExist(String langMd5, String langCode) {
        List multiLanStrBeans = null;
        mAtomicInteger.incrementAndGet();
        boolean hasExist = false;
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("languageStrHasExist md5:%s langCode:%s", langMd5, langCode));
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            // Limited to one row because only presence matters; the result is true when at least
            // one row matches both the md5 and the language code.
            multiLanStrBeans = mDBHelper.getDao(StringValuesBean.class).queryBuilder()
                    .orderBy("id", false).limit(1L).where()
                    .eq("language_md5", langMd5)
                    .and()
                    .eq("language_code", langCode)
                    .query();
            if (multiLanStrBeans.size() > 0) {
                hasExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasExist = false;
        } finally {
            releaseHelper();
        }
        return hasExist;
    }

    public synchronized StringValuesBean getStringBean(String languageMd5, String languageCode) {
        StringValuesBean valuesBean = null;
        List<StringValuesBean> bean_list = null;
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            // Returns the first row that matches both the md5 and the language code, or null when
            // none does or the query fails.
            bean_list = mDBHelper.getDao(StringValuesBean.class).queryBuilder()
                    .where()
                    .eq("language_md5", languageMd5)
                    .and()
                    .eq("language_code", languageCode)
                    .query();
            if (bean_list != null && bean_list.size() > 0) {
                valuesBean = bean_list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            valuesBean = null;
        } finally {
            releaseHelper();
        }
        return valuesBean;
    }

    public synchronized void addStringBean(StringValuesBean valuesBean) {
        try {
            mAtomicInteger.incrementAndGet();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addStringBean");
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<StringValuesBean, Integer> mStringValuesDao = mDBHelper.getDao(StringValuesBean.class);
            // createOrUpdate replaces a stored bean with the same id, so adding the same bundle
            // twice does not duplicate it.
            mStringValuesDao.createOrUpdate(valuesBean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }


    private void releaseHelper() {
        // Guard so the counter never goes below zero, even if release runs without a matching
        // increment.
        if (mAtomicInteger.get() > 0) {
            int count = mAtomicInteger.getAndDecrement();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "DB HELPER count:" + count);
        }
        // At zero no call is using the helper, so it is handed back and the field is cleared; the
        // next call then fetches a new one.
        if (mAtomicInteger.get() == 0) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "DB HELPER releaseHelper");
            OpenHelperManager.releaseHelper();
            mDBHelper = null;
        }
    }
}
