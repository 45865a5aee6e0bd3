package com.teltevik.common;

import static com.teltevik.common.TeltevikCommands.Action.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TeltevikCommandsTest {
    @Test
    void parsesActionsAndNamesPermissions() {
        assertEquals(STATUS, TeltevikCommands.action(new String[0]));
        assertEquals(TEST, TeltevikCommands.action(new String[] {"TeSt"}));
        assertEquals(RELOAD, TeltevikCommands.action(new String[] {"reload"}));
        assertNull(TeltevikCommands.action(new String[] {"purge"}));
        assertNull(TeltevikCommands.action(new String[] {"status", "now"}));
        assertEquals("teltevik.command.reload", TeltevikCommands.permission(RELOAD));
        assertTrue(TeltevikCommands.status("0.1.0", 3, null, 2).contains("never"));
    }

    @Test
    void normalizesHostnames() {
        assertEquals("play.example.com", HostnameNormalizer.normalize(" Play.Example.COM.\0FML3\0"));
        assertNull(HostnameNormalizer.normalize(" . "));
    }
}
