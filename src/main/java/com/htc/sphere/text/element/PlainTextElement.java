/*
 * Plain text that counts toward the plain and readable output and length but never adds markup.
 * Null text is treated as empty.
 */
package com.htc.sphere.text.element;

public class PlainTextElement extends BaseElement {

    private String text;
    
    public PlainTextElement(String text) {        
        this.text = BaseElement.orEmpty(text);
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
        return "";
    }

}
