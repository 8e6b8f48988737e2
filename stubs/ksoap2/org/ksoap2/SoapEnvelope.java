/*
 * Stand-in for the ksoap2 library's org.ksoap2.SoapEnvelope, which no registry here serves.
 * A small SOAP 1.1 client written for pstae's Helpers/WebServices: only the members it calls.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request body (a SoapObject) and the parsed response (a SoapPrimitive, or null). */
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
