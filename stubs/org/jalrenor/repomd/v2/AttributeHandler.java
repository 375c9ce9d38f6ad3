// Stand-in for the host server's repository-metadata attribute contract: only the members this library
// implements.
package org.jalrenor.repomd.v2;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes key/value attributes of repository items, addressed by repository key and path.
 */
public interface AttributeHandler {

    String getAttribute(String repoKey, String path, String key);

    Set<String> getAttributes(String repoKey, String path, String key);

    Map<String, Collection<String>> getAllAttributes(String repoKey, String path);

    void setAttribute(String repoKey, String path, String key, String value);

    void setAttributeValues(String repoKey, String path, String key, Collection<String> values);

    void setAttributes(String repoKey, String path, Map<String, String> keyValueMap);

    void addAttribute(String repoKey, String path, String key, boolean isInternal, String... values);

    void removeAttribute(String repoKey, String path, String key);

    void removeAttributeValues(String repoKey, String path, String key, String... values);

    void removeAllAttributes(String repoKey, String path);
}
