/*
 * Three request kinds: an OS or user disconnect, and a status query.
 */
package com.velrino.CloudConnector;

enum CccRequest
{
  CCC_REQUEST_OS_DISCONNECT, CCC_REQUEST_USER_DISCONNECT, CCC_REQUEST_STATUS
}
