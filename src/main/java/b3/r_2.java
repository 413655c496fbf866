/*
 * Static entry points, each of which passes its arguments unchanged to a matching static method of
 * t_2 and returns that result. The overloads take a class, a type, a module with one type, or a
 * module with a list of types.
 */
package b3;

import M2.m_2;

import java.util.List;

public abstract class r_2 {
    public static final b_2 a(M2.c_2 kClass, List list, F2.a_2 provider) {
        return t_2.e(kClass, list, provider);
    }

    public static final b_2 b(m_2 type) {
        return t_2.f(type);
    }

    public static final b_2 c(kotlinx.serialization.modules.c_2 module, m_2 type) {
        return t_2.g(module, type);
    }

    public static final b_2 d(M2.c_2 kClass) {
        return t_2.j(kClass);
    }

    public static final b_2 e(kotlinx.serialization.modules.c_2 module, m_2 type) {
        return t_2.k(module, type);
    }

    public static final List f(kotlinx.serialization.modules.c_2 module, List types, boolean scanAugmented) {
        return t_2.l(module, types, scanAugmented);
    }
}
