// Stand-in for the host server's item properties: a multimap from property key to a set of values.
package org.talleto.md;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;

public interface Properties extends MutablePropertiesInfo {

    boolean containsKey(String key);

    /** The values of the key (empty if absent). */
    Set<String> get(String key);

    /** The first value of the key, or null if absent. */
    String getFirst(String key);

    boolean isEmpty();

    Map<String, Collection<String>> asMap();

    /** Removes the key and returns its former values. */
    Set<String> removeAll(String key);

    boolean putAll(String key, Iterable<? extends String> values);

    boolean putAll(Multimap<? extends String, ? extends String> multimap);

    boolean putAll(Map<String, String> map);
}
