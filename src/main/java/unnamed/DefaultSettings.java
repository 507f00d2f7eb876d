package unnamed;

public abstract class DefaultSettings {

    public static final LevelSetting defaultLevel = LevelSetting.DEFAULT;

    public static final StrategySetting defaultStrategy;

    static {
        // triggers RuntimeConfig class initialization first
        int config = RuntimeConfig.value;
        defaultStrategy = StrategySetting.DEFAULT;
    }
}
