// Stand-in for the host server's properties implementation: a key to value-set multimap keeping
// insertion order.
package org.talleto.properties;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import org.talleto.md.Properties;

public class PropertiesImpl implements Properties {

    private final SetMultimap<String, String> props = LinkedHashMultimap.create();

    @Override
    public boolean put(String key, String value) {
        return props.put(key, value);
    }

    @Override
    public boolean containsKey(String key) {
        return props.containsKey(key);
    }

    @Override
    public Set<String> get(String key) {
        return props.get(key);
    }

    @Override
    public String getFirst(String key) {
        Set<String> values = props.get(key);
        return values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public boolean isEmpty() {
        return props.isEmpty();
    }

    @Override
    public Map<String, Collection<String>> asMap() {
        return props.asMap();
    }

    @Override
    public Set<String> removeAll(String key) {
        return props.removeAll(key);
    }

    @Override
    public boolean putAll(String key, Iterable<? extends String> values) {
        return props.putAll(key, values);
    }

    @Override
    public boolean putAll(Multimap<? extends String, ? extends String> multimap) {
        return props.putAll(multimap);
    }

    @Override
    public boolean putAll(Map<String, String> map) {
        boolean changed = false;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            changed |= props.put(entry.getKey(), entry.getValue());
        }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof PropertiesImpl && props.equals(((PropertiesImpl) o).props);
    }

    @Override
    public int hashCode() {
        return props.hashCode();
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
