// Stand-in for the host server's repository-metadata index event: a value object, equal by type and path.
package org.jalrenor.repomd;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A request to (re)index, add or remove one path of a repository. Equal events collapse in a set.
 */
@Getter
@ToString
@EqualsAndHashCode
public class IndexEvent {

    public enum Type {
        ADD, REMOVE, UPDATE
    }

    private final Type type;
    private final String repoKey;
    private final String path;

    public IndexEvent(Type type, String repoKey, String path) {
        this.type = type;
        this.repoKey = repoKey;
        this.path = path;
    }
}
