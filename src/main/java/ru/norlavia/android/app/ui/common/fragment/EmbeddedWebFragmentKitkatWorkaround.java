/*
 * Lets page file inputs in a WebView pick an image through the app's chooser and sends the image
 * back as base64 in a hidden form field. attachClickHandler injects a jQuery click handler that
 * tags each file input with a data-kkid number and calls the KitKatQuery bridge that addJsBridge
 * registers. The bridge stores that id and the input name, then opens the chooser through the
 * chrome client after a 200 ms debounce on the main handler. onFileChosen compresses the picked
 * image, injects a script that fills a hidden input and a message div beside the tagged file
 * input, and clears the stored id and name. The bridge call must come first, because onFileChosen
 * injects nothing without a stored id and name.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import app.log.ConnectivityChecker;

import ru.norlavia.android.app.util.BitmapUtils;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.SysUtils;

public class EmbeddedWebFragmentKitkatWorkaround {

  public static final String TAG = EmbeddedWebFragmentKitkatWorkaround.class.getSimpleName();
  public final EmbeddedWebFragment.ChromeClient chromeClient;
  public final EmbeddedWebFragment fragment;

  public EmbeddedWebFragmentKitkatWorkaround(EmbeddedWebFragment.ChromeClient chromeClient, EmbeddedWebFragment fragment) {
    this.chromeClient = chromeClient;
    this.fragment = fragment;
  }

  public final Handler handler = new MainHandler();

  /**
   * Set by the bridge's chooseFile and cleared by onFileChosen after every result, so one chooser
   * result is applied to one input at most.
   */
  public String kkid;

  public String inputName;

  @TargetApi(19)
  @SuppressLint("AddJavascriptInterface")
  public void addJsBridge(WebView webView) {
    webView.addJavascriptInterface(new KitKatQuery(), "KitKatQuery");
  }

  public void attachClickHandlerDelayed(final WebView webView) {
    // Runs attachClickHandler one second after the call, on the WebView's own thread.
    webView.postDelayed(() -> attachClickHandler(webView), 1000L);
  }

  // Passes the chosen image to the page as base64 in a hidden input next to the file input
  public boolean onFileChosen(int resultCode, Intent data, Uri fallbackUri) {
    try {
      WebView webView = fragment.getWebView();

      // The result is true only when there is no result Intent but a fallback URI is given, and no
      // encoding step fails.
      if (Activity.RESULT_OK != resultCode || kkid == null || inputName == null || webView == null) {
        return data == null && fallbackUri != null;
      }

      Uri fileUri;
      if (data != null && data.getData() != null) {
        fileUri = data.getData();
      } else {
        fileUri = fallbackUri;
      }

      if (fileUri == null) {
        return false;
      }

      String imageBase64 = encodeBitmapToBase64(webView.getContext(), fileUri);

      if (imageBase64 != null) {
        String dataInputName;
        // Example: "photos[]" becomes "photos-data[]", and "photo" becomes "photo-data".
        if (inputName.endsWith("[]")) {
          dataInputName = inputName.replace("[]", "") + "-data[]";
        } else {
          dataInputName = inputName + "-data";
        }
        // Base64 output contains only letters, digits, '+', '/' and '=', so it is put between
        // quotes as it is. The id, the input name and the message go through toJsString.
        String js = "javascript:(function() {\n" +
          "  var data = \"" + imageBase64 + "\";\n" +
          "  var kkid = " + toJsString(kkid) + ";\n" +
          "  var dataInputName = " + toJsString(dataInputName) + ";\n" +
          "  var kkidSelector = '[data-kkid=\"' + kkid + '\"]';\n" +
          "\n" +
          "  var fileInput = document.querySelector('input[type=file]' + kkidSelector);\n" +
          "  if (fileInput == null) {\n" +
          "    return;\n" +
          "  }\n" +
          "\n" +
          "  var dataInput = document.querySelector('input[type=hidden]' + kkidSelector);\n" +
          "  if (dataInput == null) {\n" +
          "    dataInput = document.createElement('input');\n" +
          "    dataInput.type = 'hidden';\n" +
          "    dataInput.name = dataInputName;\n" +
          "    dataInput.setAttribute(\"data-kkid\", kkid);\n" +
          "    fileInput.parentNode.insertBefore(dataInput, fileInput.nextSibling);\n" +
          "  }\n" +
          "\n" +
          "  dataInput.value = data;\n" +
          "  if (typeof $ !== 'undefined') $(dataInput).change();\n" +
          "\n" +
          "  var messageDiv = document.querySelector('div' + kkidSelector);\n" +
          "  if (messageDiv == null) {\n" +
          "    messageDiv = document.createElement(\"div\");\n" +
          "    messageDiv.setAttribute(\"data-kkid\", kkid);\n" +
          "    fileInput.parentNode.insertBefore(messageDiv, fileInput.nextSibling);\n" +
          "  }\n" +
          "  messageDiv.innerText = " + toJsString("Выбран " + fileUri) + ";\n" +
          "})();\n";
        webView.loadUrl(js);
        return data == null && fallbackUri != null;
      } else {
        return false;
      }

    } finally {
      kkid = null;
      inputName = null;
    }
  }

  /**
   * check for fileInputs and add click listener
   */
  public static void attachClickHandler(WebView webView) {
    // The document flag attaches the handler only once per page, and nothing happens if the page
    // has no jQuery. The handler returns false to stop the default file dialog. Its counter is
    // pre-incremented, so the first input tagged gets id 1.
    try {
      webView.loadUrl("javascript:(function() {\n" +
        " if (!document.kitkatCallbackIsAttached && typeof $ !== 'undefined') {\n" +
        "  $(function() {\n" +
        "   var kkids = 0;\n" +
        "   $(document).on('click', 'input[type=file]', function() {\n" +
        "    if (this.getAttribute(\"data-kkid\") == null) { this.setAttribute(\"data-kkid\", ++kkids); };\n" +
        "    KitKatQuery.chooseFile(this.getAttribute(\"data-kkid\"), this.name);\n" +
        "    return false;\n" +
        "   });\n" +
        "  });\n" +
        "  document.kitkatCallbackIsAttached = true;\n" +
        " }\n" +
        "})();");
    } catch (NullPointerException e) {
      SysUtils.logError(TAG, "Unable to attach click handler", e);
    }
  }

  private static String toJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length() + 2);
    sb.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    sb.append('"');
    return sb.toString();
  }

  public static String encodeBitmapToBase64(Context context, Uri fileUri) {

    // Returns null when no bitmap can be decoded. Otherwise the bitmap is written as JPEG at
    // quality 60 and base64 with no line breaks, and it is recycled on every path.
    Bitmap in = BitmapUtils.decodeBitmap(context, fileUri, 1280, 1280);
    if (in == null) {
      return null;
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        in.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      } finally {
        ConnectivityChecker.closeQuietly(out, TAG);
      }
    } finally {
      in.recycle();
    }
  }

  /**
   * A single shared instance, so removeCallbacks in chooseFile can cancel a post that is still
   * waiting.
   */
  public final Runnable openChooserTask = new Runnable() {
    @Override
    public void run() {
      // Opens the file chooser without an accept type
      chromeClient.openFileChooser(null);
    }
  };

  public class KitKatQuery {

    private KitKatQuery() {
    }

    // Called from the page when a file input is clicked
    @JavascriptInterface
    public void chooseFile(String kkid, String inputName) {
      EmbeddedWebFragmentKitkatWorkaround.this.kkid = kkid;
      EmbeddedWebFragmentKitkatWorkaround.this.inputName = inputName;

      // Calls within 200 ms of each other open the chooser once, with the id and name from the
      // last call.
      handler.removeCallbacks(openChooserTask);
      handler.postDelayed(openChooserTask, 200L);
    }

  }
}
