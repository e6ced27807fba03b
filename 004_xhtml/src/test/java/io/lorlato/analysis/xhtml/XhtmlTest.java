/*
 * Tests XhtmlScanner's elements, texts and offsets, and how XhtmlSupport finds Java sources, views
 * and faces-config files under a temporary project. It checks BeanIndexer's index built from Java
 * sources plus faces-config, the type substitution in JavaType, and ClassPathTypes reading the JDK
 * and a jar compiled during the test. It also checks the text filters applied before parsing.
 * Files are written under a fresh JUnit temporary directory for each test.
 */
package io.lorlato.analysis.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XhtmlTest {

    @TempDir
    Path root;

    /**
     * Creates parent directories first, because Files.writeString fails without them, and returns
     * the file's absolute path.
     */
    private Path write(String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    /**
     * Each scanner problem becomes a note with an empty range at its offset, built the same way
     * Example builds its notes.
     */
    private static XhtmlFacts facts(SourceText source) {
        LineIndex lines = new LineIndex(source.text());
        List<XhtmlFacts.Note> notes = XhtmlScanner.scan(source.text()).problems().stream()
                .map(p -> new XhtmlFacts.Note(p.code(), p.message(), lines.range(p.offset(), p.offset()))).toList();
        return new XhtmlFacts(source, lines, notes);
    }

    @Test
    void scanKeepsElementsTextsAndOffsets() {
        String view = "<h:form id=\"f\"><h:outputText value=\"#{cart.total}\"/>Total</h:form>";
        XhtmlScanner.Result r = XhtmlScanner.scan(view);
        // Elements keep their prefixed names and document order. localName drops the prefix, and
        // depth counts from 0 at the root, so outputText is at depth 1.
        assertEquals(List.of("h:form", "h:outputText"), r.elements().stream().map(XhtmlScanner.Element::name).toList());
        XhtmlScanner.Element out = r.elements().get(1);
        assertEquals("outputText", out.localName());
        assertEquals(1, out.depth());
        assertTrue(out.selfClosing());
        XhtmlScanner.Attribute value = out.attribute("value");
        // valueStart and valueEnd leave out the quotes, and contentEnd of the form is where its
        // end tag begins.
        assertEquals("#{cart.total}", view.substring(value.valueStart(), value.valueEnd()));
        assertEquals(view.indexOf("</h:form>"), r.elements().get(0).contentEnd());
        XhtmlScanner.Text text = r.texts().get(0);
        assertEquals("Total", text.text());
        assertEquals("h:form", text.parent());
        assertTrue(r.problems().isEmpty());

        // Closing div while span is still open gives XHTML_MALFORMED.
        List<XhtmlScanner.Problem> unclosed = XhtmlScanner.scan("<div><span>x</div>").problems();
        assertTrue(unclosed.stream().anyMatch(p -> p.code().equals("XHTML_MALFORMED")), unclosed.toString());
    }

    @Test
    void supportFindsProjectFilesAndRatesViews() throws IOException {
        // B.java lies outside the given src/main/java root, and target/x.xhtml is not among the
        // two views found, leaving index and broken.
        write("src/main/java/p/A.java", "package p; class A {}");
        write("target/classes/p/B.java", "package p; class B {}");
        write("src/main/webapp/index.xhtml", "<html><body/></html>");
        write("src/main/webapp/broken.xhtml", "<html><body>");
        write("target/x.xhtml", "<html/>");
        write("src/main/webapp/WEB-INF/faces-config.xml", "<faces-config/>");
        write("src/main/resources/META-INF/faces-config.xml", "<faces-config/>");

        List<SourceText> java = XhtmlSupport.javaSources(root, List.of(Path.of("src/main/java")), StandardCharsets.UTF_8);
        assertEquals(List.of("src/main/java/p/A.java"), java.stream().map(SourceText::path).toList());
        List<SourceText> views = XhtmlSupport.xhtmlSources(root, StandardCharsets.UTF_8);
        assertEquals(2, views.size());
        List<String> configs = List.of("src/main/resources/META-INF/faces-config.xml", "src/main/webapp/WEB-INF/faces-config.xml");
        // The configs are found under webapp WEB-INF and resources META-INF. Their order is not
        // asserted, so both lists are sorted before comparing.
        assertEquals(configs, XhtmlSupport.facesConfigs(root).stream().map(SourceText::path).sorted().toList());
        // Roots relative to the project root, as javaSources takes them.
        assertEquals(configs, XhtmlSupport.facesConfigs(root, List.of(Path.of("src/main/webapp")),
                List.of(Path.of("src/main/resources"))).stream().map(SourceText::path).sorted().toList());

        for (SourceText view : views) {
            // broken.xhtml leaves its tags unclosed, so it rates RECOVERED.
            AnalysisQuality expected = view.path().endsWith("broken.xhtml") ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED;
            assertEquals(expected, XhtmlSupport.resourceFacts(facts(view)).quality(), view.path());
        }
    }

    @Test
    void beanIndexFromSourcesAndFacesConfig() {
        List<SourceText> java = List.of(
                SourceText.of("src/p/Item.java", "package p; public class Item { public String getName() { return null; } }"),
                SourceText.of("src/p/Base.java", "package p; public class Base<T> { public T getSelected() { return null; } }"),
                SourceText.of("src/p/Node.java", "package p; public class Node<T extends Comparable<T>> { public T getValue() { return null; } }"),
                SourceText.of("src/p/Sub.java", "package p; @javax.inject.Named public class Sub<X> extends Node { public X getOwn() { return null; } }"),
                SourceText.of("src/p/Cart.java", """
                        package p;
                        import java.util.List;
                        import javax.inject.Named;
                        @Named
                        public class Cart extends Base<Item> {
                            public List<Item> getItems() { return null; }
                        }
                        """));
        SourceText facesConfig = SourceText.of("WEB-INF/faces-config.xml", """
                <faces-config>
                  <managed-bean><managed-bean-name> legacy </managed-bean-name><managed-bean-class><![CDATA[p.Item]]></managed-bean-class></managed-bean>
                  <managed-bean><managed-bean-name>orphan</managed-bean-name></managed-bean>
                  <application>
                    <resource-bundle><base-name>p.messages</base-name><var><!-- shared -->msg</var></resource-bundle>
                    <el-resolver>p.Resolver</el-resolver>
                  </application>
                </faces-config>
                """);
        BeanIndex index = BeanIndexer.build(java, List.of(facesConfig), "17");

        // @Named on Cart gives the bean "cart". items comes from Cart's own getter, and selected
        // is Base's T, replaced by the Item argument.
        BeanIndex.Bean cart = index.beans("cart").get(0);
        assertEquals("p.Cart", cart.type());
        assertTrue(cart.properties().containsAll(List.of("items", "selected")), cart.properties().toString());
        BeanIndex.TypeModel model = index.model("p.Cart");
        assertEquals(new JavaType.Declared("java.util.List", List.of(new JavaType.Declared("p.Item"))),
                model.propertyTypes().get("items"));
        assertEquals(new JavaType.Declared("p.Item"), model.propertyTypes().get("selected"));
        // Node's T falls back to its bound through the raw supertype; the bound's own T is unknown.
        JavaType comparable = new JavaType.Declared("java.lang.Comparable", Collections.singletonList(null));
        // Sub extends raw Node, so value takes T's bound with an unknown argument. Passing a
        // String for Sub's own X changes nothing, because value does not use X.
        assertEquals(comparable, index.model("p.Sub").propertyTypes().get("value"));
        assertEquals(comparable, index.model("p.Sub").propertyType("value", List.of(new JavaType.Declared("java.lang.String"))));

        // The faces-config name " legacy " is trimmed, the CDATA class is read, and hasMember
        // finds name through Item's getName.
        BeanIndex.Bean legacy = index.beans("legacy").get(0);
        assertEquals("p.Item", legacy.type());
        assertEquals("faces-config", legacy.origin());
        assertTrue(legacy.hasMember("name"));
        // orphan has no class, so it is dropped and gives the single note. The var text skips the
        // comment and yields "msg", and the el-resolver sets hasCustomResolvers.
        assertEquals(List.of(), index.beans("orphan"));
        assertEquals(1, index.notes().size(), index.notes().toString());
        assertEquals(List.of("msg"), List.copyOf(index.bundleVariables()));
        assertTrue(index.hasCustomResolvers());
    }

    @Test
    void substituteFallsBackToTheBound() {
        // With null args, Variable(0) falls back to its bound Number. With args [int], an array of
        // Variable(0) becomes int[]. A negative index gives null.
        List<JavaType> bounds = List.of(new JavaType.Declared("java.lang.Number"));
        JavaType listOfT = new JavaType.Declared("java.util.List", List.of(new JavaType.Variable(0)));
        assertEquals(new JavaType.Declared("java.util.List", List.of(new JavaType.Declared("java.lang.Number"))),
                JavaType.substitute(listOfT, null, bounds));
        assertEquals(new JavaType.ArrayOf(new JavaType.Primitive("int")),
                JavaType.substitute(new JavaType.ArrayOf(new JavaType.Variable(0)), List.of(new JavaType.Primitive("int")), bounds));
        assertNull(JavaType.substitute(new JavaType.Variable(-1), List.of(), bounds));
        assertEquals("java.lang.Integer", new JavaType.Primitive("int").boxed());
    }

    @Test
    void classPathTypesFromTheJdkAndAJar() throws IOException {
        // Types are looked up by slash-separated internal names, the superclass is returned the
        // same way, and an unknown name returns null.
        try (ClassPathTypes jdk = ClassPathTypes.jdkOnly()) {
            ClassPathTypes.Type list = jdk.find("java/util/ArrayList");
            assertEquals("java/util/AbstractList", list.superclass());
            assertTrue(list.methods().contains("add"));
            assertNull(jdk.find("no/such/Type"));
        }
        Path src = write("lib/q/Price.java", "package q; public class Price { public int getAmount() { return 1; } }");
        Path classes = Files.createDirectories(root.resolve("classes"));
        // Compiling needs a JDK system compiler, and 0 means success. The single class file is
        // then packed into lib.jar at its package path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.toString()));
        Path jar = root.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("q/Price.class"));
            out.write(Files.readAllBytes(classes.resolve("q/Price.class")));
            out.closeEntry();
        }
        try (ClassPathTypes types = ClassPathTypes.of(List.of(jar), null, new ClassPathTypes.Cache(), CancelToken.none())) {
            ClassPathTypes.Type price = types.find("q/Price");
            assertNotNull(price);
            assertEquals("q.Price", price.qualifiedName());
            // qualifiedName uses dots, and the property amount comes from getAmount.
            assertTrue(price.properties().contains("amount"));
        }
    }

    @Test
    void cheapFiltersBeforeParsing() {
        // A qualified jakarta @Named passes, but @NamedQuery does not, so a match on the text
        // Named alone is not enough.
        assertTrue(BeanIndexer.mayDeclareBeans("@jakarta.inject.Named(\"x\") class A {}"));
        assertFalse(BeanIndexer.mayDeclareBeans("@NamedQuery class A {}"));
        BeanIndex index = new BeanIndex();
        // mayExtendExactClass is false until Base is registered. After that it matches the
        // qualified "a . Base", even with spaces, but not BaseX.
        assertFalse(index.mayExtendExactClass("class A extends Base {}"));
        index.addUnextended("Base");
        assertTrue(index.mayExtendExactClass("class A extends a . Base {}"));
        assertFalse(index.mayExtendExactClass("class A extends BaseX {}"));
        // Only simple names are kept, taken from extends, implements and new, so p.Base becomes
        // Base.
        assertEquals(java.util.Set.of("Base", "Runnable", "Item"),
                ExtendedTypes.of("class A extends p.Base implements Runnable { Object o = new Item(); }"));
    }
}
