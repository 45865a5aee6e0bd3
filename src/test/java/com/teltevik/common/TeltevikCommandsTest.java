/*
 * Checks that an extra argument makes the command unknown, that status shows "never" before any
 * upload, and how host names are trimmed, cut at NUL and lowercased.
 */
package com.teltevik.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TeltevikCommandsTest {
    @Test
    void refusesTwoArgumentsAndShowsNeverBeforeASuccess() {
        assertNull(TeltevikCommands.action(new String[] {"status", "now"}));
        assertTrue(TeltevikCommands.status("0.1.0", 3, null, 2).contains("never"));
    }

    @Test
    void normalizesHostnames() {
        assertEquals("play.example.com", HostnameNormalizer.normalize(" Play.Example.COM.\0FML3\0"));
        // Trimming leaves ".", and removing the trailing dot leaves nothing, so null.
        assertNull(HostnameNormalizer.normalize(" . "));
    }
}
