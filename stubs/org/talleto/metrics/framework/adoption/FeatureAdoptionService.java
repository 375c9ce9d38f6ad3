// Stand-in for the host server's feature adoption metrics service: this library only looks it up.
package org.talleto.metrics.framework.adoption;

public interface FeatureAdoptionService {
}
