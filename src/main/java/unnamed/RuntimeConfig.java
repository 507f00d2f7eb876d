package unnamed;

public final class RuntimeConfig {
    private RuntimeConfig() {
    }

    public static int value;
}
