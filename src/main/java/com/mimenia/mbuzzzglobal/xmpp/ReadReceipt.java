/*
 * Defines a Smack extension element of the form <read xmlns='urn:xmpp:read' receiptid='…'/> that
 * carries a single receipt id. toXML writes that id as the receiptid attribute, and the nested
 * Provider rebuilds the element from that same attribute when a stanza is parsed.
 */
package com.mimenia.mbuzzzglobal.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ReadReceipt implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:read";
    public static final String ELEMENT = "read";
    private String receiptid ;

    public ReadReceipt(String receiptid) {
        this.receiptid = receiptid;
    }

    public String getLastReadReceiptId() {
        return this.receiptid;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        return new StringBuilder("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'").append(" receiptid='").append(receiptid).append("'/>").toString();
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
            // Only the receiptid attribute is read, and any nested content is ignored; a missing
            // attribute gives a null id.
            return new ReadReceipt((String) attributeMap.get("receiptid"));
        }
    }
}
