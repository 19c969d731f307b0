/*
 * Default text element with empty text, zero length and no markup. It also holds start and end
 * offsets, clamped so they are never negative. Subclasses override the parts they fill. The static
 * helpers make null strings empty and write space-separated markup fields.
 */
package com.htc.sphere.text.element;

import android.text.TextUtils;

public abstract class BaseElement implements TextElement {

    private int start = 0;
    private int end = 0;

    /**
     * Clamps negative values to 0, so setStart(-3) stores 0.
     */
    protected static int nonNegative(int i) {
        return i < 0 ? 0 : i;
    }
    
    protected static String orEmpty(String s) {
        return s == null ? "" : s;
    }
    
    /**
     * Each field gets a leading space, and an empty or null field is written as "@" so later
     * fields keep their positions. Passing "\n" writes " \n".
     */
    protected static void appendField(StringBuilder sb, String field) {
        sb.append(" ");
        if (!TextUtils.isEmpty(field)) {
            sb.append(field);
        } else {
            sb.append("@");
        }
    }
    
    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }
    
    @Override
    public void setStart(int start) {
        this.start = BaseElement.nonNegative(start);
    }
    
    @Override
    public void setEnd(int end) {
        this.end = BaseElement.nonNegative(end);
    }

    @Override
    public String getText() {
        return "";
    }
    
    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public String getPlainText() {
        return "";
    }
    
    @Override
    public String getMarkup() {
        return "";
    }
    
}
