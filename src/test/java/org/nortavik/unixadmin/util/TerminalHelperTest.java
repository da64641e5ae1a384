/*
 * Unit checks of the terminal text helpers: ANSI colour codes mapped to Android colours, escape
 * sequences turned into spans or removed, and the StringUtil routines for text differences and
 * exception messages.
 */
package org.nortavik.unixadmin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalHelperTest {

    @Test
    public void colourCodesMapToColours() {
        assertEquals(Color.RED, TerminalHelper.getFColor("31"));
        assertEquals(Color.WHITE, TerminalHelper.getFColor("37"));
        assertEquals(Color.BLACK, TerminalHelper.getFColor("30"));
        // Any code outside the mapped ranges falls back to black.
        assertEquals(Color.BLACK, TerminalHelper.getFColor("x"));
        assertEquals(Color.CYAN, TerminalHelper.getBColor("46"));
        assertEquals(Color.WHITE, TerminalHelper.getBColor("47"));
    }

    @Test
    public void colorizeSpansOnlyTheColouredText() {
        // 01 sets bold, 33 a yellow foreground and 44 a blue background, and 0 resets them. So
        // each span covers only "warn", between the code and the reset.
        Spanned out = (Spanned) TerminalHelper.colorize("a\u001B[01;33;44mwarn\u001B[0mb");
        ForegroundColorSpan fg = out.getSpans(0, out.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.YELLOW, fg.getForegroundColor());
        assertEquals(Color.BLUE, out.getSpans(0, out.length(), BackgroundColorSpan.class)[0].getBackgroundColor());
        assertEquals(Typeface.BOLD, out.getSpans(0, out.length(), StyleSpan.class)[0].getStyle());
        assertEquals("warn", out.subSequence(out.getSpanStart(fg), out.getSpanEnd(fg)).toString());
    }

    @Test
    public void controlSequencesAreRemoved() {
        // Clear-screen, cursor moves, erase-line, bracketed-paste mode and reset sequences are all
        // dropped, while the plain space between them survives.
        assertEquals("ab c", TerminalHelper.removeSpecSimbols("\u001B[2Ja\u001B[1;1Hb\u001B[K \u001B[?2004hc\u001B[0m").toString());
        assertEquals("plain", TerminalHelper.removeSpecSimbols("plain").toString());
    }

    @Test
    public void differenceIsTheTailOfTheLongerText() {
        assertEquals("lo", StringUtil.difference("hel", "hello"));
        // When one text starts with the other, the result is the tail of the longer one, whichever
        // argument comes first.
        assertEquals("lo", StringUtil.difference("hello", "hel"));
        // The result is null when the texts diverge, when either is null, or when the first is
        // empty.
        assertNull(StringUtil.difference("abc", "abd"));
        assertNull(StringUtil.difference(null, "a"));
        assertNull(StringUtil.difference("", "a"));
        // Only the text after the colon is kept, leading space included. Text without a colon is
        // returned whole.
        assertEquals(" Auth fail", StringUtil.getMainInfoFromException("com.jcraft.jsch.JSchException: Auth fail"));
        assertEquals("plain", StringUtil.getMainInfoFromException("plain"));
    }
}
