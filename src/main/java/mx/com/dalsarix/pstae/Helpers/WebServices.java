/*
 * Wraps the remote SOAP 1.1 operations the app calls: login check, user info, carrier list,
 * balance, top-up sale and saving a movement record. Each method sets METHOD_NAME and SOAP_ACTION,
 * builds a request of named string properties, wraps it in a .NET-style envelope, posts it to the
 * endpoint URL passed in and returns the response text. Failures do not throw; they come back as a
 * string starting with "Error: ". The result also stays in FinalResult until the next call on the
 * same instance.
 */
package mx.com.dalsarix.pstae.Helpers;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServices {

    /**
     * Result of the most recent call; every method overwrites it before returning it.
     */
    String FinalResult;
    /**
     * METHOD_NAME and SOAP_ACTION are reset at the start of every method, so between calls they
     * hold the values of the last method run.
     */
    String METHOD_NAME;
    /**
     * Every request element uses this namespace; each SOAP action is this namespace, then a
     * contract name, then the method name.
     */
    String NAMESPACE = "http://tempuri.org/";
    String SOAP_ACTION;

    /**
     * Checks a user and password with ValidaUsuario at the given endpoint; unlike the other
     * methods it uses the IPSServicios contract, not IPSServiciosTAE.
     */
    public String LoginUsuario(String User, String Pass, String WebService){
        this.METHOD_NAME = "ValidaUsuario";
        this.SOAP_ACTION = "http://tempuri.org/IPSServicios/ValidaUsuario";
        //------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        HttpTransportSE httpTransport = new HttpTransportSE(WebService);
        //----------------------------------------------------parametros (nombre, parametro)
        try{
            // Property names must match the service's parameter names exactly, and they are sent
            // in the order added.
            request.addProperty("usuario", User);
            request.addProperty("clave", Pass);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Tells ksoap2 to serialize for a .NET service, which expects the parameters qualified
            // by the namespace.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            //-------------------------------------------------------------llamada al webservice
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            // The cast assumes a single primitive result; a complex response throws
            // ClassCastException, which the catch turns into an error string.
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        }catch (Exception ex) {
            // Callers can tell a failure only by this prefix; e.g. an unreachable host yields
            // "Error: " followed by the exception's toString text.
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }

    /**
     * Fetches account data for a user name alone, with no password.
     */
    public String InfoUsuario(String User, String WebServiceTAE) {
        this.METHOD_NAME = "InfoUsuario";
        this.SOAP_ACTION = "http://tempuri.org/IPSServiciosTAE/InfoUsuario";
        //--------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        //----------------------------------------------------parametros (nombre, parametro)
        try {
            request.addProperty("usuario", User);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            //-------------------------------------------------------------llamada al webservice
            HttpTransportSE httpTransport = new HttpTransportSE(WebServiceTAE);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        } catch (Exception ex) {
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }

    /**
     * Asks the Empresas operation for the carrier list using the PS credentials.
     */
    public String TAECarriers(String User, String Pass, String WebServiceTAE) {
        this.METHOD_NAME = "Empresas";
        this.SOAP_ACTION = "http://tempuri.org/IPSServiciosTAE/Empresas";
        //--------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        //----------------------------------------------------parametros (nombre, parametro)
        try {
            request.addProperty("usuarioPS", User);
            request.addProperty("clavePS", Pass);
            // The TAE credentials are sent as empty strings here, as they are in SaldoTAE and
            // VentaTAE.
            request.addProperty("usuarioTAE", "");
            request.addProperty("claveTAE", "");

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            //-------------------------------------------------------------llamada al webservice
            HttpTransportSE httpTransport = new HttpTransportSE(WebServiceTAE);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        } catch (Exception ex) {
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }

    /**
     * Requests the account balance with the PS credentials.
     */
    public String SaldoTAE(String User, String Pass, String WebServiceTAE){
        METHOD_NAME = "solicitaSaldo";
        SOAP_ACTION = "http://tempuri.org/IPSServiciosTAE/solicitaSaldo";
        //--------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        //----------------------------------------------------parametros (nombre, parametro)
        try {
            request.addProperty("usuarioPS", User);
            request.addProperty("clavePS", Pass);
            request.addProperty("usuarioTAE", "");
            request.addProperty("claveTAE", "");
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            //-------------------------------------------------------------llamada al webservice
            HttpTransportSE httpTransport = new HttpTransportSE(WebServiceTAE, 90000);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        } catch (Exception ex) {
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }

    /**
     * Requests a top-up sale. All values go as strings; idMonto is the product amount id, not a
     * free amount.
     */
    public String VentaTAE(String usuario, String clave, String idMonto, String fecha, String celular, String transaccion, String dirmac, String WebServiceTAE) {
        METHOD_NAME = "SolicitaRecarga";
        SOAP_ACTION = "http://tempuri.org/IPSServiciosTAE/SolicitaRecarga";
        //--------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        //----------------------------------------------------parametros (nombre, parametro)
        try {
            request.addProperty("usuarioPS", usuario);
            request.addProperty("clavePS", clave);
            request.addProperty("usuarioTAE", "");
            request.addProperty("claveTAE", "");
            request.addProperty("idmonto", idMonto);
            request.addProperty("fecha", fecha);
            request.addProperty("telefono", celular);
            // The caller's transaction number is passed through exactly as given.
            request.addProperty("NumTransaccion", transaccion);
            // The dirmac argument is sent under the parameter name macc.
            request.addProperty("macc", dirmac);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            //-------------------------------------------------------------llamada al webservice
            HttpTransportSE httpTransport = new HttpTransportSE(WebServiceTAE);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        } catch (Exception ex) {
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }

    /**
     * Saves one finished transaction on the server. All thirteen fields go as strings, each under
     * the parameter name used below. WebServiceTAE gives only the endpoint URL.
     */
    public String GuardaMovimiento(String folio, String fechahora, String Idcarrier, String Idproducto,
            String codrespuesta, String respuestaexitosa, String numtelefono, String numautorizacion,
            String monto, String tipodetransaccion, String caja, String idproveedor, String usuario, String WebServiceTAE) {
        this.METHOD_NAME = "GuardaMovimiento";
        this.SOAP_ACTION = "http://tempuri.org/IPSServiciosTAE/GuardaMovimiento";
        //--------------------------------------------------Configuracion del metodo al WebService
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        //----------------------------------------------------parametros (nombre, parametro)
        try {
            request.addProperty("folio", folio);
            request.addProperty("fechahora", fechahora);
            request.addProperty("Idcarrier", Idcarrier);
            request.addProperty("Idproducto", Idproducto);
            request.addProperty("codrespuesta", codrespuesta);
            request.addProperty("respuestaexitosa", respuestaexitosa);
            request.addProperty("numtelefono", numtelefono);
            request.addProperty("numautorizacion", numautorizacion);
            request.addProperty("monto", monto);
            request.addProperty("tipodetransaccion", tipodetransaccion);
            request.addProperty("caja", caja);
            request.addProperty("idproveedor", idproveedor);
            request.addProperty("usuario", usuario);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            //-------------------------------------------------------------llamada al webservice
            HttpTransportSE httpTransport = new HttpTransportSE(WebServiceTAE, 5 * 60000);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive sopResultado = (SoapPrimitive) soapEnvelope.getResponse();
            //-------------------------------------------------------primera respuesta del webservices
            FinalResult = sopResultado.toString();
        } catch (Exception ex) {
            FinalResult = "Error: " + ex.toString();
        }
        return FinalResult;
    }
}
