/*
 * An immutable holder of left, top, right and bottom insets in pixels, built only through the
 * static factory of.
 */
package unnamed;

/**
 * Four insets in pixels.
 */
public final class InsetsValue {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Private, so the static of method is the only way to create one.
     */
    private InsetsValue(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static InsetsValue of(int left, int top, int right, int bottom) {
        return new InsetsValue(left, top, right, bottom);
    }
}
