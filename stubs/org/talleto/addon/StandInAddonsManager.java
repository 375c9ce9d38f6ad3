// Stand-in for the host server's add-ons registry: each add-on is the Spring bean of its type.
package org.talleto.addon;

import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class StandInAddonsManager implements AddonsManager {

    private final ApplicationContext context;

    @Override
    public <T> T addonByType(Class<T> type) {
        return context.getBean(type);
    }
}
