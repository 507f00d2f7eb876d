package unnamed;

/**
 * One responder of the engine that a key event is handed to.
 */
public interface KeyboardManager {
}
