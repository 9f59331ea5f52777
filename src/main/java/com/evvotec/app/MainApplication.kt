/*
 * Sets up the process before any activity starts. On Android 9 and later, any process whose name
 * differs from packageName gets its own WebView data-directory suffix. The analytics SDK is then
 * pre-initialized and initialized with an app key and channel read from manifest meta-data.
 * Exceptions during SDK setup are caught and printed, so startup carries on.
 */
package com.evvotec.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    
    private fun getCurrentProcessName(): String? {
        // API 28 and above has a direct call; older versions search the running processes for this
        // pid.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runningProcesses = activityManager.runningAppProcesses
                // Gives null if the list is null or no entry matches this pid, and the catch also
                // turns any failure into null.
                runningProcesses?.find { it.pid == android.os.Process.myPid() }?.processName
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Each field falls back to its own fixed default when missing or blank, and both fall back
     * when the lookup throws. For example, a set key with no channel gives (key, default channel).
     */
    private fun getUmengConfig(): Pair<String, String> {
        return try {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val appKey = ai.metaData?.getString("UMENG_APPKEY") ?: ""
            val channel = ai.metaData?.getString("UMENG_CHANNEL") ?: ""
            
            Pair(
                if (appKey.isBlank()) "YOUR_UMENG_APPKEY" else appKey,
                if (channel.isBlank()) "GooglePlay" else channel
            )
        } catch (e: Exception) {
            Pair("YOUR_UMENG_APPKEY", "GooglePlay")
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        // 在应用启动时尽早设置WebView数据目录后缀
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getCurrentProcessName()
            // A null processName also differs from packageName, so it takes this branch and uses
            // the suffix "unknown".
            if (packageName != processName) {
                // This must happen before any WebView is used in the process, which is why it runs
                // first in onCreate.
                WebView.setDataDirectorySuffix(processName ?: "unknown")
                println("WebView 多进程兼容已设置: $processName")
            }
        }
        
        // 友盟SDK初始化
        try {
            val (appKey, channel) = getUmengConfig()
            
            // 预初始化
            UMConfigure.preInit(this, appKey, channel)
            
            // 初始化友盟统计SDK
            UMConfigure.setLogEnabled(false) // 关闭调试日志
            UMConfigure.init(this, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
            
            // 设置页面统计模式
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            
            // Lets the SDK record uncaught exceptions as crashes.
            MobclickAgent.setCatchUncaughtExceptions(true) // 自动捕获异常
            
            UMConfigure.setProcessEvent(true) // 开启进程事件上报
            UMConfigure.setEncryptEnabled(true) // 开启数据加密传输
            
            println("友盟SDK初始化成功，包含性能监控(U-APM)功能")
        } catch (e: Exception) {
            println("友盟SDK初始化失败: ${e.message}")
            e.printStackTrace()
        }
    }
}
