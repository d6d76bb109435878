/*
 * Pins down how PromptTextTrimmer fits text into a budget, counted either in chars or in code
 * points, by keeping a head and a tail joined by an ellipsis, or only a tail for small budgets.
 */
package nie.translator.rtranslator.tools.llm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromptTextTrimmerTest {
    @Test
    public void keepsHeadAndTailWithinTheBudget() {
        String text = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The text has 62 chars. With a budget of 31 it becomes 12 head chars, "…" and 18 tail
        // chars, 12 + 1 + 18 = 31.
        String fitted = PromptTextTrimmer.fitToCharBudget(text, 31);
        assertEquals("0123456789ab…IJKLMNOPQRSTUVWXYZ", fitted);
        // Text already under the budget comes back with its surrounding spaces trimmed.
        assertEquals("  short  ".trim(), PromptTextTrimmer.fitToCharBudget("  short  ", 31));
        // A zero budget gives an empty string.
        assertEquals("", PromptTextTrimmer.fitToCharBudget(text, 0));
    }

    @Test
    public void smallBudgetsKeepTheTailFromASentenceStart() {
        // The 32-char input with a budget of 23 keeps only "Second sentence here.", 21 chars,
        // starting at a sentence boundary, with no head and no ellipsis.
        assertEquals("Second sentence here.",
                PromptTextTrimmer.fitToCharBudget("First one. Second sentence here.", 23));
    }

    @Test
    public void codePointBudgetNeverSplitsASurrogatePair() {
        String emoji = "😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀😀";
        // Each emoji is a surrogate pair of two chars. A budget of 10 code points yields 4 emoji,
        // the ellipsis and 5 emoji.
        String fitted = PromptTextTrimmer.fitToCodePointBudget(emoji, 10);
        assertEquals(10, fitted.codePointCount(0, fitted.length()));
        assertEquals("😀😀😀😀…😀😀😀😀😀", fitted);
    }
}
