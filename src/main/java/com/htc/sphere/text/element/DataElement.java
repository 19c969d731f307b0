/*
 * Text that counts toward the plain and readable output and, unless hidden, adds a markup entry of
 * its offsets and a tag name.
 */
package com.htc.sphere.text.element;

public class DataElement extends BaseElement {

    private String data;
    private boolean hidden; 
    
    public DataElement(String data, boolean hidden) {
        this.data = BaseElement.orEmpty(data);
        this.hidden = hidden;
    }

    @Override
    public String getText() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.data.length();
    }

    @Override
    public String getPlainText() {
        return this.data;
    }

    /**
     * Hidden data still takes up plain text and offsets but adds no markup. At start 0, "abcd"
     * gives " 0 4 ak1 \n".
     */
    @Override
    public String getMarkup() {
        return hidden ? "" : String.format(" %s %s %s %s", getStart(), getEnd(), getTagName(), "\n");
    }
    
    protected String getTagName() {
        return "ak1";
    }
    
}
