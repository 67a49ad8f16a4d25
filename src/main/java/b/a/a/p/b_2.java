package b.a.a.p;

public interface b_2 {
    /**
     * Returns an a_2 for the class passed in.
     */
    a_2 a(Class<?> p0);
}
