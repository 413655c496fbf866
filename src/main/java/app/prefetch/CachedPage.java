/*
 * Holds one fetched page for a URL-keyed cache: bare media type, charset (empty when not parsed),
 * raw body bytes and fetch time in epoch milliseconds.
 */
package app.prefetch;

import java.io.Serializable;

public class CachedPage implements Serializable {
  public final String contentType;
  public final String charset;
  public final byte[] body;
  public final long timestamp;

  public CachedPage(String contentType, String charset, byte[] body, long timestamp) {
    this.contentType = contentType;
    this.charset = charset;
    this.body = body;
    this.timestamp = timestamp;
  }
}
