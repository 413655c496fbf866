package http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Sends one API request and returns its headers and body. A status outside 2xx is thrown as
 * UnexpectedResponseStatusException.
 */
public interface RequestExecutor {

    /**
     * sessionParams go on the wire as cookies, headers are added to the default ones.
     */
    Response get(String url, Map<String, String> sessionParams, Map<String, String> headers) throws IOException;

    /**
     * params form the body; "_data" with "_type" instead send a raw body of that content type.
     */
    Response post(Map<String, String> params, String url, Map<String, String> sessionParams,
                  Map<String, String> headers) throws IOException;

    final class Response {

        /**
         * Header names are matched without regard to case.
         */
        public final Map<String, List<String>> headers;
        public final String body;

        public Response(Map<String, List<String>> headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }
}
