// Stand-in for the ERP platform's jdom Element that accepts any text, dropping characters XML cannot hold.
package com.meldaria.util.xml;

import org.jdom.Element;
import org.jdom.Verifier;

public class EscapedCharsElement extends Element {

    private static final long serialVersionUID = 1L;

    public EscapedCharsElement(String name) {
        super(name);
    }

    /** Adds the text without the characters that are not allowed in XML 1.0; null adds nothing. */
    @Override
    public Element addContent(String text) {
        if (text == null) {
            return this;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                sb.append(c).append(text.charAt(++i));
            } else if (Verifier.isXMLCharacter(c)) {
                sb.append(c);
            }
        }
        return super.addContent(sb.toString());
    }
}
