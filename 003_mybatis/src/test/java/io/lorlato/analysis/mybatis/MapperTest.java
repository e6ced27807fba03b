/*
 * Runs MapperAnalyzer over inline mapper XML and checks what it returns: the dialect, the
 * namespace, the statements, the substitutions with their kinds and places, the notes and the
 * resource quality. DynamicWhereAnalyzer then takes those facts and reports statements whose WHERE
 * can disappear, each with a witness of test outcomes, plus the tests it cannot evaluate and its
 * limitations.
 */
package io.lorlato.analysis.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.ReviewableFiles;
import java.util.List;
import org.junit.jupiter.api.Test;

class MapperTest {

    /**
     * Every mapper under test is analysed as a SourceText at path m.xml.
     */
    private static MapperFacts analyze(String xml) {
        return MapperAnalyzer.analyze(SourceText.of("m.xml", xml));
    }

    @Test
    void myBatisMapperSubstitutions() {
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <mapper namespace="a.UserMapper">
                  <sql id="cols">${alias}.id, ${alias}.name</sql>
                  <select id="find">
                    SELECT <include refid="cols"><property name="alias" value="u"/></include>
                    FROM users u ORDER BY ${order} WHERE id = #{id} AND note = '\\${x}'
                  </select>
                  <select id="byIds">
                    SELECT * FROM t WHERE id IN
                    <foreach collection="ids" item="item" index="i">${item}</foreach>
                  </select>
                </mapper>
                """;
        MapperFacts m = analyze(xml);
        assertEquals(ReviewableFiles.MapperDialect.MYBATIS, m.dialect());
        assertEquals("a.UserMapper", m.namespace());
        // A sql fragment counts as a statement, and each signature is namespace#id in document
        // order.
        assertEquals(List.of("a.UserMapper#cols", "a.UserMapper#find", "a.UserMapper#byIds"),
                m.statements().stream().map(s -> s.signature(m.namespace())).toList());
        // Substitutions come in document order: two ${alias} in the fragment, then ${order} and
        // ${item}. #{id} is not one of them. The text block's \\ becomes a single backslash in the
        // XML, so the escaped \${x} is skipped too.
        assertEquals(List.of("alias", "alias", "order", "item"),
                m.substitutions().stream().map(MapperFacts.Substitution::expression).toList());
        // alias is bound by the include's property element, so it is INCLUDE_PROPERTY, while order
        // has no binding and is PARAMETER.
        assertEquals(MapperFacts.Kind.INCLUDE_PROPERTY, m.substitutions().get(0).kind());
        MapperFacts.Substitution order = m.substitutions().get(2);
        // The range offsets index into the original string and cover the whole ${order} token.
        assertEquals("${order}", xml.substring(order.range().startOffset, order.range().endOffset));
        assertEquals(MapperFacts.Kind.PARAMETER, order.kind());
        MapperFacts.Substitution item = m.substitutions().get(3);
        // statement is an index into statements(): cols 0, find 1, byIds 2. The foreach supplies
        // the enclosing element and the loop variables item and i.
        assertEquals(2, item.statement());
        assertEquals(List.of("foreach"), item.elements());
        assertEquals(List.of("item", "i"), item.loopVariables());
        assertEquals(AnalysisQuality.RESOLVED, MapperAnalyzer.resourceFacts(m).quality());
    }

    @Test
    void includePropertyNeedsEveryContextToBindIt() {
        // Fragment "by" is included twice: once with column bound by a property, and once through
        // the qualified refid a.M.by with no property. Because one context leaves it unbound, the
        // substitution counts as PARAMETER.
        MapperFacts m = analyze("""
                <mapper namespace="a.M">
                  <sql id="by">WHERE ${column} = #{v}</sql>
                  <select id="one">SELECT * FROM t <include refid="by"><property name="column" value="name"/></include></select>
                  <select id="two">SELECT * FROM t <include refid="a.M.by"/></select>
                </mapper>
                """);
        assertEquals(MapperFacts.Kind.PARAMETER, m.substitutions().get(0).kind());
    }

    @Test
    void iBatisSqlMapAndNonMappers() {
        // In the iBatis text ${schema} is CONFIGURATION, $order$ is a PARAMETER whose expression
        // is "order", and $$5 yields no substitution, as the two kinds asserted show.
        MapperFacts m = analyze("""
                <sqlMap namespace="Users">
                  <select id="find">SELECT * FROM ${schema}.users ORDER BY $order$ LIMIT $$5</select>
                </sqlMap>
                """);
        assertEquals(ReviewableFiles.MapperDialect.IBATIS, m.dialect());
        assertEquals(List.of(MapperFacts.Kind.CONFIGURATION, MapperFacts.Kind.PARAMETER),
                m.substitutions().stream().map(MapperFacts.Substitution::kind).toList());
        assertEquals("order", m.substitutions().get(1).expression());
        assertTrue(DynamicWhereAnalyzer.analyze(m).risks().isEmpty());

        // A configuration root has no dialect and gives no statements.
        MapperFacts config = analyze("<configuration><mappers><mapper resource=\"a.xml\"/></mappers></configuration>");
        assertEquals(null, config.dialect());
        assertTrue(config.statements().isEmpty());
    }

    @Test
    void malformedMapperIsRecoveredAndGivesNoWitness() {
        // The delete element is never closed, so a XML_MALFORMED note is recorded, quality drops
        // to RECOVERED, and the where check reports no risk but one limitation.
        MapperFacts m = analyze("<mapper namespace=\"a.M\"><delete id=\"d\">DELETE FROM t <where><if test=\"id != null\">id = #{id}</if></where>\n</mapper>");
        assertTrue(m.notes().stream().anyMatch(n -> n.code().equals("XML_MALFORMED")), m.notes().toString());
        assertEquals(AnalysisQuality.RECOVERED, MapperAnalyzer.resourceFacts(m).quality());
        DynamicWhereAnalyzer.Result r = DynamicWhereAnalyzer.analyze(m);
        assertTrue(r.risks().isEmpty());
        assertEquals(1, r.limitations().size());
    }

    @Test
    void dynamicWhereRisks() {
        // In remove the where holds only an if, so when name is null the WHERE vanishes. In touch,
        // set drops the trailing comma. bounded keeps a fixed WHERE and gives no risk. odd's test
        // "size > 3" cannot be evaluated with null parameters, so it is listed as unresolved
        // rather than as a risk.
        DynamicWhereAnalyzer.Result r = DynamicWhereAnalyzer.analyze(analyze("""
                <mapper namespace="a.M">
                  <delete id="remove">DELETE FROM users <where><if test="name != null">name = #{name}</if></where></delete>
                  <update id="touch">UPDATE users <set>seen = 1,</set> <where><if test="id != null and id > 0">id = #{id}</if></where></update>
                  <delete id="bounded">DELETE FROM users WHERE id = #{id} <if test="x != null">AND x = #{x}</if></delete>
                  <delete id="odd">DELETE FROM users <where><if test="size > 3">a = 1</if></where></delete>
                </mapper>
                """));
        assertEquals(2, r.risks().size(), r.risks().toString());
        assertEquals("DELETE FROM users", r.risks().get(0).sql());
        assertEquals("name != null => false", r.risks().get(0).witness());
        assertEquals("UPDATE users SET seen = 1", r.risks().get(1).sql());
        assertEquals(List.of("a.M#odd: Cannot evaluate test with null parameters: size > 3"), r.unresolved());
    }

    @Test
    void chooseRecordsEachDecisionOnce() {
        // The witness lists each decision once, in order: the first when fails, and the second
        // holds and picks the 1=1 branch.
        DynamicWhereAnalyzer.Result r = DynamicWhereAnalyzer.analyze(analyze("""
                <mapper namespace="a.M">
                  <delete id="d">DELETE FROM t <where><choose><when test="name != null">name = #{name}</when><when test="id == null">1=1</when><otherwise>id = #{id}</otherwise></choose></where></delete>
                </mapper>
                """));
        assertEquals("name != null => false; id == null => true", r.risks().get(0).witness());
    }
}
