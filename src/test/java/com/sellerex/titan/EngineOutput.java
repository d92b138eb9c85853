/*
 * Redirects System.out into a buffer for the length of a test, so tests can read back the engine's
 * calls as lines, and afterwards restores the previous stream.
 */
package com.sellerex.titan;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * The lines the engine stand-in printed through System.out while a test ran: what reached the
 * engine.
 */
public class EngineOutput extends ExternalResource {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public synchronized List<String> lines() {
        String text = buffer.toString(StandardCharsets.UTF_8);
        // Empty output gives an empty list instead of the single blank element that split would
        // return.
        return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\n")));
    }

    public synchronized void clear() {
        buffer.reset();
    }
}
