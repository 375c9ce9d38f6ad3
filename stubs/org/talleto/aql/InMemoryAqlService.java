// Stand-in for the host server's query service: evaluates the recorded "items" query tree over the
// in-memory repository files and folders.
package org.talleto.aql;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.api.internal.AqlBase.AndClause;
import org.talleto.aql.api.internal.AqlBase.Clause;
import org.talleto.aql.api.internal.AqlBase.CompoundClause;
import org.talleto.aql.api.internal.AqlBase.CriteriaClause;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.repo.service.InMemoryRepositoryService.Node;

/**
 * Fields: repo, path ("." at the root), name, type, depth (path elements), id, property.key and
 * property. Comparators: equals, matches and notMatches ('*' and '?'), greaterEquals. Without a
 * type criterion only files match, as on the server. Rows carry all fields.
 */
@Component
@RequiredArgsConstructor
public class InMemoryAqlService implements AqlService {

    private final InMemoryRepositoryService repositories;

    @Override
    public AqlEagerResult<AqlItem> executeQueryEager(AqlBase<?> query) {
        return new AqlEagerResult<>(run(query));
    }

    @Override
    public AqlLazyResult<AqlItem> executeQueryLazy(AqlBase<?> query) {
        // Every matching row is computed into a list before this lazy result is built, unlike the
        // server, whose lazy result reads rows from its database as they are requested.
        return new AqlLazyResult<>(run(query));
    }

    private List<AqlItem> run(AqlBase<?> query) {
        Clause<?> filter = query.getFilter() == null ? new AndClause<>() : query.getFilter();
        boolean typed = hasType(filter);
        Stream<AqlItem> rows = repositories.allNodes().stream()
                .filter(n -> (typed || !n.isFolder()) && matches(filter, n))
                .map(InMemoryAqlService::row);
        if (query.getOffset() != null) {
            rows = rows.skip(query.getOffset());
        }
        return (query.getLimit() != null ? rows.limit(query.getLimit()) : rows).toList();
    }

    private static boolean hasType(Clause<?> clause) {
        return clause instanceof CompoundClause<?> c ? c.getClauses().stream().anyMatch(InMemoryAqlService::hasType)
                : "type".equals(((CriteriaClause<?>) clause).getField());
    }

    private static boolean matches(Clause<?> clause, Node node) {
        if (clause instanceof CompoundClause<?> c) {
            Stream<? extends Clause<?>> children = c.getClauses().stream();
            return c instanceof AndClause ? children.allMatch(x -> matches(x, node))
                    : children.anyMatch(x -> matches(x, node));
        }
        CriteriaClause<?> criteria = (CriteriaClause<?>) clause;
        String value = String.valueOf(criteria.getValue());
        if (criteria.getField().startsWith("property")) {
            Stream<String> candidates = criteria.getPropertyKey() != null
                    ? node.getProperties().get(criteria.getPropertyKey()).stream()
                    : node.getProperties().asMap().keySet().stream();
            return switch (criteria.getComparator()) {
                case notMatches -> candidates.noneMatch(v -> wildcard(value, v));
                case matches -> candidates.anyMatch(v -> wildcard(value, v));
                default -> candidates.anyMatch(value::equals);
            };
        }
        if (criteria.getField().equals("type") && value.equals(AqlItemTypeEnum.any.signature)) {
            return true;
        }
        Object field = field(criteria.getField(), node);
        return switch (criteria.getComparator()) {
            case equals -> Objects.equals(String.valueOf(field), value);
            case matches -> wildcard(value, String.valueOf(field));
            case notMatches -> !wildcard(value, String.valueOf(field));
            case greaterEquals -> ((Number) field).longValue() >= ((Number) criteria.getValue()).longValue();
        };
    }

    private static boolean wildcard(String pattern, String value) {
        String regex = Stream.of(pattern.split("((?<=[*?])|(?=[*?]))"))
                .map(p -> p.equals("*") ? ".*" : p.equals("?") ? "." : Pattern.quote(p))
                .reduce("", String::concat);
        return value.matches(regex);
    }

    private static Object field(String name, Node node) {
        String parent = node.getRepoPath().getParent().getPath();
        return switch (name) {
            case "repo" -> node.getRepoPath().getRepoKey();
            case "path" -> parent.isEmpty() ? "." : parent;
            case "name" -> node.getRepoPath().getName();
            case "type" -> node.isFolder() ? "folder" : "file";
            case "depth" -> node.getRepoPath().getPath().split("/").length;
            case "id" -> node.getId();
            default -> throw new IllegalArgumentException("Unknown field " + name);
        };
    }

    private static AqlItem row(Node node) {
        return new AqlItem(node.getId(), (String) field("repo", node), (String) field("path", node),
                node.getRepoPath().getName(), node.isFolder() ? AqlItemTypeEnum.folder : AqlItemTypeEnum.file,
                (Integer) field("depth", node), node.getContent() == null ? 0 : node.getContent().length,
                new Date(node.getCreated()), new Date(node.getModified()), new Date(node.getModified()),
                node.getCreatedBy(), node.getModifiedBy(), node.getOriginals().get(ChecksumType.md5),
                node.getChecksums().get(ChecksumType.md5), node.getOriginals().get(ChecksumType.sha1),
                node.getChecksums().get(ChecksumType.sha1), node.getChecksums().get(ChecksumType.sha256));
    }
}
