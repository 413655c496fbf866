package http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Added to the app's OkHttp client: points requests for the site's origin at the origin in the
 * {@code api.origin} system property, as DefaultRequestExecutor does for API calls. Without the
 * property requests pass unchanged.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String resolved = DefaultRequestExecutor.resolveUrl(url);
        if (!resolved.equals(url)) {
            request = request.newBuilder().url(resolved).build();
        }
        return chain.proceed(request);
    }
}
