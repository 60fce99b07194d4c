package ch.penta.securebox;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an XML reply read by HttpRequestTask. Every element with the requested name becomes one
 * AccountProperties of its child elements (tag to text, "" for an empty element), in document
 * order. The children of a meta element go into meta, which stays null when the reply has none.
 * The callers read the list under different names; all of them hold the same list.
 */
public class ResponseParser {
    public final AccountList entries = new AccountList();
    public final AccountList results = entries;
    public final AccountList items = entries;
    public final AccountList resultList = entries;
    public final AccountList commands = entries;
    public AccountProperties meta;

    public void parse(InputStream input, String elementName) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, null);

        // current is the element being collected and depth its nesting level; its children sit
        // one level deeper.
        AccountProperties current = null;
        int depth = 0;
        String childName = null;
        StringBuilder text = new StringBuilder();

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (current == null) {
                    if (parser.getName().equals(elementName)) {
                        current = new AccountProperties();
                        entries.add(current);
                        depth = parser.getDepth();
                    } else if (parser.getName().equals("meta")) {
                        current = new AccountProperties();
                        meta = current;
                        depth = parser.getDepth();
                    }
                } else if (parser.getDepth() == depth + 1) {
                    childName = parser.getName();
                    text.setLength(0);
                }
            } else if (event == XmlPullParser.TEXT) {
                if (childName != null) {
                    text.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG && current != null) {
                if (parser.getDepth() == depth) {
                    current = null;
                } else if (parser.getDepth() == depth + 1) {
                    current.put(childName, text.toString());
                    childName = null;
                }
            }
            event = parser.next();
        }
    }
}
