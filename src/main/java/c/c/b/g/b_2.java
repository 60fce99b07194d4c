package c.c.b.g;

/**
 * Single-method callback; implementations receive one a<T> through a().
 */
public interface b_2<T> {
    public void a(a<T> result);
}
