/*
 * ORMLite table row holding a batch of BI events that could not be sent, with their queue tag,
 * user id and timing fields; toString renders the row as a JSON string keyed by column names.
 */
package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BI events kept in the database while they can't be sent (offline mode)
 */
@DatabaseTable
public class BiBean implements Serializable {
    /**
     * Filled in by the database on insert; new rows leave it at 0 so ORMLite assigns the key.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * the queued event lines, one event json a line
     */
    @DatabaseField(columnName = "bi_json")
    private String biJson;

    @DatabaseField(columnName = "time_stamp")
    private long timeStamp;

    /**
     * tag suffix of the event queue (EventTag.getTagSuffix())
     */
    @DatabaseField(columnName = "tag")
    private String tag;

    @DatabaseField(columnName = "fpid")
    private String fpid;

    /**
     * loginTime and logoutTime have no setters here, so rows built through this class keep them at
     * 0 unless ORMLite fills them from the table.
     */
    @DatabaseField(columnName = "login_time")
    private long loginTime;

    @DatabaseField(columnName = "logout_time")
    private long logoutTime;

    /**
     * ORMLite needs this no-argument constructor to build rows when it reads them.
     */
    public BiBean() {
    }

    public void setBiJson(String biJson) {
        this.biJson = biJson;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        // A null string field is left out of the output, because JSONObject.put with a null value
        // removes the key instead of storing null.
        try {
            object.put("id", id);
            object.put("bi_json", biJson);
            object.put("time_stamp", timeStamp);
            object.put("tag", tag);
            object.put("fpid", fpid);
            object.put("login_time", loginTime);
            object.put("logout_time", logoutTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
