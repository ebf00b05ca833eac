/*
 * Stand-in for DSBridge's DWebView, which no package registry serves. It does the bridge's work
 * that this app calls on: objects are registered under a namespace, and page scripts call their
 * @JavascriptInterface methods by name ("namespace.method", or just "method" for a null
 * namespace) through the one JavaScript interface "dsbridge":
 *     dsbridge.call("setOutLink", "/news")
 * which gives back the method's answer as text.
 */
package wendu.dsbridge

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView

class DWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val objects = HashMap<String, Any>()

    init {
        addJavascriptInterface(Bridge(), "dsbridge")
    }

    fun addJavascriptObject(obj: Any, namespace: String?) {
        objects[namespace ?: ""] = obj
    }

    inner class Bridge {
        @JavascriptInterface
        fun call(method: String, arg: String?): String? {
            val dot = method.lastIndexOf('.')
            val obj = objects[if (dot < 0) "" else method.substring(0, dot)] ?: return null
            val name = method.substring(dot + 1)
            val target = obj.javaClass.methods.firstOrNull {
                it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return null
            return target.invoke(obj, arg)?.toString()
        }
    }
}
