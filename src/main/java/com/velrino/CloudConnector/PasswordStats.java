/*
 * Holds a password's length, letter and digit presence, and symbol count.
 */
package com.velrino.CloudConnector;

public final class PasswordStats {
    int length = 0;
    boolean hasLetters = false;
    boolean hasDigits = false;
    int symbolCount = 0;
}
