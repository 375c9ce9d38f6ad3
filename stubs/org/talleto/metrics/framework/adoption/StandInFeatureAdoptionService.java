// Stand-in for the host server's feature adoption metrics service: the library only looks the bean up.
package org.talleto.metrics.framework.adoption;

import org.springframework.stereotype.Component;

@Component
public class StandInFeatureAdoptionService implements FeatureAdoptionService {
}
