// Stand-in for Expo Modules (the host program): the app context that the host hands to a module.
package expo.modules.kotlin

import android.content.Context

/** Holds the app's context, null before the app is ready, and hands each sent event to the host. */
class AppContext(val reactContext: Context?, private val onEvent: (String, Map<String, Any?>) -> Unit) {
  fun emit(name: String, body: Map<String, Any?>) = onEvent(name, body)
}
