/*
 * Detects the operating system once, at class load, from the os.name property and keeps it in one
 * shared instance. getAppDirectory then picks the per-user folder for that system. If os.name is
 * absent, the empty fallback maps to OTHER.
 */
package com.brametra.diabruxo.util;

import java.io.File;

/**
 * The operating system the program runs on, and its usual per-user application folder.
 */
public final class Platform {

    public enum OS { WINDOWS, MAC_OSX, LINUX, OTHER }

    private static final Platform PLATFORM = new Platform(detectOs(System.getProperty("os.name", "")));

    private final OS os;

    private Platform(OS os) {
        this.os = os;
    }

    public static Platform getPlatform() {
        return PLATFORM;
    }

    public OS getOs() {
        return os;
    }

    /**
     * Windows: %APPDATA%\name; macOS: ~/Library/Application Support/name; elsewhere ~/.name.
     */
    public File getAppDirectory(String name) {
        String home = System.getProperty("user.home");
        return switch (os) {
            // When APPDATA is unset, the folder goes directly under the user's home directory.
            case WINDOWS -> new File(System.getenv().getOrDefault("APPDATA", home), name);
            case MAC_OSX -> new File(home, "Library/Application Support/" + name);
            default -> new File(home, "." + name);
        };
    }

    private static OS detectOs(String osName) {
        // Matching ignores case. For example, "Mac OS X" gives MAC_OSX, and a name that matches no
        // test gives OTHER.
        String name = osName.toLowerCase();
        if (name.startsWith("windows"))
            return OS.WINDOWS;
        if (name.startsWith("mac"))
            return OS.MAC_OSX;
        if (name.contains("linux"))
            return OS.LINUX;
        return OS.OTHER;
    }
}
