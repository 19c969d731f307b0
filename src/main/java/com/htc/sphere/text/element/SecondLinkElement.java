/*
 * Link element tagged "lk2", built with null url and label, so it is empty.
 */
package com.htc.sphere.text.element;

public class SecondLinkElement extends LinkElement {

    @Override
    protected String getTagName() {
        return "lk2";
    }

    protected SecondLinkElement() {
        super(null, null);
    }
    
}
