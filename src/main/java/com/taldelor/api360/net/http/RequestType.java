package com.taldelor.api360.net.http;

/** How a request is sent: GET with its parameters, or POST with a body. */
public enum RequestType {
    GET, POST
}
