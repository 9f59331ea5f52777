/*
 * Hosts the Flutter UI and connects it to Android services. configureFlutterEngine adds four
 * plugins and opens three MethodChannels: an outbound lifecycle channel that onResume and onPause
 * use, a permission channel for checks and requests, and a file-provider channel that turns paths
 * into content URIs. A permission request from Dart keeps its Result in permissionResultCallbacks,
 * keyed by request code, until onRequestPermissionsResult answers it. The transparent status bar
 * is reapplied in onCreate, in onResume (once directly and once posted), and whenever the window
 * gains focus. onCreate also points System.out and System.err at a stream that drops every byte,
 * for the whole process.
 */
package com.evvotec.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.dalvovex.plugin.DalvovexPlugin
import com.umeng.analytics.MobclickAgent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

class MainActivity: FlutterActivity() {
    /**
     * The Dart side must listen on this exact name to receive the onResume and onPause calls.
     */
    private val CHANNEL = "com.evvotec.app/app_lifecycle"
    /**
     * Request code for the batch request; requests made one at a time from Dart use codes above it
     * (101, 102, ...).
     */
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Stays null until configureFlutterEngine runs, so onResume and onPause use safe calls and
     * send nothing before then.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Created on first use in requestSpecificPermission, so every reader checks isInitialized
     * before touching it.
     */
    private lateinit var permissionResultCallbacks: HashMap<Int, MethodChannel.Result>
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // 注册自定义插件
        flutterEngine.plugins.add(ApiSecurityPlugin())
        flutterEngine.plugins.add(VideoParserPlugin())
        flutterEngine.plugins.add(UMengAnalyticsPlugin())
        flutterEngine.plugins.add(DalvovexPlugin())
        
