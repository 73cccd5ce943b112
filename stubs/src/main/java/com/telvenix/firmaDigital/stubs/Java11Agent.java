/*
 * STAND-IN for a Java 11 runtime. These machines only have Java 17 and 25, and
 * AAA_InstallerVersion accepts Java 1.8 and 11 only. This -javaagent (passed in JAVA_TOOL_OPTIONS, so
 * every JVM that the programs start gets it) makes the JVM report java.version 11 and, as Java 11
 * did, lets the program's classes reach SunPKCS11.configure (SmartCard calls it by reflection).
 * The version check itself stays as it is.
 */
package com.telvenix.firmaDigital.stubs;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

public class Java11Agent {
    public static void premain(String pArgs, Instrumentation pInst) {
        try {
            System.setProperty("java.version", "11.0.99");
        } catch (SecurityException e) {
            // javaws (icedtea-netx) runs MessageClient under its own security manager; MessageClient
            // does not check the version, and the service it starts gets this agent again
        }
        ModuleLayer.boot().findModule("jdk.crypto.cryptoki").ifPresent(LvarP11 -> pInst.redefineModule(LvarP11, Set.of(),
                Map.of("sun.security.pkcs11", Set.of(ClassLoader.getSystemClassLoader().getUnnamedModule())), Map.of(), Set.of(), Map.of()));
    }
}
