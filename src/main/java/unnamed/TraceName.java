package unnamed;

public abstract class TraceName {
    /**
     * The platform takes section names of at most 127 characters, so longer ones are cut there.
     */
    public static String sanitize(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }
}
