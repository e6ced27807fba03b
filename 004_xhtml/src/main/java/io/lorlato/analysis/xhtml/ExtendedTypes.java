package io.lorlato.analysis.xhtml;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

/** The simple class names a Java source extends, implements or instantiates. */
final class ExtendedTypes {

    private ExtendedTypes() {
    }

    /** Every name {@link BeanIndex#mayExtendExactClass} would look up in {@code javaText}. */
    static Set<String> of(String javaText) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = BeanIndex.EXTENDS.matcher(javaText);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }
}
