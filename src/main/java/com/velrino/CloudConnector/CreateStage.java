/*
 * Stages of creating a site, listed from INIT to CREATED.
 */
package com.velrino.CloudConnector;

enum CreateStage {
    INIT,
    VERIFIED,
    AUTH_METHOD_CHOSEN,
    CREATED;
}
