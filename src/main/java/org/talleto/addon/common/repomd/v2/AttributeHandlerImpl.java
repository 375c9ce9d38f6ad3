package org.talleto.addon.common.repomd.v2;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.jalrenor.repomd.v2.AttributeHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exposes repository item properties as key/value attributes, addressed by repository key and
 * path.
 */
@Service
public class AttributeHandlerImpl implements AttributeHandler {

    private final PropertiesService propertiesService;

    @Autowired
    public AttributeHandlerImpl(PropertiesService propertiesService) {
        this.propertiesService = propertiesService;
    }

    @Override
    public String getAttribute(String repoKey, String path, String key) {
        Properties properties = propertiesService.getProperties
                (ArtifactoryRepoService.repoPath(repoKey, path));
        // A missing key gives null, not an empty value.
        if (properties.containsKey(key)) {
            return properties.getFirst(key);
        } else {
            return null;
        }
    }

    @Override
    public Set<String> getAttributes(String repoKey, String path, String key) {
        Properties properties = propertiesService.getProperties
                (ArtifactoryRepoService.repoPath(repoKey, path));
        // A missing key gives null, not an empty set.
        if (properties.containsKey(key)) {
            return properties.get(key);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public Map<String, Collection<String>> getAllAttributes(String repoKey, String path) {
        Properties properties = propertiesService.getProperties(ArtifactoryRepoService.repoPath(repoKey, path));
        // An item with no properties gives null rather than an empty map.
        return !properties.isEmpty() ? properties.asMap() : null;
    }

    @Override
    public void setAttribute(String repoKey, String path, String key, String value) {
        // Set.of rejects null, so a null value throws here instead of clearing the key.
        setProperties(repoKey, path, key, Set.of(value));
    }

    @Override
    public void setAttributeValues(String repoKey, String path, String key, Collection<String> values) {
        setProperties(repoKey, path, key, values);
    }

    @Override
    public void setAttributes(String repoKey, String path, Map<String, String> keyValueMap) {
        setProperties(repoKey, path, keyValueMap);
    }

    @Override
    public void addAttribute(String repoKey, String path, String key, boolean isInternal, String... values) {
        // A null or empty values array does nothing. Duplicate values collapse into one through
        // the set.
        if (ArrayUtils.isNotEmpty(values)) {
            Set<String> valuesToAdd = new HashSet<>(Arrays.asList(values));
            propertiesService.addProperties(ArtifactoryRepoService.repoPath(repoKey, path), key, valuesToAdd, isInternal);
        }
    }

    @Override
    public void removeAttribute(String repoKey, String path, @Nonnull String key) {
        propertiesService.deleteProperty(ArtifactoryRepoService.repoPath(repoKey, path), key);
    }

    @Override
    public void removeAttributeValues(String repoKey, String path, String key, String... values) {
        // A null or empty values array does nothing, so the key is kept.
        if (ArrayUtils.isNotEmpty(values)) {
            Set<String> valuesToRemove = new HashSet<>(Arrays.asList(values));
            propertiesService.removePropertyValues(ArtifactoryRepoService.repoPath(repoKey, path),
                    key, valuesToRemove, true);
        }
    }

    @Override
    public void removeAllAttributes(String repoKey, String path) {
        propertiesService.removeProperties(ArtifactoryRepoService.repoPath(repoKey, path));
    }

    /**
     * Set the value of the property to the collection of values.
     * If the key does not exist, it will be created with the collection of values.
     *
     * @param repoKey - The repository key
     * @param path    - The path to the file
     * @param key     - The key of the property
     * @param values  - The collection of values to set to the property
     */
    private void setProperties(String repoKey, String path, String key, Collection<String> values) {
        // This reads all properties, changes one key and writes the whole set back, so every other
        // key is kept.
        Properties existingProperties = propertiesService.getProperties(ArtifactoryRepoService.repoPath(repoKey, path));
        existingProperties.removeAll(key);
        // Null entries are skipped. An empty or all-null collection leaves the key removed.
        for (Object value : values) {
            if (value != null) {
                existingProperties.put(key, value.toString());
            }
        }

        propertiesService.setProperties(ArtifactoryRepoService.repoPath(repoKey, path), existingProperties, true);
    }

    /**
     * Set the properties to the file with given map of key and values
     * For each key, calling existingProperties.removeAll(key)` first,
     * to remove the existing values and ensure that only the given one is set
     *
     * All properties are set at once, so it is more efficient than calling `setProperties` for each property.
     *
     * @param repoKey   - The repository key
     * @param path - The path to the file
     * @param propsMap - The map of key and values to set to the file
     */
    private void setProperties(String repoKey, String path, Map<String, String> propsMap) {
        Properties finalExistingProperties = propertiesService.getProperties(
                ArtifactoryRepoService.repoPath(repoKey, path));
        // A null value in the map removes that key without setting a new one.
        propsMap.forEach((key, value) -> {
            finalExistingProperties.removeAll(key);
            if (value != null) {
                finalExistingProperties.put(key, value);
            }
        });
        propertiesService.setProperties(ArtifactoryRepoService.repoPath(repoKey, path), finalExistingProperties, true);
    }
}
