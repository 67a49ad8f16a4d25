package b.a.a.p;

import b.a.a.l;

/**
 * c returns another a_2, so calls on this type can be chained.
 */
public interface a_2 {
    l[] a();

    Class<?> b();

    a_2 c();
}
