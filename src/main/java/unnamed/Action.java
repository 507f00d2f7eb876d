package unnamed;

/**
 * A step run for the pending call, such as showing a prompt.
 */
public interface Action {
    void perform();
}
