/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (firebase-perf is not served here
 * and clashes with the other Firebase libraries). It only runs the call; nothing is measured or
 * reported.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
