/*
 * Builds the XML body for a user request. buildXml writes a user element in the subclass's
 * namespace, then a customerIdentifier holding type acr and the given identifier in the core
 * namespace. It then adds whatever writeExtraElements writes and returns the text. Subclasses call
 * getSerializer from within writeExtraElements while the user element is still open.
 */
package com.ixvoza.sn.vpn.provisioning2;

import android.content.Context;
import android.util.Xml;

import com.ixvoza.sn.vpn.R;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public abstract class XmlRequestBuilder {


    private Context context;
    private XmlSerializer serializer;
    private StringWriter writer;

    /**
     * One serializer and writer per instance. buildXml empties the writer first, so the returned
     * string holds only the document just built.
     */
    XmlRequestBuilder(Context context) {
        this.context = context;
        serializer = Xml.newSerializer();
        writer = new StringWriter();
    }

    public Context getContext() {
        return context;
    }



    public String buildXml(String customerId) {
        try {
            String coreNamespace = context.getString(R.string.namespace_core);
            String corePrefix = context.getString(R.string.namespace_core_prefix);

            writer.getBuffer().setLength(0);
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // The prefix is declared just before the start tag so that it is bound on the user
            // element.
            serializer.setPrefix(getNamespacePrefix(), getNamespace());
            serializer.startTag(getNamespace(), "user");

            serializer.startTag(null, "customerIdentifier");
            {
                // Declared before each core-namespace tag so that the prefix binding applies to
                // that element.
                serializer.setPrefix(corePrefix, coreNamespace);
                serializer.startTag(coreNamespace, "type");
                serializer.text("acr");
                serializer.endTag(coreNamespace, "type");

                serializer.setPrefix(corePrefix, coreNamespace);
                serializer.startTag(coreNamespace, "identifier");
                serializer.text(customerId);
                serializer.endTag(coreNamespace, "identifier");
            }
            serializer.endTag(null, "customerIdentifier");

           // Runs while user is still open, so the extra elements become its children after
           // customerIdentifier.
           writeExtraElements ();

            serializer.endTag(getNamespace(), "user");

            serializer.endDocument();
        } catch (IOException e) {
            e.getMessage();
        }
        return writer.toString();
    }

    abstract void writeExtraElements() throws IOException;

    abstract String getNamespace();

    abstract String getNamespacePrefix();


    public XmlSerializer getSerializer() {
        return serializer;
    }
}
