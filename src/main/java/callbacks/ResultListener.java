/*
 * Callback that receives a string value together with its ResultData when a result arrives.
 */
package callbacks;

import results.ResultData;

public interface ResultListener {
    void onResult(String value, ResultData data);
}
