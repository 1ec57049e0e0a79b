/*
 * Setting keys; SERVER_HOST_URL's name keys the stored server base URL.
 */
package com.smart;

public enum ServerParams {
    LOAD_SERVER_IP,
    LOAD_SERVER_PORT,
    FRONT_SERVER_IP,
    FRONT_SERVER_PORT,
    SERVER_HOST_URL,
    FRONT_END_BASE_URL;
}
