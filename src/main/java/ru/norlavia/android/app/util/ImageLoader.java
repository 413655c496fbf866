/*
 * Downloads an image through the app's shared HTTP client, with Firebase Performance instrumenting
 * the call, and decodes the body into a Bitmap. Every failure ends in null rather than an
 * exception. Network-type failures are wrapped in ConnectionException before logging, and all
 * other errors are logged together with the URL.
 */
package ru.norlavia.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ConnectionException;

public abstract class ImageLoader {
    public static final String TAG = "c";

    @Nullable
    @WorkerThread
    public static Bitmap loadBitmap(Context context, String url) {
        final App app = App.fromContext(context);
        final OkHttpClient httpClient = app.getComponent().getHttpClient();

        // The try-with-resources closes the response, and its body stream, only after decoding has
        // finished. A non-success status skips the decode and falls through to the null return.
        try (Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(new Request.Builder().get().url(url).build()))) {
            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                return body == null ? null : BitmapFactory.decodeStream(body.byteStream());
            }
        } catch (SocketException | SocketTimeoutException | FileNotFoundException | HttpRetryException | EOFException ex) {
            // Wrapping in ConnectionException lets CrashlyticsLogger in SysUtils recognise these
            // as connectivity problems and leave them out of crash reports.
            SysUtils.logError(TAG, "Unable to get image", new ConnectionException(ex));
        } catch (RuntimeException | IOException ex) {
            SysUtils.logError(TAG, "Unable to get image " + url, ex);
        }

        return null;
    }
}
