/*
 * Builds random strings of n characters, drawn uniformly with SecureRandom from the 52 ASCII
 * letters or the ten digits.
 */
package com.zalnerel.utils;

import java.security.SecureRandom;

public class GennerUtils {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String NUMBERS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String letterCreator(int n) {
        return create(LETTERS, n);
    }

    public static String numberCreator(int n) {
        return create(NUMBERS, n);
    }

    /**
     * An n of 0 gives an empty string; a negative n throws from the StringBuilder capacity.
     */
    private static String create(String chars, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
