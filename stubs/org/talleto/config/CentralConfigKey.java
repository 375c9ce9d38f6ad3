// Stand-in for the host server's central config section keys: only the constants this library uses.
package org.talleto.config;

public enum CentralConfigKey {
    none
}
