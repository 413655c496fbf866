/*
 * newCall receives a Chain that exposes the current request and call, and whose proceed(request)
 * yields a Response.
 */
package network;

public interface CallFactory {

    public static interface Chain {

        Call call();

        Response proceed(Request request);

        Request request();
    }

    Response newCall(Chain chain);
}
