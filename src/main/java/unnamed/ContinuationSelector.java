/*
 * Single shared transform of arity 1 that picks SelectedContinuation elements out of a coroutine
 * context and maps every other element to null.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class ContinuationSelector extends FunctionBase implements Transform {
    public static final ContinuationSelector INSTANCE = new ContinuationSelector(1);

    public ContinuationSelector(int i) {
        super(i);
    }

    @Override
    public final Object select(Object obj) {
        // Input that is not a CoroutineContext.Element fails this cast with ClassCastException.
        CoroutineContext.Element contextElement = (CoroutineContext.Element) obj;
        if (contextElement instanceof SelectedContinuation) {
            return (SelectedContinuation) contextElement;
        }
        return null;
    }
}
