package com.pridefen.keepalive;

import static org.junit.Assert.assertNotNull;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A JS function as the host hands it in: records every value it receives, as text. */
final class Js implements UniJSCallback {
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        got.add(String.valueOf(data));
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        got.add(String.valueOf(data));
    }

    /** The next value JS receives, waiting up to 5 s for it. */
    String next() throws InterruptedException {
        String v = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("JS received nothing", v);
        return v;
    }
}
