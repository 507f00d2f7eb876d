package unnamed;

/**
 * The state carried through a fold over a context (SwitchFunction.KEEP_HOLDER).
 */
public final class ValueHolder {
}
