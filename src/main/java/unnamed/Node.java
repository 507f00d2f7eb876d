package unnamed;

/**
 * One waiting thread in a linked stack of waiters.
 */
public final class Node {
    public volatile Thread thread;
    public volatile Node next;
}
