// Stand-in for the host server's YAML helper: only the members this library calls.
package org.jalrenor.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes objects as block-style YAML: the bean is turned into a tree by Jackson, and strings are
 * written double-quoted (JSON escaping, which YAML accepts).
 */
public final class YamlUtils {

    private static final YamlUtils INSTANCE = new YamlUtils();

    private final ObjectMapper mapper = new ObjectMapper();

    private YamlUtils() {
    }

    public static YamlUtils getInstance() {
        return INSTANCE;
    }

    public void writeValue(File file, Object value) throws IOException {
        Files.write(file.toPath(), writeValueAsString(value).getBytes(StandardCharsets.UTF_8));
    }

    public String writeValueAsString(Object value) {
        JsonNode node = mapper.valueToTree(value);
        StringBuilder out = new StringBuilder();
        if (node.isContainerNode() && node.size() > 0) {
            writeContainer(node, 0, out);
        } else {
            out.append(scalar(node)).append('\n');
        }
        return out.toString();
    }

    private void writeContainer(JsonNode node, int indent, StringBuilder out) {
        String pad = " ".repeat(indent);
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                out.append(pad).append(key(field.getKey())).append(':');
                writeChild(field.getValue(), indent, out);
            }
        } else {
            for (JsonNode item : node) {
                out.append(pad).append('-');
                writeChild(item, indent, out);
            }
        }
    }

    private void writeChild(JsonNode child, int indent, StringBuilder out) {
        if (child.isContainerNode() && child.size() > 0) {
            out.append('\n');
            writeContainer(child, indent + 2, out);
        } else {
            out.append(' ').append(scalar(child)).append('\n');
        }
    }

    private String key(String name) {
        // Simple names are written plain, anything else quoted.
        return name.matches("[A-Za-z_][A-Za-z0-9_.-]*") ? name : TextNode.valueOf(name).toString();
    }

    private String scalar(JsonNode node) {
        if (node.isObject()) {
            return "{}";
        }
        if (node.isArray()) {
            return "[]";
        }
        // toString gives JSON text: quoted, escaped strings, plain numbers and booleans, null.
        return node.toString();
    }
}
