/*
 * Maintains the list of call dispositions (status code, field label, description), stored as a
 * JSON array string through AgentProfile. When the stored list yields no entries, it is seeded
 * with defaults and saved. Callers translate between status codes and field text with getField and
 * getStatusForText. The instance is created lazily by get(Context); peek returns it without
 * creating it.
 */
package com.alrivia.remoteagent.call;

import android.content.Context;

import com.alrivia.remoteagent.model.CallDisposition;
import com.alrivia.remoteagent.profile.AgentProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预置通话处置列表管理。
 */
public final class PresetCallDisposition
{
    // 一级状态常量
    public static final int ST_DONOTCALLNUMBER = 0;
    /**
     * Only codes 0 to 8 get default entries; for 9 to 12, getField returns "" unless the stored
     * list holds them.
     */
    public static final int ST_CALL_TRANSFER_RINGING = 1;
    public static final int ST_CALL_TRANSFER_INPROGRESS = 2;
    public static final int ST_CALL_TRANSFER_FINISHED = 3;
    public static final int ST_CALL_TRANSFER_FAILED = 4;
    public static final int ST_CALL_DISTRIBUTE_RINGING = 5;
    public static final int ST_CALL_DISTRIBUTE_INPROGRESS = 6;
    public static final int ST_CALL_DISTRIBUTE_FINISHED = 7;
    public static final int ST_CALL_DISTRIBUTE_FAILED = 8;
    public static final int ST_CALL_RINGING = 9;
    public static final int ST_CALL_INPROGRESS = 10;
    public static final int ST_CALL_FINISHED = 11;
    public static final int ST_CALL_FAILED = 12;

    /**
     * Created lazily under the class lock in get; null until the first get.
     */
    private static PresetCallDisposition INST;
    private final AgentProfile profile;
    private final List<CallDisposition> list = new ArrayList<CallDisposition>();

    private PresetCallDisposition(Context ctx)
    {
        this.profile = AgentProfile.get(ctx);
        load();
    }

    public static synchronized PresetCallDisposition get(Context ctx)
    {
        if (INST == null)
        {
            INST = new PresetCallDisposition(ctx.getApplicationContext());
        }
        return INST;
    }

    public static synchronized PresetCallDisposition peek() { return INST; }

    public void load()
    {
        list.clear();
        String json = profile.getDispositionJson();
        if (json != null && !json.isEmpty())
        {
            try
            {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject jo = arr.optJSONObject(i);
                    if (jo == null) continue;
                    list.add(new CallDisposition(
                            jo.optInt("status", 0),
                            jo.optString("field", ""),
                            jo.optString("description", "")));
                }
            }
            catch (Exception ignore) { }
        }
        // 如果列表为空则填入默认值
        if (list.isEmpty())
        {
            // Also runs when the stored string is "[]" or fails to parse, so an empty list is
            // never kept across loads; saving lets the next load read the defaults back.
            addDefaults();
            save();
        }
    }

    /** 填充默认列表 */
    private void addDefaults()
    {
        // Nine entries in code order 0 to 8, each with a distinct field, so getStatusForText maps
        // each field to exactly one code.
        list.add(new CallDisposition(ST_DONOTCALLNUMBER, "DNC Number",          "Do Not Call phone number"));
        list.add(new CallDisposition(ST_CALL_TRANSFER_RINGING, "Call Transfering", "Call Transfering"));
        list.add(new CallDisposition(ST_CALL_TRANSFER_INPROGRESS, "Answering Transfered Call", "The call is in progress or call is answered by human"));
        list.add(new CallDisposition(ST_CALL_TRANSFER_FINISHED,    "Call Transfer Successed",  "Call Transfer Successed"));
        list.add(new CallDisposition(ST_CALL_TRANSFER_FAILED,    "Call Transfer Failed",     "Call Transfer Failed"));
        list.add(new CallDisposition(ST_CALL_DISTRIBUTE_RINGING,  "Call Distributing",     "Call Distributing"));
        list.add(new CallDisposition(ST_CALL_DISTRIBUTE_INPROGRESS, "Answering Distributed Call", "Answering Distributed Call"));
        list.add(new CallDisposition(ST_CALL_DISTRIBUTE_FINISHED,   "Call Distribute Successed", "Call Distribute Successed"));
        list.add(new CallDisposition(ST_CALL_DISTRIBUTE_FAILED,    "Call Distribute Failed",   "Call Distribute Failed"));
    }

    public void save()
    {
        JSONArray arr = new JSONArray();
        for (CallDisposition cd : list)
        {
            try
            {
                JSONObject jo = new JSONObject();
                jo.put("status", cd.status);
                jo.put("field", cd.field);
                jo.put("description", cd.description);
                arr.put(jo);
            }
            catch (Exception ignore) { }
        }
        // The whole array replaces the stored string each time.
        profile.setDispositionJson(arr.toString());
    }

    public int getCount() { return list.size(); }

    public CallDisposition get(int i)
    {
        // Out-of-range indexes yield null instead of throwing.
        return (i >= 0 && i < list.size()) ? list.get(i) : null;
    }

    /** 按一级状态码返回 field,无匹配返回空串 */
    public String getField(int status)
    {
        for (CallDisposition cd : list)
        {
            // When codes repeat, the first entry in list order wins.
            if (cd.status == status) return cd.field;
        }
        return "";
    }

    /** 按处置文本(field 字段)查出一级状态码,无匹配返回 -1 */
    public int getStatusForText(String text)
    {
        for (CallDisposition cd : list)
        {
            // The match ignores case: with the defaults, "dnc number" returns 0. A null text never
            // matches, so it gives -1, which callers must tell apart from the valid code 0.
            if (cd.field.equalsIgnoreCase(text)) return cd.status;
        }
        return -1;
    }
}
