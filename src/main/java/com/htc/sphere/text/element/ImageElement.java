/*
 * Image whose source string stands in the plain text, while its readable text is empty. Its markup
 * lists offsets, the tag and the image attributes.
 */
package com.htc.sphere.text.element;

public class ImageElement extends BaseElement {

    private String src;
    private String alt;
    private String title;
    private String width;
    private String height;
    private String className;
    
    public ImageElement(String src, String alt, String title, String width, String height, String className) {
        this.src = BaseElement.orEmpty(src);
        this.alt = alt;
        this.title = title;
        this.width = width;
        this.height = height;
        this.className = className;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public int getLength() {
        // Matches getPlainText.
        return src.length();
    }

    @Override
    public String getPlainText() {
        return src;
    }

    /**
     * Field order is start, end, tag, alt, title, width, height, class name, newline. src is not
     * written, and each null attribute becomes "@". Example: src "a.png" at 0 with only alt "x"
     * gives " 0 5 img x @ @ @ @ \n".
     */
    @Override
    public String getMarkup() {
        StringBuilder sb = new StringBuilder();
        appendField(sb, getStart() + "");
        appendField(sb, getEnd() + "");
        appendField(sb, getTagName());
        appendField(sb, alt);
        appendField(sb, title);
        appendField(sb, width);
        appendField(sb, height);
        appendField(sb, className);
        appendField(sb, "\n");
        return sb.toString();
    }
    
    protected String getTagName() {
        return "img";
    }
    
}
