/*
 * Stand-in for the uni-app host's JS callback: the host hands one in for each JS function a page
 * passes to a module method.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    /** Calls the JS function once; the host then drops it. */
    void invoke(Object data);

    /** Calls the JS function and keeps it callable for later results. */
    void invokeAndKeepAlive(Object data);
}
