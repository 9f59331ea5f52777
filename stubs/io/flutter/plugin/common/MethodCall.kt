// Stand-in for Flutter's Android embedding (not the real engine): a call with its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
