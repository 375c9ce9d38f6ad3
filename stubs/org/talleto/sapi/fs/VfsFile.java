// Stand-in for the host server's virtual file system file: only the members this library calls.
package org.talleto.sapi.fs;

import java.io.InputStream;

import org.talleto.fs.FileInfo;

public interface VfsFile<T> {

    FileInfo getInfo();

    /**
     * A new open stream over the content, which the caller must close.
     */
    InputStream getStream();
}
