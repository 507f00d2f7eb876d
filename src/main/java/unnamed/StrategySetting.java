/*
 * An enum with one constant, DEFAULT, and no fields or methods.
 */
package unnamed;

public enum StrategySetting {
    DEFAULT
}
