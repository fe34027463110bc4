package com.ixvoza.sn.vpn.service;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers shared by the pull parsers. Both start on a start tag and end on its matching end tag.
 */
public abstract class BaseXmlParser {

    /**
     * Returns the element's text, or an empty string for an empty element.
     */
    protected String readText(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {

            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Skips the current element with all of its content.
     */
    protected void skip(@NonNull XmlPullParser parser)
            throws IOException, XmlPullParserException {

        int depth = 1;

        while (depth != 0) {

            switch (parser.next()) {

                case XmlPullParser.END_TAG:

                    depth--;
                    break;

                case XmlPullParser.START_TAG:

                    depth++;
                    break;
            }
        }
    }
}
