// Stand-in for the host server's factory of info objects: only the members this library calls.
package org.talleto.factory;

import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;

public class InfoFactory {

    /** A new, empty, mutable properties object. */
    public Properties createProperties() {
        return new PropertiesImpl();
    }
}
