// Stand-in for Play services' Result: the outcome of a load.
package S0;

public interface j_2 {
    Status getStatus();
}
