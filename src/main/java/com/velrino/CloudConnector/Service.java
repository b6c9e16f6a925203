package com.velrino.CloudConnector;

/**
 * Service: the cloud connector's VPN service.
 */
public class Service extends com.velrino.VPN.Service {
}
