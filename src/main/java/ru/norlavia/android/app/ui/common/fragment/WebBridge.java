/*
 * Connects page JavaScript to native code. injectBridge installs a window.BzrBusToNative object
 * that gives each call a random promise id and sends it through window.BzrWebView.asyncCall. It
 * also routes navigator.clipboard.writeText through a BzrCopyToClipboard copy call. dispatchCall
 * hands incoming calls to the clipboard handler, which copies the text and settles the page's
 * promise through resolvePromise, which evaluates JavaScript. resolvePromise only works after
 * injectBridge has run on the current page.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.NavigationUtils;

public class WebBridge {

    public static class ClipboardHandler {

        public final WebBridge bridge;

        public ClipboardHandler(WebBridge bridge) {
            this.bridge = bridge;
        }

        public void handleCall(EmbeddedWebFragment fragment, String pid, String handler, String method, String message) {
            // Any other handler and method pair gets no reply, and neither does a null message, so
            // the page's promise stays pending in those cases.
            if ("BzrCopyToClipboard".equals(handler) && "copy".equals(method)) {
                if (message != null) {
                    try {
                        // Decode the JSON string that holds the copied text
                        String value = new JSONArray("[" + message + "]").getString(0);
                        NavigationUtils.copyToClipboard(fragment.app, value);
                        // Resolves with an empty JavaScript string literal; the toast is shown
                        // only after a successful copy.
                        bridge.resolvePromise(fragment, pid, "\"\"", false);
                        fragment.showToast(R.string.text_copied_to_clipboard);
                    } catch (RuntimeException | JSONException e) {
                        // Rejects the page's promise with the same empty string when decoding or
                        // copying fails.
                        bridge.resolvePromise(fragment, pid, "\"\"", true);
                    }
                }
            }
        }

    }

    /**
     * One handler instance per bridge, holding a reference back to it so it can resolve promises.
     */
    public final ClipboardHandler clipboardHandler = new ClipboardHandler(this);

    public void onActivityResult(EmbeddedWebFragment fragment, int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    public void dispatchCall(EmbeddedWebFragment fragment, String pid, String handler, String method, String message) {
        clipboardHandler.handleCall(fragment, pid, handler, method, message);
    }

    public void injectBridge(EmbeddedWebFragment fragment) {
        // The undefined check keeps the existing object and its pending promises if the script is
        // injected again into the same page.
        fragment.evaluateRaw("if (window.BzrBusToNative === undefined) {\n" +
            " window.BzrBusToNative = {\n" +
            "  promises: new Map(),\n" +
            "\n" +
            "  callMethod: function (handler, method, args) {\n" +
            "   return new Promise(function (resolve, reject) {\n" +
            "    var pid = this.generateUUID();\n" +
            "    this.promises.set(pid, {resolve: resolve, reject: reject});\n" +
            "    if (window.BzrWebView !== undefined) {\n" +
            "     window.BzrWebView.asyncCall(pid, handler, method, JSON.stringify(args));\n" +
            "    }\n" +
            "   }.bind(this));\n" +
            "  },\n" +
            "\n" +
            "  resolvePromise: function (pid, data, error) {\n" +
            "   var promise = this.promises.get(pid);\n" +
            "   this.promises.delete(pid);\n" +
            "   if (promise !== undefined) {\n" +
            "    if (error) { promise.reject(data); } else { promise.resolve(data); }\n" +
            "   }\n" +
            "  },\n" +
            "\n" +
            "  generateUUID: function () {\n" +
            "   var d = new Date().getTime()\n" +
            "   return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {\n" +
            "    var r = (d + Math.random() * 16) % 16 | 0;\n" +
            "    d = Math.floor(d / 16);\n" +
            "    return (c === 'x' ? r : (r & 0x3 | 0x8)).toString(16);\n" +
            "   });\n" +
            "  }\n" +
            " }\n" +
            "\n" +
            "window.BzrCopyToClipboard = {\n" +
            " copy: function(text) {\n" +
            "  return window.BzrBusToNative.callMethod(\"BzrCopyToClipboard\", \"copy\", text);\n" +
            " }\n" +
            "}\n" +
            "if (navigator.clipboard !== undefined) { navigator.clipboard.writeText = function(text) { return window.BzrCopyToClipboard.copy(text); } }\n" +
            "}\n");
    }

    public void resolvePromise(EmbeddedWebFragment fragment, String pid, Object data, boolean error) {
        // pid is quoted as a JavaScript string, but data is inserted as raw script, so it must
        // already be a valid expression; for example, pid abc with data "\"\"" gives
        // window.BzrBusToNative.resolvePromise("abc", "", false).
        fragment.evaluateRaw("window.BzrBusToNative.resolvePromise(" + JSONObject.quote(pid) + ", " + data + ", " + error + ")");
    }

}
