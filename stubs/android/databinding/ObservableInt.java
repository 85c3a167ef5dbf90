// Stand-in for the data-binding library's ObservableInt: written for this project; an int holder
// with get/set (no binding engine here, so there are no change callbacks).
package android.databinding;

public class ObservableInt {

    private int value;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
