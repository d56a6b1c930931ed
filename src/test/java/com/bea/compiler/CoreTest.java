package com.bea.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javelin.jsp.tag.TagAttrInfoEx;

import org.junit.Test;

/**
 * The rules of the basic pieces that the parser and the languages rest on.
 */
public class CoreTest
{
    @Test
    public void lineInfoEndsLinesBeforeTheirBreaks()
    {
        TokenStream ts = new TokenStream(new TextBuffer("ab\r\ncd\n\nef"), new DiagnosticList());
        ILineInfo li = ts.getAbsoluteLineInfo();
        assertEquals(4, li.getNumLines());
        assertEquals(0, li.getStartingOffset(0));
        assertEquals(2, li.getEndingOffset(0));
        assertEquals(4, li.getStartingOffset(1));
        assertEquals(6, li.getEndingOffset(1));
        assertEquals(8, li.getEndingOffset(2) + 1);
        assertEquals(10, li.getEndingOffset(3));
        assertEquals(4, ts.getLineNumber(9));
        assertEquals(0, new TokenStream(new TextBuffer(""), new DiagnosticList()).getAbsoluteLineInfo().getNumLines());
    }

    @Test
    public void regionBufferMapsBackToFileOffsets()
    {
        TextBuffer region = new TextBuffer("a<b", new int[] {10, 11, 15}, 16);
        assertEquals(11, region.getFileOffset(1));
        assertEquals(16, region.getFileOffset(3));
        assertEquals(7, new TextBuffer("abcdefgh").getFileOffset(7));
    }

    @Test
    public void diagnosticListIsReadOnlyAfterItsStreamIs()
    {
        TokenStream ts = new TokenStream(new TextBuffer("x"), new DiagnosticList());
        ts.getDiagnosticList().add(0, 1, "id", null, Diagnostic.Severity.ERROR);
        ts.setReadOnly();
        assertTrue(ts.getDiagnosticList().isReadOnly());
        try {
            ts.getDiagnosticList().add(0, 1, "id", null, Diagnostic.Severity.ERROR);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, ts.getDiagnosticList().getDiagnostics().size());
    }

    @Test
    public void attributePropertiesSurviveWriteAndRead() throws Exception
    {
        TagAttrInfoEx attr = new TagAttrInfoEx("value", true, "int", null, false, "the value");
        attr.setPropertyEx("hidden", "true");
        attr.setPropertyEx("language", "el");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        attr.write(out);
        out.close();
        TagAttrInfoEx copy = TagAttrInfoEx.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(attr, copy);
        assertEquals(attr.hashCode(), copy.hashCode());
        assertEquals("el", copy.getPropertyEx("language"));
        assertTrue(copy.isHidden());
    }
}
