package ru.norlavia.android.app.network.http;

import java.io.IOException;
import java.util.Map;

public class UnexpectedResponseStatusException extends IOException {

    /**
     * code.
     */
    public final int code;

    /**
     * headers.
     */
    public final Map headers;

    /**
     * body.
     */
    public final String body;

    /**
     * Constructs an instance of {@code UnexpectedResponseStatusException} with specified arguments.
     * @param code
     * a response code.
     * @param headers
     * all response headers.
     * @param body
     * content of a response body.
     */
    public UnexpectedResponseStatusException(int code, Map headers, String body) {
        // The message keeps only the first 500 characters of the body, while the field keeps it
        // whole. A null body throws NullPointerException.
        super("Unexpected response: " + code + '\n'
                + ((body.length() > 500) ? body.substring(0, 500) : body));
        this.code = code;
        this.headers = headers;
        this.body = body;
    }
}
