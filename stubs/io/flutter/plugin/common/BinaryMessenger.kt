// Stand-in for Flutter's Android embedding (not the real engine): carries method calls between
// the app and Dart by channel name, values as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall)
}
