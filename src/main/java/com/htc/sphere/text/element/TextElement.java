/*
 * A text piece with readable, plain and markup forms, a length and plain-text offsets.
 */
package com.htc.sphere.text.element;

public interface TextElement {
    
    public String getText();

    public String getPlainText();
    
    public String getMarkup();
    
    public int getLength();
    
    public void setStart(int start);

    public void setEnd(int end);
    
}
