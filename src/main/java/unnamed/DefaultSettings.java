/*
 * Holds the default LevelSetting and StrategySetting, each set to its DEFAULT constant.
 */
package unnamed;

public abstract class DefaultSettings {

    public static final LevelSetting defaultLevel = LevelSetting.DEFAULT;

    public static final StrategySetting defaultStrategy;

    static {
        defaultStrategy = StrategySetting.DEFAULT;
    }
}
