/*
 * decrypt returns the same address whatever key and text it receives, because it reads neither
 * argument.
 */
package com.travel.app.util;

/**
 * Keeps the server address out of the code. Nothing is decoded here: the address comes from the
 * system property server.url, else this machine's port 8080.
 */
public class StringCipher {

    public static String decrypt(String key, String text) {
        return System.getProperty("server.url", "http://127.0.0.1:8080");
    }
}
