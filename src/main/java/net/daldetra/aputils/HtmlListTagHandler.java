/*
 * Turns ul, ol and li tags met while Html parses markup into indented bullet or numbered
 * paragraphs. handleTag keeps a stack of open list tags and, for each open ol, a counter. An
 * opening li leaves a zero-width marker span at the end of the text, and the matching closing li
 * swaps that marker for margin (and bullet) spans over the item's text. Tags must arrive balanced
 * and in document order, since closing steps peek at and pop these stacks.
 */
package net.daldetra.aputils;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import net.daldetra.aputils.utils.AppUtilsKt;

import org.xml.sax.XMLReader;

public class HtmlListTagHandler implements Html.TagHandler {

    /**
     * Open ul/ol tags, innermost on top; its size is the nesting depth used for every indent.
     */
    Stack<String> tagStack = new Stack<>();
    /**
     * One counter per open ol; the top holds the next number for the innermost ordered list.
     */
    Stack<Integer> counterStack = new Stack<>();
    private int indentStep;
    private int bulletGap;
    private BulletSpan bulletSpan;

    public HtmlListTagHandler(Context context) {
        // The gap between a span's bullet and text
        bulletGap = (int) AppUtilsKt.convertDpToPixel(7.0f, context);
        // Each nesting level indents by three bullet gaps.
        indentStep = bulletGap * 3;
        // Used only to read the default bullet margin when sizing nested bullet gaps.
        bulletSpan = new BulletSpan(bulletGap);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("ul")) {
                if (opening) {
                    this.tagStack.push(tag);
                } else {
                    this.tagStack.pop();
                }
            } else if (tag.equalsIgnoreCase("ol")) {
                if (opening) {
                    this.tagStack.push(tag);
                    // A new ordered list starts numbering at 1.
                    this.counterStack.push(1).toString();
                } else {
                    this.tagStack.pop();
                    this.counterStack.pop().toString();
                }
            } else if (tag.equalsIgnoreCase("li")) {
                if (opening) {
                    // Start the list item on a new line
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // An li must sit inside a ul or ol, or peek on the empty stack throws
                    // EmptyStackException.
                    String parentTag = this.tagStack.peek();
                    if (parentTag.equalsIgnoreCase("ol")) {
                        appendMarker(output, new OrderedListMarker());
                        output.append(this.counterStack.peek().toString() + ". ");
                        // Replaces the top counter with its successor, so after writing "1. " the
                        // next item at this level gets 2.
                        this.counterStack.push(this.counterStack.pop() + 1);
                    } else if (parentTag.equalsIgnoreCase("ul")) {
                        appendMarker(output, new UnorderedListMarker());
                    }
                } else if (this.tagStack.peek().equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // With g as bulletGap and m as the default bullet margin, depth 1 gives g,
                    // depth 2 gives g - m, and depth 3 gives g - m - 3g.
                    int gap = bulletGap;
                    if (tagStack.size() > 1) {
                        gap = bulletGap - bulletSpan.getLeadingMargin(true);
                        if (tagStack.size() > 2) {
                            gap -= ((tagStack.size() - 2) * indentStep);
                        }
                    }

                    BulletSpan span = new BulletSpan(gap);

                    // Margin grows with depth, for example depth 2 indents by six bullet gaps.
                    applyMarkerSpans(output, UnorderedListMarker.class,
                            new LeadingMarginSpan.Standard(indentStep * tagStack.size()), span);
                } else if (this.tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // Depth 1 gives 0 because the number text is already written, and any deeper
                    // level works out to one indentStep.
                    int gap = indentStep * (tagStack.size() - 1);
                    if (tagStack.size() > 2) {
                        gap -= ((tagStack.size() - 2) * indentStep);
                    }

                    applyMarkerSpans(output, OrderedListMarker.class,
                            new LeadingMarginSpan.Standard(gap));
                }
            } else if (opening) {
               // Unknown tags are only logged, and their inner text still reaches the output.
               Log.d("TagHandler","Found an unsupported tag " + tag);
            }
    }

    private static void appendMarker(Editable text, Object markerToAppend) {
        final int len = text.length();
        // SPAN_MARK_MARK keeps the zero-length marker at the item's start while later text is
        // appended after it.
        text.setSpan(markerToAppend, len, len, Spanned.SPAN_MARK_MARK);
    }

    private static void applyMarkerSpans(Editable text, Class<?> markerToFind,
                                         Object... effects) {
        final int len = text.length();
        // Inner items remove their markers on close, so the last remaining marker of this kind
        // belongs to the item now closing.
        final Object replacement = findLastSpan((Spanned) text, markerToFind);
        final int where = text.getSpanStart(replacement);
        text.removeSpan(replacement);

        // An item with no text gets no spans, though its marker is still removed.
        if (where != len) {
            for (Object effect : effects) {
                text.setSpan(effect, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns null when no span of the kind exists, else the last one getSpans reports.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        final Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return null;
        }
        else {
            return spans[spans.length-1];
        }
    }

    private static class OrderedListMarker {}

    private static class UnorderedListMarker {}
}
