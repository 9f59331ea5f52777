// Stand-in for Flutter's Android embedding (not the real engine): the messenger between the app
// and Dart. Values pass as they are (no codec). The Dart side is played by callFromDart (call a
// channel's handler and get its answer) and sentToDart (what the app invoked on a channel).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val sent = mutableListOf<Pair<String, MethodCall>>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        sent.add(channel to call)
    }

    /** What Dart would get back: a channel with no handler answers not implemented, as in Flutter. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    fun sentToDart(channel: String): List<MethodCall> = sent.filter { it.first == channel }.map { it.second }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }
    }
}
