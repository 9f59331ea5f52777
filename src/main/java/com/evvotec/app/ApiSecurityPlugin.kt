/*
 * Answers getAppSignature with the SHA-256 of the app's first signing certificate as lowercase
 * hex, or with SIGNATURE_ERROR when there is none. The application context is captured on attach
 * so that getSigningCertificate can query the package manager for this package.
 */
package com.evvotec.app

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

class ApiSecurityPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.evvotec.app/api_security")
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppSignature" -> {
                    val signature = getSigningCertificate()
                    if (signature != null) {
                        // 签名证书的 SHA-256，十六进制小写
                        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                        // Java's formatter turns each byte, negative ones included, into two
                        // lowercase hex digits, so the 32-byte digest becomes a 64-character
                        // string.
                        result.success(digest.joinToString("") { "%02x".format(it) })
                    } else {
                        result.error("SIGNATURE_ERROR", "获取应用签名失败", null)
                    }
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getSigningCertificate(): Signature? {
        val packageManager = context.packageManager
        // On API 28 and above the signers come from signingInfo, which may be null; older levels
        // read the deprecated signatures array.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first signer is hashed. An empty or null array gives null, which leads to the
        // error reply.
        return signatures?.firstOrNull()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
