package unnamed;

/**
 * A value that a suspended ResumeContinuation keeps for the function it re-enters.
 */
public interface Frame {
}
