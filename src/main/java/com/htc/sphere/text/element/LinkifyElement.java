/*
 * Text whose plain and readable forms are the text itself. Its markup is built on demand by
 * running android Linkify for web URLs over the text. Each found URL that starts with "http" in
 * any case becomes a link entry, with offsets shifted by this element's start. Other URLs produce
 * no markup.
 */
package com.htc.sphere.text.element;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public class LinkifyElement extends BaseElement {

    private String text;
    private StringBuilder out;
    private boolean hidden;

    public LinkifyElement(String text, boolean hidden) {
        this.text = BaseElement.orEmpty(text);
        this.hidden = hidden;
    }

    // span offsets are shifted by start; end is not used
    private static void linkifyInto(String linkify, int start, int end, StringBuilder out) {
        // Spans found by Linkify are measured from 0 within this text alone.
        SpannableStringBuilder spannable = new SpannableStringBuilder().append(linkify);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            CharSequence part = spannable.subSequence(spanStart, spanEnd);
            String url = part.toString();
            TextElement element = null;
            // only make external links clickable
            if (url.toLowerCase().startsWith("http")) {
                // The matched text serves as both url and label.
                element = new LinkElement(url, url);                
            } else {
                // A plain text element has empty markup, so non-http matches add nothing to the
                // output.
                element = new PlainTextElement(url);
            }            
            element.setStart(spanStart + start);
            element.setEnd(spanEnd + start);            
            out.append(element.getMarkup());            
        }
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getLength() {
        return text.length();
    }

    @Override
    public String getPlainText() {
        return text;
    }

    @Override
    public String getMarkup() {
        // Hidden text keeps its plain text and offsets but adds no link entries.
        if (hidden) {
            return "";
        } else {
            // A new builder each time, so a second call doesn't repeat the entries
            out = new StringBuilder();
            LinkifyElement.linkifyInto(text, getStart(), getEnd(), out);
            return out.toString();            
        }        
    }

}
