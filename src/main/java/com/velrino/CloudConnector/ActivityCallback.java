package com.velrino.CloudConnector;

/**
 * Marks the activities and fragments that take part in the app's command flow; it holds no
 * members of its own.
 */
interface ActivityCallback {
}
