package com.veldavik.opsmobile.core.http.fakeapachehttp;

/**
 * Stand-in for the Apache HTTP header type; carries no data.
 */
public interface Header {
}
