// Stand-in for the host server's config difference entry: only the members this library uses.
package org.jalrenor.common.config.diff;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One changed field of a configuration: its path and the value before and after the change.
 */
@Data
@AllArgsConstructor
public class DataDiff<T> {

    private String fieldName;
    private T oldValue;
    private T newValue;
}
