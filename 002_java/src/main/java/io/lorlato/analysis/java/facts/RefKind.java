package io.lorlato.analysis.java.facts;

/** The kind of declaration a symbol occurrence refers to. */
public enum RefKind { LOCAL_VARIABLE, PARAMETER, INSTANCE_FIELD, STATIC_FIELD, UNKNOWN }
