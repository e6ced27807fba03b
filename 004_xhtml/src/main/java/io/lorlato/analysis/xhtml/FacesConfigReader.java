package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;

import java.util.List;
import java.util.function.BiFunction;

/** Reads the bean-related declarations of one faces-config XML file into a {@link BeanIndex}. */
final class FacesConfigReader {

    private FacesConfigReader() {
    }

    /**
     * Calls {@code managedBean} with the name and class of each {@code <managed-bean>}, and records
     * resource-bundle variables, custom EL resolvers and incomplete managed beans in the index.
     */
    static void read(SourceText facesConfig, BeanIndex index, BiFunction<String, String, ?> managedBean) {
        XhtmlScanner.Result scan = XhtmlScanner.scan(facesConfig.text());
        List<XhtmlScanner.Text> texts = scan.texts();
        List<XhtmlScanner.Element> elements = scan.elements();
        for (int i = 0; i < elements.size(); i++) {
            XhtmlScanner.Element e = elements.get(i);
            switch (e.localName()) {
                case "managed-bean" -> {
                    String name = child(texts, elements, i, "managed-bean-name");
                    String type = child(texts, elements, i, "managed-bean-class");
                    if (name == null || type == null) {
                        index.note(facesConfig.path() + ": managed-bean without "
                                + (name == null ? "managed-bean-name" : "managed-bean-class") + " is ignored");
                    } else {
                        managedBean.apply(name, type);
                    }
                }
                case "resource-bundle" -> {
                    String var = child(texts, elements, i, "var");
                    if (var != null) {
                        index.addBundleVariable(var);
                    }
                }
                case "el-resolver" -> index.customResolvers();
                default -> {
                }
            }
        }
    }

    /**
     * The trimmed text, as the scanner reads it, of the first direct child named {@code name}, or
     * null when absent or blank.
     */
    private static String child(List<XhtmlScanner.Text> texts, List<XhtmlScanner.Element> elements, int parent,
                                String name) {
        XhtmlScanner.Element p = elements.get(parent);
        for (int i = parent + 1; i < elements.size() && elements.get(i).start() < p.contentEnd(); i++) {
            XhtmlScanner.Element c = elements.get(i);
            if (c.depth() == p.depth() + 1 && c.localName().equals(name)) {
                StringBuilder raw = new StringBuilder();
                for (XhtmlScanner.Text t : texts) {
                    if (t.start() >= c.end() && t.end() <= c.contentEnd()) {
                        raw.append(t.text());
                    }
                }
                String value = raw.toString().trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }
}
