/*
 * Groups the per-file lists of code-pattern facts, one component per fact kind, into a single
 * value that JavaFileFacts holds as its patterns. The compact constructor replaces each list with
 * an unmodifiable one, so later changes to a caller's list do not show through. EMPTY offers a
 * ready bundle for files where no patterns were extracted, letting readers call any accessor
 * without a null check.
 */
package io.lorlato.analysis.java.facts;

import java.util.List;

/**
 * The kept single-dispatch patterns, bundled for reading. {@link #EMPTY} has every list empty.
 */
public record CodePatternFacts(List<ExpressionFact> expressions,
                               List<SelfAssignmentFact> selfAssignments,
                               List<ConditionChainFact> conditionChains,
                               List<InvocationFact> invocations,
                               List<LoopFact> loops, List<FieldFact> fields,
                               List<AccessorFact> accessors,
                               List<KeyedCallFact> keyedCalls,
                               List<SwitchFact> switches,
                               List<TypeFact> types,
                               List<SetterCallFact> setterCalls,
                               List<EmptyBodyFact> emptyBodies,
                               List<IdenticalBranchesFact> identicalBranches,
                               List<MultiplicationFact> multiplications,
                               List<CompilerProblemFact> compilerProblems,
                               List<FieldWriteFact> fieldWrites,
                               List<DoubleCheckedLockingFact> doubleCheckedLocks,
                               List<EmptyCatchFact> emptyCatches,
                               List<EqualsOverloadFact> equalsOverloads,
                               List<FinallyJumpFact> finallyJumps,
                               List<LifecycleFact> lifecycle) {
    /**
     * Built with one List.of() per component in declaration order; adding a component to the
     * record means adding an argument here as well, or this no longer compiles.
     */
    public static final CodePatternFacts EMPTY = new CodePatternFacts(List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), List.of());

    /**
     * No component tolerates null: List.copyOf throws NullPointerException on a null list or a
     * null element, unlike the null defaults JavaFileFacts applies. Each component is copied on
     * its own, so the order of these lines does not matter.
     */
    public CodePatternFacts {
        lifecycle = List.copyOf(lifecycle);
        expressions = List.copyOf(expressions);
        selfAssignments = List.copyOf(selfAssignments);
        conditionChains = List.copyOf(conditionChains);
        invocations = List.copyOf(invocations);
        loops = List.copyOf(loops);
        fields = List.copyOf(fields);
        accessors = List.copyOf(accessors);
        keyedCalls = List.copyOf(keyedCalls);
        switches = List.copyOf(switches);
        types = List.copyOf(types);
        setterCalls = List.copyOf(setterCalls);
        emptyBodies = List.copyOf(emptyBodies);
        identicalBranches = List.copyOf(identicalBranches);
        multiplications = List.copyOf(multiplications);
        compilerProblems = List.copyOf(compilerProblems);
        fieldWrites = List.copyOf(fieldWrites);
        doubleCheckedLocks = List.copyOf(doubleCheckedLocks);
        emptyCatches = List.copyOf(emptyCatches);
        equalsOverloads = List.copyOf(equalsOverloads);
        finallyJumps = List.copyOf(finallyJumps);
    }
}
