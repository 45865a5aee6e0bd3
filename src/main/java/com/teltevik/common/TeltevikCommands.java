package com.teltevik.common;

import java.time.Instant;
import java.util.Locale;

/** Parsing and texts of the /teltevik command, kept apart from the proxy API. */
public final class TeltevikCommands {
    public enum Action { STATUS, TEST, RELOAD }

    private TeltevikCommands() {}

    /** No argument means status; anything but one known word gives null, and the caller prints the usage. */
    public static Action action(String[] args) {
        if (args.length == 0) return Action.STATUS;
        if (args.length > 1) return null;
        for (Action action : Action.values()) {
            if (action.name().equalsIgnoreCase(args[0])) return action;
        }
        return null;
    }

    public static String permission(Action action) {
        return "teltevik.command." + action.name().toLowerCase(Locale.ROOT);
    }

    public static String status(String version, int queued, Instant lastSuccess, int failures) {
        return "Teltevik " + version + ": queued events " + queued + ", last successful upload "
                + (lastSuccess == null ? "never" : lastSuccess) + ", failures " + failures;
    }
}
