package com.teltevik.common;

import java.util.Locale;

/** Turns the virtual host a player connected with into the plain host name that is reported. */
public final class HostnameNormalizer {
    private HostnameNormalizer() {}

    /** Returns null when nothing is left, so the caller can skip the field. */
    public static String normalize(String host) {
        String result = host.trim();
        // Modded clients append their markers after a NUL character.
        int nul = result.indexOf('\0');
        if (nul >= 0) result = result.substring(0, nul);
        if (result.endsWith(".")) result = result.substring(0, result.length() - 1);
        result = result.toLowerCase(Locale.ROOT);
        return result.isEmpty() ? null : result;
    }
}
