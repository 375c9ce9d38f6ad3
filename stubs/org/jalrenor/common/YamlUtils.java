// Stand-in for the host server's YAML helper: only the members this library calls.
package org.jalrenor.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

/**
 * A YAML object mapper (block style, no "---" document start), shared by all callers.
 */
public final class YamlUtils {

    private static final ObjectMapper INSTANCE = YAMLMapper.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build();

    private YamlUtils() {
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
