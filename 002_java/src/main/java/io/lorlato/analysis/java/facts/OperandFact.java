package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** One operand of a kept expression, with the symbol fact the rules look at. */
public record OperandFact(String text, String typeName, ElementKind kind, SymbolRead read,
                          boolean constant, Purity purity, SourceRange range,
                          Object constantValue) {}
