/*
 * Enumerates two kinds of password policy: new or stronger.
 */
package com.velrino.CloudConnector;

public enum PasswordPolicy {
    NEW_PASSWORD,
    STRONGER_PASSWORD
}
