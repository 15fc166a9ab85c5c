// Stand-in for Play services' Status.
package S0;

public class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    /** isSuccess */
    public boolean g() {
        return success;
    }
}
