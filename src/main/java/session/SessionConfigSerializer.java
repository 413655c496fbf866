/*
 * Serializes SessionConfig for DataStore. readFrom reads the whole stream, converts the bytes to
 * text and parses it with the SessionConfig serializer; writeTo encodes the value to bytes and
 * writes them. Read failures become CorruptionException, the type DataStore uses for unreadable
 * stored data. The default value is one shared SessionConfig with all five fields null.
 */
package session;

import O2.A_2;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import app.common.C_2;

public final class SessionConfigSerializer implements Serializer {

    public static final SessionConfigSerializer INSTANCE = new SessionConfigSerializer();

    public static final SessionConfig defaultValue = new SessionConfig(null, null, null, null, null);

    @Override
    public Object readFrom(InputStream inputStream, w2.e continuation) {
        try {
            g3.b_2 json = g3.b_2.d;
            byte[] bytes = ByteStreamsKt.readBytes(inputStream);
            String text = A_2.z(bytes);
            json.d();
            return json.a((b3.a_2) SessionConfig.Companion.serializer(), text);
        } catch (Exception e) {
            throw sneakyThrow(new CorruptionException("Cannot parse session configs", e));
        }
    }

    public Object writeTo(SessionConfig sessionConfig, OutputStream outputStream, w2.e continuation) {
        // Encoding runs outside the try, so its exceptions propagate as thrown; only write errors
        // pass through sneakyThrow.
        byte[] bytes = A_2.A(g3.b_2.d.b((b3.j_2) SessionConfig.Companion.serializer(), sessionConfig));
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return C_2.a;
    }

    // Untyped entry point of the raw Serializer; delegates to the typed overload.
    @Override
    public Object writeTo(Object sessionConfig, OutputStream outputStream, w2.e continuation) {
        return writeTo((SessionConfig) sessionConfig, outputStream, continuation);
    }

    @Override
    public SessionConfig getDefaultValue() {
        return defaultValue;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
