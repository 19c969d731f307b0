/*
 * Composes a sequence of text elements into one string that pairs a markup section with the plain
 * text it indexes. Each append places the element at the current end of the plain text and fixes
 * its start and end offsets there. Only after that does it read the markup, since markup entries
 * embed those offsets. Plain text, markup and a readable form grow side by side. build joins
 * markup and plain text with a separator, and clear lets the builder be reused.
 */
package com.htc.sphere.text;

import android.text.TextUtils;

import com.htc.sphere.text.element.DataElement;
import com.htc.sphere.text.element.ImageElement;
import com.htc.sphere.text.element.LinkElement;
import com.htc.sphere.text.element.LinkifyElement;
import com.htc.sphere.text.element.ProfileElement;
import com.htc.sphere.text.element.SecondLinkElement;
import com.htc.sphere.text.element.TextElement;

public class TextBuilder {
	
    private boolean newlineAdded=false;
    private int start=0;
    private int end=0;
        
    private StringBuilder plainText;
    private StringBuilder markup;
    private StringBuilder readable;
    
    public static String combine(String textAndTags, String plainText) {
        // Markup comes first and plain text second.
        return TextBuilder.joinWithSeparator(new String[] {textAndTags, plainText});
    }
    
    private static String joinWithSeparator(String[] array) {
        StringBuilder separated = new StringBuilder();
        final int iterationLength = array.length;
        for (int i = 0; i < iterationLength; i++) {
            String element = array[i];
            if (TextUtils.isEmpty(element)) {
                separated.append(" ");
            } else {
                separated.append(element);
            }
            // The separator goes only between parts, never after the last.
            if (i < iterationLength - 1) {
                separated.append("\ufffb");
            }
        }
        return separated.toString();
    }
    
    private static boolean isBlockElement(TextElement e) {
        return (e instanceof LinkElement) || (e instanceof SecondLinkElement) || (e instanceof DataElement) || (e instanceof LinkifyElement) || (e instanceof ImageElement);
    }
	
	public TextBuilder() {
	    plainText = new StringBuilder();
        markup = new StringBuilder();
        readable = new StringBuilder();
	}

	public TextBuilder append(TextElement element) {
	    
	    // Offsets must be set before getMarkup is called below. For example, after "Hi " is
	    // appended, a link labelled "site" gets start 3 and end 7.
	    start = plainText.length();
        end = start + element.getLength();
        element.setStart(start);
        element.setEnd(end);
        plainText.append(element.getPlainText());
        
        // The extra space after a block element follows its end offset, so it is not covered by
        // the element's range: "Hi " plus the link gives plain text "Hi site ".
        if (TextBuilder.isBlockElement(element)) {
            plainText.append(" ");    
        }
        
        markup.append(element.getMarkup());
        readable.append(element.getText());
        
        // Only the first profile element gets a newline after it in the readable text. Later ones
        // do not, until clear resets the flag.
        if (element instanceof ProfileElement ) {
            if ( !newlineAdded  ) {
                readable.append("\n");    
            }
            newlineAdded = true;
        }
        
        return this;
    }
	
	/**
	 * Drops all that was appended, so the builder starts again empty.
	 */
	public void clear() {
	    plainText.setLength(0);
	    markup.setLength(0);
	    readable.setLength(0);
	    newlineAdded = false;
	}

	/**
	 * Returns markup and plain text joined by the separator. Calling it does not empty the
	 * builder.
	 */
	public String build() {
	    return TextBuilder.combine(markup.toString(), plainText.toString());
	}
	
	public String getPlainText() {
	    return plainText.toString();
	}
		
}
