// Stand-in for the host server's query comparator enum: only the comparators this library's queries use.
package org.talleto.aql.model;

public enum AqlComparatorEnum {
    equals("$eq"),
    matches("$match"),
    notMatches("$nmatch"),
    greaterEquals("$gte");

    public final String signature;

    AqlComparatorEnum(String signature) {
        this.signature = signature;
    }
}
