// Stand-in for the host server's input stream over the UTF-8 bytes of a string.
package org.talleto.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String string) {
        super(string.getBytes(StandardCharsets.UTF_8));
    }
}
