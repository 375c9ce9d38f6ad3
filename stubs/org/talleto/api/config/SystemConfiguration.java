// Stand-in for the host server's system-level settings: only the members this library calls.
package org.talleto.api.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemConfiguration {

    /** Base URL of the local router, through which other services are reached. */
    private String routerUrl;
}
