package com.tencent.kgvmp.task2;

import java.util.HashMap;

/**
 * One task of the task-list reply: its name ("ldns", "ping", "boce", "httpboce", "signal", "log"),
 * id and parameters ("type" and the task's own keys).
 */
public class TaskSubConfig {
    public String name = "";
    public long taskId = 0;
    public HashMap<String, String> msg = new HashMap<String, String>();
}
