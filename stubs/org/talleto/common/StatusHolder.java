// Stand-in for the host server's read-only status holder: only the members this library calls.
package org.talleto.common;

public interface StatusHolder {

    boolean isError();
}
