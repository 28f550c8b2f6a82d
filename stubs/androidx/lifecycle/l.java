// Stand-in for the obfuscated LiveData holder of the game's build: a(T) sets the value, a() gets it.
package androidx.lifecycle;

public class l<T> {

    private volatile T value;

    public void a(T value) {
        this.value = value;
    }

    public T a() {
        return value;
    }
}
