/*
 * Link whose label appears in the text and whose url goes into the markup. A missing url makes the
 * element add no text, length or markup.
 */
package com.htc.sphere.text.element;

import android.text.TextUtils;

public class LinkElement extends BaseElement {

    private String url;
    private String label;
    private boolean empty = false;

    /**
     * The empty flag is fixed here from the url alone.
     */
    public LinkElement(String url, String label)  {
        this.url = BaseElement.orEmpty(url);
        this.empty = TextUtils.isEmpty(this.url);
        this.label = BaseElement.orEmpty(label);
        if (TextUtils.isEmpty(this.label)) {
            this.label = this.url;
        }
    }

    @Override
    public String getText() {
        return empty ? "" : label;
    }

    @Override
    public int getLength() {
        return empty ? 0 : label.length();
    }

    @Override
    public String getPlainText() {
        return empty ? "" : label;
    }

    @Override
    public String getMarkup() {
        if (empty) {
            return "";
        } else {
            
            StringBuilder sb = new StringBuilder();
            appendField(sb, getStart() + "");
            appendField(sb, getEnd() + "");
            appendField(sb, getTagName());
            appendField(sb, url);
            appendField(sb, "\n");
            
            return sb.toString();
        }
    }
        
    protected String getTagName() {
        return "lk1";
    }
    
}