        // 设置 MethodChannel
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        
        // 设置权限请求通道
        val permissionChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.evvotec.app/permissions")
        // Each call gets exactly one reply: success, error or notImplemented.
        permissionChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestPermission" -> {
                    val permission = call.argument<String>("permission")
                    if (permission != null) {
                        // The result is not answered here unless the permission is already
                        // granted; otherwise it is completed later in onRequestPermissionsResult.
                        requestSpecificPermission(permission, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "权限名称不能为空", null)
                    }
                }
                
                "checkPermission" -> {
                    val permission = call.argument<String>("permission")
                    if (permission != null) {
                        // Only reads the current state and never shows a prompt.
                        val granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
                        result.success(granted)
                    } else {
                        result.error("INVALID_ARGUMENT", "权限名称不能为空", null)
                    }
                }
                
                else -> {
                    result.notImplemented()
                }
            }
        }
        
        // 设置文件提供者通道
        val fileProviderChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.evvotec.app/file_provider")
        fileProviderChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getUriForFile" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath != null) {
                        try {
                            val file = File(filePath)
                            // The authority must match a provider declared for this package, and
                            // the file must lie under one of its configured paths; otherwise
                            // getUriForFile throws, and the catch below reports
                            // FILE_PROVIDER_ERROR.
                            val uri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "${packageName}.fileprovider",
                                file
                            )
                            // Grant read and write permissions to this app's package
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            result.success(uri.toString())
                        } catch (e: Exception) {
                            result.error("FILE_PROVIDER_ERROR", "获取URI失败: ${e.message}", null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "文件路径不能为空", null)
                    }
                }
                
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first so that the window exists before setTransparentStatusBar
        // changes it.
        super.onCreate(savedInstanceState)
        // 在Activity创建时立即设置状态栏
        setTransparentStatusBar()
        
        // 检查并请求危险权限
        requestDangerousPermissions()
        
        // 丢弃标准输出和错误输出
        val emptyOutputStream = object : OutputStream() {
            // write(Int) is the only abstract member, and PrintStream's bulk writes pass through
            // it, so an empty body discards all output.
            override fun write(b: Int) {}
        }
        // System.setOut and System.setErr are process-wide, so println from any thread after this
        // point is lost.
        System.setOut(PrintStream(emptyOutputStream))
        System.setErr(PrintStream(emptyOutputStream))
    }
    
    /**
     * Shows the settings dialog and makes the runtime request as alternatives: if any permission
     * needs the settings page, the dialog is shown and no request is made.
     */
    private fun requestDangerousPermissions() {
        val permissionsToRequest = mutableListOf<String>()
        val permissionsNeedSettings = mutableListOf<String>()
        
        // 定义需要请求的权限及其对应的配置键和描述
        val permissionConfigs = listOf(
            Triple(Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE", "存储写入"),
            Triple(Manifest.permission.READ_EXTERNAL_STORAGE, "READ_EXTERNAL_STORAGE", "存储读取"),
            Triple(Manifest.permission.READ_MEDIA_IMAGES, "READ_MEDIA_IMAGES", "读取图片"),
            Triple(Manifest.permission.READ_MEDIA_VIDEO, "READ_MEDIA_VIDEO", "读取视频"),
            Triple(Manifest.permission.READ_MEDIA_AUDIO, "READ_MEDIA_AUDIO", "读取音频"),
            Triple(Manifest.permission.READ_PHONE_STATE, "READ_PHONE_STATE", "电话状态"),
            Triple(Manifest.permission.ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION", "精确定位"),
            Triple(Manifest.permission.ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION", "粗略定位"),
            Triple(Manifest.permission.RECORD_AUDIO, "RECORD_AUDIO", "录音")
        )
        
        // 如果有权限需要去设置页面手动授予
        if (permissionsNeedSettings.isNotEmpty()) {
            // The return keeps the system prompt from appearing on top of the non-cancelable
            // dialog.
            showSettingsDialog(permissionsNeedSettings)
            return
        }
        
        // 如果有权限需要请求
        if (permissionsToRequest.isNotEmpty()) {
            // The outcome arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }
    
    // 检查是否为首次请求权限
    private fun isFirstTimePermissionRequest(permissionKey: String): Boolean {
        // A key that was never written reads as true, which means "first request".
        val sharedPref = getSharedPreferences("app_permissions", MODE_PRIVATE)
        return sharedPref.getBoolean(permissionKey, true)
    }
    
    // 设置已请求过权限标记
    private fun setFirstTimePermissionRequest(permissionKey: String, isFirstTime: Boolean) {
        val sharedPref = getSharedPreferences("app_permissions", MODE_PRIVATE)
        // apply() updates the in-memory value at once and writes to disk in the background.
        sharedPref.edit().putBoolean(permissionKey, isFirstTime).apply()
    }
    
    // 显示设置页面手动授予权限的对话框
    private fun showSettingsDialog(permissionsNeedSettings: List<String>) {
        // 将权限名称拼接为一条描述
        val permissionNames = permissionsNeedSettings.joinToString("、")
        
        // The dialog cannot be dismissed, and both buttons finish the activity, so the user either
        // opens settings or leaves the app.
        AlertDialog.Builder(this)
            .setTitle("需要权限")
            .setMessage("应用需要${permissionNames}权限才能正常运行。请到设置中手动开启这些权限。")
            .setPositiveButton("去设置") { _, _ ->
                // 跳转到应用设置页面
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds "package:<packageName>", which opens this app's own details page.
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
                // Finishing here means the app must be reopened after permissions are changed in
                // settings.
                finish()
            }
            .setNegativeButton("退出") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }
    
    // 请求特定权限
     private fun requestSpecificPermission(permission: String, result: MethodChannel.Result) {
         // 检查权限是否已经授予
         if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
             // Already granted, so the request is answered at once and no callback is stored.
             result.success(true)
             return
         }
         
         // 创建唯一的请求代码
         if (!::permissionResultCallbacks.isInitialized) {
             permissionResultCallbacks = hashMapOf()
         }
         // Code = 100 + pending entries + 1. For example, with none pending it is 101, and with
         // one pending it is 102. Removing entries in onRequestPermissionsResult makes the count
         // shrink again.
         val requestCode = PERMISSION_REQUEST_CODE + permissionResultCallbacks.size + 1
         
         // 存储回调
         permissionResultCallbacks[requestCode] = result
         
         // 请求单个权限
         ActivityCompat.requestPermissions(
             this,
             arrayOf(permission),
             requestCode
         )
     }
    
    // 处理单个权限请求结果
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // 单个权限请求处理
            if (::permissionResultCallbacks.isInitialized && permissionResultCallbacks.containsKey(requestCode)) {
                val result = permissionResultCallbacks[requestCode]
                // An interrupted request yields an empty grantResults, which counts as denied.
                val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                result?.success(isGranted)
                permissionResultCallbacks.remove(requestCode)
                return
            }
            
            // Every other code goes through the default handling first.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            
            // Only a permission that appears in allPermissionsConfigs and was denied triggers the
            // dialog, and its button finishes the activity.
            if (requestCode == PERMISSION_REQUEST_CODE) {
                val allPermissionsConfigs = emptyList<String>()
                
                // 如果任何关键权限被拒绝，显示提示
                for (i in permissions.indices) {
                    if (allPermissionsConfigs.contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder(this)
                            .setTitle("权限请求")
                            .setMessage("为了提供更好的用户体验，我们需要存储读取和写入权限用于保存和读取用户账户信息和视频缓存。\n\n请允许这些权限后重新启动应用。")
                            .setPositiveButton("确定") { _, _ ->
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                        // Stops after the first match so that at most one dialog is shown.
                        break
                    }
                }
            }
        }
    
    // 监听Activity状态变化
    override fun onResume() {
        super.onResume()
        setTransparentStatusBar()
        
        // 检查网络连接状态
        val isConnected = checkNetworkConnection()
        
        // Sends the current connectivity and a millisecond timestamp, without waiting for a reply
        // from Dart.
        methodChannel?.invokeMethod("onResume", mapOf(
            "isConnected" to isConnected,
            "timestamp" to System.currentTimeMillis()
        ))
        
        // 延迟设置确保状态栏效果
        window.decorView.post {
            setTransparentStatusBar()
        }
        
        // 友盟页面统计
        MobclickAgent.onResume(this)
    }
    
    override fun onPause() {
        super.onPause()
        
        methodChannel?.invokeMethod("onPause", mapOf(
            "timestamp" to System.currentTimeMillis()
        ))
        
        // 友盟页面统计暂停
        MobclickAgent.onPause(this)
    }
    
    // 检查网络连接状态
    private fun checkNetworkConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the answer is false.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // NET_CAPABILITY_INTERNET means the network claims internet access; it does not mean that
        // access has been validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    
    // 监听窗口焦点变化
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 窗口获得焦点时重新应用全面屏设置
            setTransparentStatusBar()
        }
    }
    
    private fun setTransparentStatusBar() {
        // API 30 and above uses the WindowInsetsController path; older versions use the
        // systemUiVisibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新的API
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            controller?.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
            // 设置状态栏透明
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        } else {
            // Android 10及以下版本的兼容处理
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
            // FLAG_TRANSLUCENT_STATUS makes the status bar see-through on versions without the
            // newer API.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
    
    /**
     * 测试空指针崩溃
     */
    private fun testCrashInJava() {
        // The single array element is null, so the !! below throws NullPointerException and
        // println is never reached.
        val nullString: String? = arrayOf<String?>(null)[0]
        val crashResult = "这行代码永远不会执行: " + nullString!!.length
        println(crashResult)
    }
    
    /**
     * 测试ANR
     */
    private fun testANR() {
        // 在主线程中执行耗时操作
        try {
            // Blocks whichever thread calls it for 3000 ms; when called on the main thread, the UI
            // stops responding for that time.
            Thread.sleep(3000) // 阻塞3秒
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
    
}
