package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * The kind of context element that ContinuationSelector picks out.
 */
public interface SelectedContinuation extends CoroutineContext.Element {
}
