/*
 * Keeps an in-memory list of greeting description/path pairs and a selected index, mirrored to a
 * JSON array string held by AgentProfile. load rebuilds the list from that string. add, remove and
 * edit each change the list and then rewrite the whole string through save. The single instance is
 * created by get(Context); peek returns it without creating it and is null before the first get.
 */
package com.alrivia.remoteagent.call;

import android.content.Context;

import com.alrivia.remoteagent.model.GreetingInfo;
import com.alrivia.remoteagent.profile.AgentProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问候语列表管理。
 *
 * "当前选中问候语"通过单例共享，持久化走 {@link AgentProfile}。
 */
public final class GreetingFileList
{
    /**
     * Created lazily under the class lock in get; peek only reads it.
     */
    private static GreetingFileList INST;

    private final AgentProfile profile;
    private final List<GreetingInfo> list = new ArrayList<GreetingInfo>();
    /**
     * Starts at 0 even for an empty list; getSelectedPath then finds no entry and returns null.
     */
    private int curSelIndex = 0;

    private GreetingFileList(Context ctx)
    {
        this.profile = AgentProfile.get(ctx);
        load();
    }

    public static synchronized GreetingFileList get(Context ctx)
    {
        if (INST == null)
        {
            INST = new GreetingFileList(ctx.getApplicationContext());
        }
        return INST;
    }

    public static synchronized GreetingFileList peek()
    {
        return INST;
    }

    // ----------------------------------------------------------------
    // 加载 / 保存
    // ----------------------------------------------------------------

    public void load()
    {
        // Clearing first makes each call a full reload rather than an append.
        list.clear();
        String json = profile.getGreetingListJson();
        // A string that fails to parse as an array also ends with an empty list, because the
        // JSONArray constructor throws before anything is added.
        if (json == null || json.isEmpty()) return;
        try
        {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject jo = arr.optJSONObject(i);
                // Elements that are not objects, such as a bare string, are skipped; missing desc
                // or path keys become "".
                if (jo == null) continue;
                list.add(new GreetingInfo(
                        jo.optString("desc", ""),
                        jo.optString("path", "")));
            }
        }
        catch (Exception ignore) { }
    }

    public void save()
    {
        JSONArray arr = new JSONArray();
        for (GreetingInfo gi : list)
        {
            try
            {
                JSONObject jo = new JSONObject();
                jo.put("desc", gi.description);
                jo.put("path", gi.path);
                arr.put(jo);
            }
            catch (Exception ignore) { }
        }
        // Serialises every entry each time, so the stored string matches the list after any
        // mutation.
        profile.setGreetingListJson(arr.toString());
    }

    // ----------------------------------------------------------------
    // CRUD
    // ----------------------------------------------------------------

    public void add(String desc, String path)
    {
        list.add(new GreetingInfo(desc, path));
        save();
    }

    public void remove(int index)
    {
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        // A removal before the selection shifts it down with its greeting. The selection is
        // clamped when it now points past the end; an emptied list leaves it at 0.
        if (index < curSelIndex) curSelIndex--;
        if (curSelIndex >= list.size())
        {
            // Example: with 3 greetings and selection 2, removing index 2 leaves size 2, so the
            // selection is clamped to 1.
            curSelIndex = Math.max(0, list.size() - 1);
        }
        save();
    }

    public void edit(int index, String desc, String path)
    {
        // Out-of-range indexes are ignored and nothing is saved.
        if (index < 0 || index >= list.size()) return;
        GreetingInfo gi = list.get(index);
        gi.description = desc;
        gi.path = path;
        save();
    }

    public int getCount() { return list.size(); }

    public GreetingInfo get(int index)
    {
        // Out-of-range indexes yield null instead of throwing.
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /**
     * Any int is accepted as given; an index outside the list makes getSelectedPath return null.
     */
    public void setSelectedIndex(int index) { this.curSelIndex = index; }

    public int getSelectedIndex() { return curSelIndex; }

    public String getSelectedPath()
    {
        GreetingInfo gi = get(curSelIndex);
        return gi == null ? null : gi.path;
    }
}
