package sdk.main.core;

/**
 * A user's gender. Event writes the constant name in lower case and reads it back upper-cased, so
 * each name is the upper-cased wire value.
 */
public enum ApiUserGender {
    MALE, FEMALE, OTHER
}
