/*
 * Text naming a profile, shown as is, whose markup entry records its offsets, the "pf" tag and the
 * name. Appending one also adds a newline to the readable text, but only for the first.
 */
package com.htc.sphere.text.element;

public class ProfileElement extends BaseElement {
        
    private String text;
    private String name;
    private boolean hidden;
    
    public ProfileElement(String text, String name, boolean hidden) {
        this.text = BaseElement.orEmpty(text);
        this.name = name;
        this.hidden = hidden;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public int getLength() {
        return this.text.length();
    }

    @Override
    public String getPlainText() {
        return this.text;
    }

    /**
     * A null or empty name is written as "@". Hidden skips the entry but keeps the text and
     * offsets.
     */
    @Override
    public String getMarkup() {
        if (hidden)  {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            appendField(sb, getStart() + "");
            appendField(sb, getEnd() + "");
            appendField(sb, getTagName());
            appendField(sb, name);
            appendField(sb, "\n");
            return sb.toString();
        }
    }

    protected String getTagName() {
        return "pf";
    }

}
