/*
 * Stand-in for the ksoap2 library's HttpTransportSE (see org.ksoap2.SoapEnvelope): posts the
 * envelope over HTTP with its SOAPAction header and reads the first child of the reply's
 * response element into a SoapPrimitive. A SOAP fault or an HTTP error throws IOException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        connection.disconnect();

        Element body = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
            NodeList bodies = document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
            body = bodies.getLength() > 0 ? (Element) bodies.item(0) : null;
        } catch (Exception ex) {
            if (status < 400) {
                throw new IOException("Unreadable SOAP reply: " + ex.getMessage(), ex);
            }
        }
        Element response = firstElement(body);
        // A fault throws a plain IOException with the fault string, unlike ksoap2, which throws
        // its SoapFault, an IOException that carries the fault's fields.
        if (response != null && "Fault".equals(response.getLocalName())) {
            NodeList faultString = response.getElementsByTagName("faultstring");
            throw new IOException("SOAP fault: " + (faultString.getLength() > 0
                    ? faultString.item(0).getTextContent() : response.getTextContent()));
        }
        if (status >= 400 || response == null) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        // The first result always becomes a SoapPrimitive of its whole text, even when it has
        // child elements, where ksoap2 builds a SoapObject for such a result.
        Element result = firstElement(response);
        envelope.bodyIn = result == null ? null
                : new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(), result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        return null;
    }
}
