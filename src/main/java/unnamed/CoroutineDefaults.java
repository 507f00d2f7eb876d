package unnamed;

public final class CoroutineDefaults {
    private CoroutineDefaults() {
    }

    public static int DEFAULT_VALUE;
}
