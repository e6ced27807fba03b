/*
 * Distinguishes the two accessor shapes an AccessorFact records: getter or setter.
 */
package io.lorlato.analysis.java.facts;

public enum AccessorKind { GETTER, SETTER }
