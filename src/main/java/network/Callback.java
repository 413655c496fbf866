/*
 * Receives a Call's outcome: onFailure with an IOException, or onResponse with the Response.
 */
package network;

import java.io.IOException;

public interface Callback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
