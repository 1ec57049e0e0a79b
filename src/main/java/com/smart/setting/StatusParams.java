/*
 * Preference key names, read through name(), for the registration and sign-in indicators.
 */
package com.smart.setting;

public enum StatusParams {
    Registered,
    SignIn
}
