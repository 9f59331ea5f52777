/*
 * Reads a video file's duration, width, height and rotation with MediaMetadataRetriever and
 * returns them to Dart as a map of Longs. Each call makes its own retriever and releases it
 * whether parsing succeeds or throws, so no state is kept between calls.
 */
package com.evvotec.app

import android.media.MediaMetadataRetriever
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class VideoParserPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.evvotec.app/video_parser")
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "parseVideo" -> {
                    val path = call.argument<String>("path")
                    if (path != null) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(path)
                            // Missing or non-numeric metadata reads as 0. A file with no rotation
                            // tag gives rotation 0, while a duration of "12500" gives 12500L.
                            fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
                            result.success(mapOf(
                                "duration" to read(MediaMetadataRetriever.METADATA_KEY_DURATION),
                                "width" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                                "height" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                                "rotation" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ))
                        } catch (e: Exception) {
                            // A source that cannot be opened raises an exception inside the try,
                            // and the reply is PARSE_ERROR with the exception's message.
                            result.error("PARSE_ERROR", "解析视频失败: ${e.message}", null)
                        } finally {
                            retriever.release()
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "视频路径不能为空", null)
                    }
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
