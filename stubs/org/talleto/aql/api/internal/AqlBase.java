// Stand-in for the host server's query builder base: records the query tree (filter clauses,
// included fields, offset, limit, distinct) so that it can be read back and evaluated.
package org.talleto.aql.api.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.Getter;
import org.talleto.aql.model.AqlComparatorEnum;

/**
 * A query over one domain (e.g. "items"). The filter is a tree of {@link Clause}s: {@link AndClause} and
 * {@link OrClause} hold child clauses, {@link CriteriaClause} is a leaf comparing one field to a value.
 */
@Getter
public abstract class AqlBase<T extends AqlBase<T>> {

    private final String domain;
    /** False when the query was created "with empty results": only the included fields are returned. */
    private final boolean includeDefaultFields;
    private Clause<T> filter;
    private final List<String> includeFields = new ArrayList<>();
    private Integer offset;
    private Integer limit;
    private boolean distinct = true;

    protected AqlBase(String domain, boolean includeDefaultFields) {
        this.domain = domain;
        this.includeDefaultFields = includeDefaultFields;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T filter(Clause<T> filter) {
        this.filter = filter;
        return self();
    }

    public T include(Field<?>... fields) {
        for (Field<?> field : fields) {
            if (!includeFields.contains(field.getName())) {
                includeFields.add(field.getName());
            }
        }
        return self();
    }

    public T offset(int offset) {
        this.offset = offset;
        return self();
    }

    public T limit(int limit) {
        this.limit = limit;
        return self();
    }

    public T distinct(boolean distinct) {
        this.distinct = distinct;
        return self();
    }

    public List<String> getIncludeFields() {
        return Collections.unmodifiableList(includeFields);
    }

    @SafeVarargs
    public static <T> AndClause<T> and(Clause<T>... clauses) {
        AndClause<T> and = new AndClause<>();
        Arrays.stream(clauses).forEach(and::append);
        return and;
    }

    @SafeVarargs
    public static <T> OrClause<T> or(Clause<T>... clauses) {
        OrClause<T> or = new OrClause<>();
        Arrays.stream(clauses).forEach(or::append);
        return or;
    }

    /**
     * Renders the query in its textual form, e.g.
     * {@code items.find({"$and":[{"repo":{"$eq":"libs"}}]}).include("name").offset(0).limit(10)};
     * a positive {@code spaces} pretty-prints the filter.
     */
    public String toNative(int spaces) {
        ObjectMapper mapper = new ObjectMapper();
        if (spaces > 0) {
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
        }
        StringBuilder sb = new StringBuilder(domain).append(".find(");
        try {
            sb.append(mapper.writeValueAsString(filter == null ? JsonNodeFactory.instance.objectNode() : filter.toJson()));
            sb.append(")");
            if (!includeFields.isEmpty()) {
                ArrayNode fields = JsonNodeFactory.instance.arrayNode();
                includeFields.forEach(fields::add);
                String list = new ObjectMapper().writeValueAsString(fields);
                sb.append(".include(").append(list, 1, list.length() - 1).append(")");
            }
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        if (!distinct) {
            sb.append(".distinct(false)");
        }
        if (offset != null) {
            sb.append(".offset(").append(offset).append(")");
        }
        if (limit != null) {
            sb.append(".limit(").append(limit).append(")");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toNative(0);
    }

    /** A node of the filter tree. */
    public abstract static class Clause<T> {
        public abstract ObjectNode toJson();
    }

    /** Leaf: compares one field (see {@link Field}) with a value. */
    @Getter
    public static class CriteriaClause<T> extends Clause<T> {
        /** Field name, e.g. "repo", "path", "name", "type", "depth", "id", "property.key" or "property". */
        private final String field;
        /** Only for field "property": the property key whose values are compared with {@link #value}. */
        private final String propertyKey;
        private final AqlComparatorEnum comparator;
        private final Object value;

        public CriteriaClause(String field, String propertyKey, AqlComparatorEnum comparator, Object value) {
            this.field = field;
            this.propertyKey = propertyKey;
            this.comparator = comparator;
            this.value = value;
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode comparison = JsonNodeFactory.instance.objectNode();
            if (value instanceof Number) {
                comparison.put(comparator.signature, ((Number) value).longValue());
            } else {
                comparison.put(comparator.signature, value == null ? null : value.toString());
            }
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.set(propertyKey != null ? "@" + propertyKey : field, comparison);
            return node;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** Inner node holding child clauses. */
    public abstract static class CompoundClause<T> extends Clause<T> {
        private final List<Clause<T>> clauses = new ArrayList<>();

        public CompoundClause<T> append(Clause<T> clause) {
            clauses.add(clause);
            return this;
        }

        public List<Clause<T>> getClauses() {
            return Collections.unmodifiableList(clauses);
        }

        protected abstract String operator();

        @Override
        public ObjectNode toJson() {
            ArrayNode children = JsonNodeFactory.instance.arrayNode();
            clauses.forEach(c -> children.add(c.toJson()));
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.set(operator(), children);
            return node;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** Matches when every child clause matches (an empty one matches everything). */
    public static class AndClause<T> extends CompoundClause<T> {
        @Override
        protected String operator() {
            return "$and";
        }
    }

    /** Matches when at least one child clause matches (an empty one matches nothing). */
    public static class OrClause<T> extends CompoundClause<T> {
        @Override
        protected String operator() {
            return "$or";
        }
    }

    /** A field of the domain, used both to build criteria and to name included fields. */
    @Getter
    public static class Field<T> {
        private final String name;

        public Field(String name) {
            this.name = name;
        }

        public CriteriaClause<T> equal(Object value) {
            return new CriteriaClause<>(name, null, AqlComparatorEnum.equals, value);
        }

        public CriteriaClause<T> matches(String pattern) {
            return new CriteriaClause<>(name, null, AqlComparatorEnum.matches, pattern);
        }

        public CriteriaClause<T> notMatches(String pattern) {
            return new CriteriaClause<>(name, null, AqlComparatorEnum.notMatches, pattern);
        }

        public CriteriaClause<T> greaterEquals(int value) {
            return new CriteriaClause<>(name, null, AqlComparatorEnum.greaterEquals, value);
        }
    }

    /** The properties of an item: criteria on a property key, or on the values of one key. */
    public static class PropertyField<T> {

        /** Criteria on the property keys (field "property.key"). */
        public Field<T> key() {
            return new Field<>("property.key");
        }

        /** Criteria on the values of property {@code key} (field "property"). */
        public CriteriaClause<T> property(String key, AqlComparatorEnum comparator, String value) {
            return new CriteriaClause<>("property", key, comparator, value);
        }
    }
}
