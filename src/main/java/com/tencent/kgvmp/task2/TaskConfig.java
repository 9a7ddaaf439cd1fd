package com.tencent.kgvmp.task2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The probe server's task-list reply: {code, message, ip, tasks: [{name, taskId, msg: {..}}]}.
 * ip is the client address as the server sees it.
 */
public class TaskConfig {
    public int code = -1;
    public String message = "";
    public String ip = "";
    public List<TaskSubConfig> tasks = new ArrayList<TaskSubConfig>();

    public TaskConfig() {
    }

    /** Throws on a reply that lacks code or tasks, or a task that lacks name, taskId or msg. */
    public TaskConfig parseJson(JSONObject json) throws JSONException {
        code = json.getInt("code");
        message = json.optString("message");
        ip = json.optString("ip");
        JSONArray list = json.getJSONArray("tasks");
        tasks = new ArrayList<TaskSubConfig>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            TaskSubConfig sub = new TaskSubConfig();
            sub.name = item.getString("name");
            sub.taskId = item.getLong("taskId");
            JSONObject msg = item.getJSONObject("msg");
            Iterator<String> keys = msg.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sub.msg.put(key, msg.getString(key));
            }
            tasks.add(sub);
        }
        return this;
    }
}
