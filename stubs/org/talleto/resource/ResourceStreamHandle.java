// Stand-in for the host server's handle on a resource's content stream: only the members this library calls.
package org.talleto.resource;

import java.io.InputStream;

public interface ResourceStreamHandle {

    /** The open content stream; the caller must close it. */
    InputStream getInputStream();
}
