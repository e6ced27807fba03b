/*
 * Lists the kinds of member a MemberFact can take.
 */
package io.lorlato.analysis.java.facts;

public enum MemberKind { METHOD, CONSTRUCTOR, INITIALIZER, STATIC_INITIALIZER, FIELD, ENUM_CONSTANT, ANNOTATION_MEMBER }
