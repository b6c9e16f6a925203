/*
 * Fetch outcomes; CloudSettingsHandler treats CACHE_DONE like SUCCESS and CACHE_IN_PROGRESS like
 * FAIL.
 */
package com.velrino.CloudConnector;

public enum FetchStatus {
    SUCCESS,
    FAIL,
    CACHE_IN_PROGRESS,
    CACHE_DONE
}
