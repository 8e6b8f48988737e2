/*
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope (see org.ksoap2.SoapEnvelope):
 * writes the request SoapObject as a SOAP 1.1 envelope and hands back the parsed response.
 */
package org.ksoap2.serialization;

import java.util.Map;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET services want the method in a default namespace, which its parameters then share. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    /** The request as the XML text that the transport posts. */
    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        String method = dotNet ? request.name + " xmlns=\"" + escape(request.namespace) + "\""
                : "n0:" + request.name + " xmlns:n0=\"" + escape(request.namespace) + "\"";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body><")
                .append(method).append('>');
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>');
            if (property.getValue() != null) {
                xml.append(escape(property.getValue().toString()));
            }
            xml.append("</").append(property.getKey()).append('>');
        }
        return xml.append("</").append(dotNet ? request.name : "n0:" + request.name)
                .append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
