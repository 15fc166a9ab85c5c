// Stand-in for Play services' ResultCallback.
package S0;

public interface k_2 {
    void a(j_2 result);
}
