package com.mivorio.dev253178.app305041;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final public class XmlUtils {
    //read the text content of a TEXT tag.
    //A deliberate side effect is to consume across the closing TEXT tag.
    //This makes it convenient to iterate through collections of text elements.
    static public String readTextAndAdvance(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText leaves the parser on the closing tag; nextTag runs only if the parser is
        // anywhere else.
        final String value = parser.nextText();

        if(parser.getEventType() != XmlPullParser.END_TAG)
            parser.nextTag();

        return value;
    }

    /**
     * Returns the value of the first attribute whose name matches ignoring case. Returns "" for a
     * null or empty name and when nothing matches.
     */
    public static String getAttributeValueIgnoreCase(XmlPullParser parser, String attributeName) {
        final String emptyString = "";

        if(attributeName == null || "".equals(attributeName))
            return emptyString;

        final int attributeCount = parser.getAttributeCount();

        for(int i = 0; i < attributeCount; ++i) {
            if(attributeName.equalsIgnoreCase(parser.getAttributeName(i)))
                return parser.getAttributeValue(i);
        }

        return emptyString;
    }
}
