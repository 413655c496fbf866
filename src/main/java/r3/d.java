/*
 * Declares abstract operations over E_2 requests and G_2 responses, several declared to throw
 * IOException or ProtocolException, and a nested interface a_2 whose g method receives an m_2 call
 * with an IOException.
 */
package r3;

import C3.Z_2;
import C3.a0_2;
import C3.b0_2;

import java.io.IOException;
import java.net.ProtocolException;

import network.E_2;
import network.G_2;
import network.I_2;

import q3.m_2;

public interface d {
    void a();

    boolean b();

    b0_2 c(G_2 response);

    void cancel();

    G_2.a_2 d(boolean flag) throws IOException;

    long e(G_2 response);

    void f(E_2 request) throws IOException;

    Z_2 g(E_2 request, long contentLength) throws ProtocolException;

    void h();

    a0_2 i();

    a_2 j();

    interface a_2 {
        void cancel();

        void d();

        I_2 f();

        void g(m_2 call, IOException e);
    }
}
