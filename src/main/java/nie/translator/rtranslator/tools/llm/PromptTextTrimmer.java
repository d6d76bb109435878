/*
 * Shortens prompt text to a length budget. It either keeps a head and a tail joined by a single
 * ellipsis character, or keeps only the tail, starting at a sentence boundary. Input is trimmed
 * first. Null or empty text, or a non-positive budget, yields "".
 */
package nie.translator.rtranslator.tools.llm;

import android.text.TextUtils;

public final class PromptTextTrimmer {

    private static final String ELLIPSIS = "…";

    private PromptTextTrimmer() {
    }

    public static String fitToCharBudget(String text, int maxChars) {
        return fitToCharBudget(text, maxChars, true);
    }

    public static String fitToCharBudget(String text,
                                         int maxChars,
                                         boolean preferHeadAndTail) {
        if (text == null || TextUtils.isEmpty(text) || maxChars <= 0) {
            return "";
        }
        String normalized = text.trim();
        if (normalized.length() <= maxChars) {
            return normalized;
        }
        // Budgets under 24 characters, or callers that disable head-and-tail, keep only the end of
        // the text.
        if (!preferHeadAndTail || maxChars < 24) {
            return truncatePreferTail(normalized, maxChars);
        }
        return truncateHeadAndTail(normalized, maxChars);
    }

    public static String fitToCodePointBudget(String text, int maxCodePoints) {
        if (text == null || TextUtils.isEmpty(text) || maxCodePoints <= 0) {
            return "";
        }
        String normalized = text.trim();
        // Budgets are counted in code points, and offsetByCodePoints is used for every cut, so
        // surrogate pairs are never split.
        int totalCodePoints = normalized.codePointCount(0, normalized.length());
        if (totalCodePoints <= maxCodePoints) {
            return normalized;
        }
        if (maxCodePoints < 8) {
            int safeEndIndex = normalized.offsetByCodePoints(0, maxCodePoints);
            return normalized.substring(0, safeEndIndex);
        }

        int ellipsisCost = 1;
        // Example: a budget of 20 gives a head of max(2, 40 / 5) = 8 code points and a tail of 20
        // - 8 - 1 = 11, which adds up to 20 including the ellipsis.
        int headCodePoints = Math.max(2, (maxCodePoints * 2) / 5);
        int tailCodePoints = maxCodePoints - headCodePoints - ellipsisCost;
        if (tailCodePoints < 2) {
            tailCodePoints = 2;
            headCodePoints = maxCodePoints - tailCodePoints - ellipsisCost;
        }

        int headEndIndex = normalized.offsetByCodePoints(0, headCodePoints);
        int tailStartIndex = normalized.offsetByCodePoints(normalized.length(), -tailCodePoints);
        // If the two segments would touch or overlap, a plain prefix of the budget is returned
        // instead.
        if (tailStartIndex <= headEndIndex) {
            int safeEndIndex = normalized.offsetByCodePoints(0, maxCodePoints);
            return normalized.substring(0, safeEndIndex);
        }

        String head = normalized.substring(0, headEndIndex).trim();
        String tail = normalized.substring(tailStartIndex).trim();
        return head + ELLIPSIS + tail;
    }

    /**
     * Example: maxChars 31 gives a content budget of 30, a head of 12 and a tail of 18. Trimming
     * each piece can only shorten the result.
     */
    private static String truncateHeadAndTail(String normalized, int maxChars) {
        int ellipsisCost = 1;
        int contentBudget = maxChars - ellipsisCost;
        if (contentBudget < 8) {
            return truncatePreferTail(normalized, maxChars);
        }
        int headChars = (contentBudget * 2) / 5;
        int tailChars = contentBudget - headChars;
        String head = normalized.substring(0, Math.min(headChars, normalized.length())).trim();
        // Math.max keeps the tail from starting before the end of the head.
        String tail = normalized.substring(Math.max(headChars, normalized.length() - tailChars)).trim();
        if (head.isEmpty()) {
            return truncatePreferTail(normalized, maxChars);
        }
        if (tail.isEmpty()) {
            return head;
        }
        return head + ELLIPSIS + tail;
    }

    /**
     * Keeps the last maxChars characters and, when a sentence break falls inside the window, drops
     * the partial sentence before it. The cut is made only when more than 8 characters remain
     * after the break.
     */
    private static String truncatePreferTail(String normalized, int maxChars) {
        if (normalized.length() <= maxChars) {
            return normalized;
        }
        String tailWindow = normalized.substring(normalized.length() - maxChars);
        int boundary = findSentenceStart(tailWindow, 0);
        if (boundary > 0 && boundary < tailWindow.length() - 8) {
            return tailWindow.substring(boundary).trim();
        }
        return tailWindow.trim();
    }

    /**
     * Returns the index just after the first newline or ASCII or full-width . ! ? that is not the
     * last character; both branches return that same index. It returns minimumIndex when no such
     * character is found, which the caller reads as no boundary.
     */
    private static int findSentenceStart(String text, int minimumIndex) {
        for (int i = minimumIndex; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '。' || ch == '！' || ch == '？' || ch == '.' || ch == '!' || ch == '?') {
                int next = i + 1;
                if (next < text.length() && Character.isWhitespace(text.charAt(next))) {
                    return next;
                }
                if (next < text.length()) {
                    return next;
                }
            }
        }
        return minimumIndex;
    }
}
