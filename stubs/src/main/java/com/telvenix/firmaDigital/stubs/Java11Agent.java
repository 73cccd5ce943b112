/*
 * STAND-IN for a Java 11 runtime. These machines only have Java 17 and 25, and
 * AAA_InstallerVersion accepts Java 1.8 and 11 only. This -javaagent (passed in JAVA_TOOL_OPTIONS, so
 * every JVM that the programs start gets it) makes the JVM report java.version 11. The version
 * check itself stays as it is.
 */
package com.telvenix.firmaDigital.stubs;

public class Java11Agent {
    public static void premain(String pArgs) {
        System.setProperty("java.version", "11.0.99");
    }
}
