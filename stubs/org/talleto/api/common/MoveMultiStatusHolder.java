// Stand-in for the host server's status holder of multi-item move and copy operations.
package org.talleto.api.common;

public class MoveMultiStatusHolder extends BasicStatusHolder {
}
