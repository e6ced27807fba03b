package io.lorlato.analysis.java;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;

/** Static knowledge about SQL text. */
final class SqlText {

    private SqlText() {
    }

    /**
     * The text of a compile-time constant expression, or {@code null} when any part of it is only
     * known at run time. An {@code InfixExpression}'s operands fold only when every one is
     * constant. When {@code bindings} is false only literal nodes are read, for a context with no
     * binding resolution.
     */
    static String constant(Expression e, boolean bindings) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (bindings) {
            // The result is null for a non-constant expression, and non-String values are ignored.
            // Either way the literal checks below still run.
            Object v = x.resolveConstantExpressionValue();
            if (v instanceof String s) {
                return s;
            }
        }
        if (x instanceof StringLiteral s) {
            return s.getLiteralValue();
        }
        if (x instanceof TextBlock t) {
            return t.getLiteralValue();
        }
        if (x instanceof InfixExpression ie && ie.getOperator() == InfixExpression.Operator.PLUS) {
            StringBuilder sb = new StringBuilder();
            // A chain like "a" + "b" + "c" is a single InfixExpression: the left and right
            // operands, then "c" among the extended operands.
            String l = constant(ie.getLeftOperand(), bindings);
            String r = constant(ie.getRightOperand(), bindings);
            if (l == null || r == null) {
                return null;
            }
            sb.append(l).append(r);
            for (Object o : ie.extendedOperands()) {
                String more = constant((Expression) o, bindings);
                if (more == null) {
                    return null;
                }
                sb.append(more);
            }
            return sb.toString();
        }
        return null;
    }

    /** The value of a constant int expression, or {@code null} when it is not one. */
    static Integer constantInt(Expression e, boolean bindings) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (bindings) {
            Object v = x.resolveConstantExpressionValue();
            if (v instanceof Integer i) {
                return i;
            }
        }
        // Only plain decimal tokens are read. Hex, octal (a leading zero), underscores and
        // suffixes return null, and so does an overflowing value such as 9999999999.
        if (x instanceof NumberLiteral n && n.getToken().matches("0|[1-9]\\d*")) {
            try {
                return Integer.valueOf(n.getToken());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The {@code ?} markers in a statement, skipping the ones inside string literals, quoted
     * identifiers and comments.
     */
    static int placeholders(String sql) {
        int count = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // An unterminated quote runs j to the end, so the rest of the text is skipped and
            // nothing in it is counted.
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < sql.length()) {
                    if (sql.charAt(j) != c) {
                        j++;
                        continue;
                    }
                    if (j + 1 < sql.length() && sql.charAt(j + 1) == c) {
                        j += 2; // a doubled quote is an escaped quote inside the literal
                        continue;
                    }
                    break;
                }
                i = j + 1;
                continue;
            }
            if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                int nl = sql.indexOf('\n', i);
                // A line comment runs up to and including the newline, or to the end of the text.
                i = nl < 0 ? sql.length() : nl + 1;
                continue;
            }
            if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // An unterminated block comment ends the scan.
                i = end < 0 ? sql.length() : end + 2;
                continue;
            }
            if (c == '?') {
                count++;
            }
            i++;
        }
        return count;
    }

    /** Whether a statement uses Spring's {@code :name} named-parameter syntax. */
    static boolean hasNamedParameters(String sql) {
        // Single-quoted literals are blanked first, so ':x' inside a string does not count. [^:]
        // rejects casts such as x::int and needs a character before the colon, so ":id" at offset
        // 0 does not match.
        return sql.replaceAll("'(?:[^']|'')*'", "''").matches("(?s).*[^:]:[A-Za-z_][A-Za-z0-9_]*.*");
    }
}
