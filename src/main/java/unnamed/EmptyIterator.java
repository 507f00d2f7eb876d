/*
 * An iterator with no elements: hasNext is always false and next returns null.
 */
package unnamed;

import java.util.Iterator;

public final class EmptyIterator extends IteratorSupport implements Iterator<Object> {
  @Override
  public final boolean hasNext() {
    return false;
  }

  @Override
  public final Object next() {
    return null;
  }
}
