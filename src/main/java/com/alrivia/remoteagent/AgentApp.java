/*
 * Applies the saved theme, then creates the profile, call-disposition and greeting-list singletons
 * once when the process starts, so that later peek() calls on those lists find an instance rather
 * than null.
 */
package com.alrivia.remoteagent;

import android.app.Application;

import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.call.PresetCallDisposition;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.util.ThemeManager;

/**
 * Application 入口。
 *
 * 负责初始化 Profile/主题。
 */
public class AgentApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // 1) 应用已保存的主题
        ThemeManager.applySaved(this);

        // 2) 预加载配置单例
        AgentProfile.get(this);
        PresetCallDisposition.get(this);
        GreetingFileList.get(this);
    }
}
