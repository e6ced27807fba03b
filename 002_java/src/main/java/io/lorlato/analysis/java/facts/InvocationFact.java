/*
 * Describes one method invocation matched by an InvocationKind, with its receiver, argument
 * operands, a flag for a trailing Throwable argument and the enclosing loop. The canonical
 * constructor freezes the argument list; the two shorter constructors and the inLoop factory fill
 * the fields they omit with defaults and all route through it.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * A method invocation the expression family rules look at: the receiver, the method name and the
 * argument expressions.
 */
public record InvocationFact(InvocationKind kind, String memberSignature, SourceRange range,
                             String declaringType, String methodName, String returnType,
                             OperandFact receiver, List<OperandFact> arguments, boolean lastArgumentThrowable,
                             LoopContext loop) {

    /**
     * Arguments become unmodifiable; a null list or null argument throws NullPointerException.
     */
    public InvocationFact {
        arguments = List.copyOf(arguments);
    }

    /**
     * Defaults lastArgumentThrowable to false and loop to null.
     */
    public InvocationFact(InvocationKind kind, String memberSignature, SourceRange range,
                          String declaringType, String methodName, String returnType,
                          OperandFact receiver, List<OperandFact> arguments) {
        this(kind, memberSignature, range, declaringType, methodName, returnType, receiver,
                arguments, false, null);
    }

    /**
     * Keeps the given throwable flag but leaves loop null.
     */
    public InvocationFact(InvocationKind kind, String memberSignature, SourceRange range,
                          String declaringType, String methodName, String returnType,
                          OperandFact receiver, List<OperandFact> arguments,
                          boolean lastArgumentThrowable) {
        this(kind, memberSignature, range, declaringType, methodName, returnType, receiver,
                arguments, lastArgumentThrowable, null);
    }

    /** An invocation inside the given loop. */
    public static InvocationFact inLoop(InvocationKind kind, String memberSignature,
                                        SourceRange range, String declaringType,
                                        String methodName, String returnType,
                                        OperandFact receiver, List<OperandFact> arguments,
                                        LoopContext loop) {
        // The only shortcut that sets a loop, and it always passes lastArgumentThrowable as false.
        return new InvocationFact(kind, memberSignature, range, declaringType, methodName,
                returnType, receiver, arguments, false, loop);
    }
}
