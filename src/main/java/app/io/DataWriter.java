/*
 * Declares a sink that accepts characters, strings, text and long values.
 */
package app.io;

public interface DataWriter {

  void writeChar(char c);

  void writeString(String s);

  void writeText(String s);

  void writeLong(long l);
}
