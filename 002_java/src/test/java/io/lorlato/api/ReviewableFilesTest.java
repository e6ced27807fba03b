/*
 * Checks that mapperDialect names a mapper by its root element after the XML declaration, comments
 * and DOCTYPE, and returns null for configuration files and other roots. It also checks isXml's
 * extension test.
 */
package io.lorlato.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReviewableFilesTest {

    @Test
    void mapperDialectReadsTheRootAfterTheProlog() {
        assertEquals(ReviewableFiles.MapperDialect.MYBATIS, ReviewableFiles.mapperDialect(
                "<?xml version=\"1.0\"?>\n<!-- c -->\n<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" "
                        + "\"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n<mapper namespace=\"a.B\"></mapper>"));
        assertEquals(ReviewableFiles.MapperDialect.IBATIS, ReviewableFiles.mapperDialect("<sqlMap namespace=\"x\"/>"));
        // sqlMapConfig and configuration hold sqlMap or mapper only as nested elements, so only
        // the root counts and both give null.
        assertNull(ReviewableFiles.mapperDialect("<sqlMapConfig><sqlMap resource=\"a.xml\"/></sqlMapConfig>"));
        assertNull(ReviewableFiles.mapperDialect("<configuration><mappers><mapper resource=\"a.xml\"/></mappers></configuration>"));
        assertNull(ReviewableFiles.mapperDialect("<beans/>"));
        // The extension test ignores case, and .xhtml does not count as XML.
        assertTrue(ReviewableFiles.isXml("a/B.XML"));
        assertFalse(ReviewableFiles.isXml("a/B.xhtml"));
    }
}
