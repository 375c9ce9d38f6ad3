// Stand-in for the host server's ULID generator: only the members this library calls.
package org.jalrenor.security.util;

import java.security.SecureRandom;

/**
 * Universally unique, lexicographically sortable ids: 26 Crockford base32 characters, a 48-bit
 * millisecond timestamp followed by 80 random bits.
 */
public final class ULID {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ULID() {
    }

    public static String random() {
        return generate(System.currentTimeMillis(), RANDOM);
    }

    static String generate(long timeMillis, SecureRandom random) {
        char[] out = new char[26];
        // 10 characters of timestamp (50 bits, the top 2 always zero for 48-bit times)
        long time = timeMillis;
        for (int i = 9; i >= 0; i--) {
            out[i] = ALPHABET[(int) (time & 0x1F)];
            time >>>= 5;
        }
        // 16 characters of randomness (80 bits)
        byte[] bytes = new byte[10];
        random.nextBytes(bytes);
        long high = 0;
        for (int i = 0; i < 5; i++) {
            high = (high << 8) | (bytes[i] & 0xFF);
        }
        long low = 0;
        for (int i = 5; i < 10; i++) {
            low = (low << 8) | (bytes[i] & 0xFF);
        }
        for (int i = 17; i >= 10; i--) {
            out[i] = ALPHABET[(int) (high & 0x1F)];
            high >>>= 5;
        }
        for (int i = 25; i >= 18; i--) {
            out[i] = ALPHABET[(int) (low & 0x1F)];
            low >>>= 5;
        }
        return new String(out);
    }
}
