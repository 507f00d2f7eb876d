/*
 * Gives compare-and-set on an AtomicState's waiters, state and value fields by locking the
 * AtomicState object itself, so each check-and-write pair is atomic against other calls that lock
 * the same object. The two lazy setters write Node fields directly, with no lock.
 */
package unnamed;

public final class AtomicFieldUpdater extends BooleanUtils {
  @Override
  public final boolean compareAndSetNext(AtomicState atomicState, Node expected, Node update) {
    synchronized (atomicState) {
      if (atomicState.waiters != expected) {
        return false;
      }
      atomicState.waiters = update;
      return true;
    }
  }

  @Override
  public final boolean compareAndSetState(AtomicState atomicState, State expected) {
    State tombstone = State.TOMBSTONE;
    synchronized (atomicState) {
      if (atomicState.state != expected) {
        return false;
      }
      // The state is always replaced by State.TOMBSTONE, since the method takes no update value.
      atomicState.state = tombstone;
    }
    return true;
  }

  @Override
  public final boolean compareAndSetValue(AtomicState atomicState, Object expected, Object update) {
    synchronized (atomicState) {
      if (atomicState.value != expected) {
        return false;
      }
      atomicState.value = update;
      return true;
    }
  }

  @Override
  public final void lazySetNext(Node node, Node next) {
    node.next = next;
  }

  @Override
  public final void lazySetThread(Node node, Thread thread) {
    node.thread = thread;
  }
}
