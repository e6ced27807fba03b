package io.lorlato.api;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which files the analyses can review.
 */
public final class ReviewableFiles {

    /** The SQL mapper dialects: MyBatis {@code <mapper>} files and legacy iBATIS {@code <sqlMap>} files. */
    public enum MapperDialect { MYBATIS, IBATIS }

    /** The prolog (XML declaration, comments, processing instructions, DOCTYPE), then the first element's name. */
    private static final Pattern ROOT = Pattern.compile(
            "\\A\\uFEFF?(?:\\s+|<\\?.*?\\?>|<!--.*?-->|<!DOCTYPE(?:[^\\[>]|\\[.*?\\])*>)*<([\\w.:-]+)",
            Pattern.DOTALL);

    private ReviewableFiles() {
    }

    /** Whether {@code path} names an XML file, in any case. */
    public static boolean isXml(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    /** The dialect of a mapper file from its root element, or null when the text is not a mapper. */
    public static MapperDialect mapperDialect(String text) {
        Matcher m = ROOT.matcher(text);
        if (!m.lookingAt()) {
            return null;
        }
        return switch (m.group(1)) {
            case "mapper" -> MapperDialect.MYBATIS;
            case "sqlMap" -> MapperDialect.IBATIS;
            default -> null;
        };
    }
}
