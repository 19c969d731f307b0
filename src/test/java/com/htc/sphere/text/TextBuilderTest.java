/*
 * Checks that TextBuilder emits each appended element's markup line, then a marker character, then
 * all element text; the linkify element's markup must read the same afterwards.
 */
package com.htc.sphere.text;

import static org.junit.Assert.assertEquals;

import com.htc.sphere.text.element.DataElement;
import com.htc.sphere.text.element.ImageElement;
import com.htc.sphere.text.element.LinkifyElement;
import com.htc.sphere.text.element.ProfileElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBuilderTest {

    @Test
    public void elementsGiveTheirTextAndMarkup() {
        LinkifyElement linkify = new LinkifyElement("see http://example.com now", false);
        TextBuilder builder = new TextBuilder()
                .append(new ProfileElement("Ann", "ann", false))
                .append(new DataElement("42", false))
                .append(new ImageElement("img.png", "alt", null, "10", "20", null))
                .append(linkify);

        // Offsets index the text after the marker: Ann is 0 to 3, 42 is 3 to 5, the image text
        // starts at 6, and the 18-character link runs 18 to 36.
        assertEquals(" 0 3 pf ann \n 3 5 ak1 \n 6 13 img alt @ 10 20 @ \n 18 36 lk1 http://example.com \n"
                + "\ufffbAnn42 img.png see http://example.com now ", builder.build());
        // asked again, the linkified entries are not repeated
        assertEquals(" 18 36 lk1 http://example.com \n", linkify.getMarkup());
    }
}
