/*
 * Runs one airtime recharge sale and shows its receipt. onCreate reads the service URLs, login and
 * provider id from the "mPOS" preferences and the sale details from the intent extras. It then
 * works out subtotal, tax and change, fills the screen, reserves the next local folio and starts
 * one of two background tasks, chosen by provider id. Either task sends the sale through
 * WebServices.VentaTAE, parses the XML reply into shared fields and starts GuardaMovimiento.
 * GuardaMovimiento reports the movement to the server and, if the server accepts it, records it in
 * the local Recargas table, then shows the reply description. The tasks talk to each other only
 * through the activity's fields, so folio must be set before any task starts.
 */
package mx.com.dalsarix.pstae;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import mx.com.dalsarix.pstae.Helpers.Functions;
import mx.com.dalsarix.pstae.Helpers.Recargasdb;
import mx.com.dalsarix.pstae.Helpers.WebServices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Name of the SharedPreferences file that holds the credentials, web service paths and
     * provider id read in onCreate.
     */
    private static final String PREFERENCES_NAME = "mPOS";

    String PSServicios, PSServiciosTAE;
    String user, pass, Service,usuario,userTAE;
    String request,xmlEmida,Subtotal,IVA,Cambio,folio,IdProvider,Recibido,proveedor;
    String MontoMX,IdProducto,IdCarrier,NombreCarrier,NoCelular,fecha,hora,idCarrier,idProducto,confirmacion,respuesta,folioRespuesta,descripcion,clave,validar,macAddress,montoMX,celular;
    TextView tvServicio,tvMonto,tvCarrier,tvPhoneNum,tvMonto2,tvImpuesto,tvTotal,tvCambio,tvSubtotal,tvRecibido;
    Button btnCerrar;

    ProgressDialog pDialog;
    Functions fn = new Functions();
    /**
     * Shared formatter using the default locale; PaymentCalculator fixes it to exactly two
     * decimals before formatting.
     */
    NumberFormat nf = NumberFormat.getInstance();
    /**
     * The total is divided by factorIva to get the pre-tax amount, so 116 gives a subtotal of 100
     * and tax of 16.
     */
    float factorIva = 1.16f, montoTotal,montoSinIva,montoIva,cambioMonto,recibidoMonto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Progress dialog properties
        this.pDialog = new ProgressDialog(this);
        this.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.pDialog.setMessage(getString(R.string.tae_refresh_carriers_downloading));
        this.pDialog.setCancelable(false);
        this.pDialog.setMax(100);
        this.pDialog.setProgress(0);
        // Stays up until GuardaMovimiento finishes, or until the recharge response fails to parse.
        this.pDialog.show();

        final SharedPreferences credentials = getSharedPreferences(PaymentActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);


        //WebServices path
        this.PSServicios = credentials.getString("PSServicios", getString(R.string.preferences_webservice));
        this.PSServiciosTAE = credentials.getString("PSServiciosTAE", getString(R.string.preferences_webservice_tae));

        // Login
        this.user = credentials.getString("User", "");
        this.pass = credentials.getString("Pass", "");
        this.userTAE = credentials.getString("UserTAE", "");
        this.IdProvider = credentials.getString("ProviderId", "");


        // The launching intent must carry these extras, and montoMX and recibido must parse as
        // numbers in PaymentCalculator.
        Bundle bundle = getIntent().getExtras();

        Service = bundle.getString("service");
        IdCarrier = bundle.getString("idCarrier");
        NombreCarrier = bundle.getString("nombreCarrier");
        IdProducto = bundle.getString("idProducto");
        MontoMX = bundle.getString("montoMX");
        NoCelular = bundle.getString("noCelular");
        Recibido = bundle.getString("recibido");

        // Lowercase copies are the values the background tasks read when they build their
        // requests.
        usuario = user;
        // The stored password goes through fn.Decoder before it is sent as clave.
        clave = fn.Decoder(pass);
        idProducto = IdProducto;
        idCarrier = IdCarrier;
        montoMX = MontoMX;
        // Date and time are taken once, so the server report and the local row carry the same
        // fecha.
        fecha =  fn.CurrentDate();
        hora = fn.CurrentTime();
        celular = NoCelular;


        //Obtenemos xml para enviar el request
        macAddress = fn.getMACAddress(getApplicationContext());
        // Only the Emida task sends this fragment, in the argument where Multicom passes
        // macAddress; it carries the amount as an attribute.
        xmlEmida =  "<Datos mac='' monto='"+montoMX+"'/>";


        tvServicio = (TextView)findViewById(R.id.tvServicio);
        tvMonto = (TextView)findViewById(R.id.tvMonto);
        tvCarrier = (TextView)findViewById(R.id.tvCarrier);
        tvPhoneNum = (TextView)findViewById(R.id.tvPhoneNum) ;
        tvMonto2 = (TextView)findViewById(R.id.tvMonto2);
        tvSubtotal = (TextView)findViewById(R.id.tvSubtotalMonto);
        tvImpuesto = (TextView)findViewById(R.id.tvImpuestoMonto);
        tvTotal = (TextView)findViewById(R.id.tvGTotalImporte);
        tvCambio = (TextView)findViewById(R.id.tvCambioImporte);
        tvRecibido = (TextView)findViewById(R.id.tvRecibidoImporte);
        btnCerrar = (Button)findViewById(R.id.btnCerrar);


        // Llenamos datos en pantalla

        PaymentCalculator(MontoMX,Recibido);

        tvServicio.setText(Service);
        tvMonto.setText(MontoMX);
        tvCarrier.setText(NombreCarrier);
        tvPhoneNum.setText(NoCelular);
        tvMonto2.setText(MontoMX);

        // The total shows the raw MontoMX text, while received and change use the two-decimal
        // format.
        tvTotal.setText(MontoMX);
        tvRecibido.setText(Recibido);
        tvSubtotal.setText(Subtotal);
        tvImpuesto.setText(IVA);
        tvCambio.setText(Cambio);

        // Sets folio, which both the sale request and GuardaMovimiento read, so it has to come
        // before a task starts.
        ventaTAE();

        // Provider "1" selects Multicom; any other value, including the empty default, selects
        // Emida.
        if("1".equals(IdProvider)){
            RecargaMulticomTask venta = new RecargaMulticomTask();
            venta.execute();
        }else{
            RecargaEmidaTask venta = new RecargaEmidaTask();
            venta.execute();
        }



        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //regresa a la pantalla principal
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the whole back stack and starts
                // MainActivity fresh.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    /**
     * Reserves the next folio as the last returned row's Folio plus one, so a last folio of "41"
     * gives "42", and an empty table gives "1". The query has no ORDER BY, so "last" means the
     * last row in returned order. A non-numeric folio makes Integer.parseInt throw. Nothing is
     * written here; the row is inserted only by GuardaMovimiento.
     */
    public void ventaTAE (){
        String FolioRecarga = "";
        int numFolio;
        /*Abrimos la base de datos*/
            Recargasdb admin = new Recargasdb(getApplicationContext(), "Recargasdb", null, fn.version);
            SQLiteDatabase db = admin.getWritableDatabase();
        /*Consulta de folios en recargas*/
            Cursor fila = db.rawQuery("SELECT Folio FROM Recargas",null);
        /*Nos movemos hasta el ultimo registro*/
            if(fila.moveToLast()){
                /*Obtenemos el folio a incrementar*/
                FolioRecarga = fila.getString(0);
                /*Convertimos de String a Integer*/
                numFolio = Integer.parseInt(FolioRecarga);
                /*Incrementamos 1 al numero del folio*/
                numFolio = numFolio + 1;
                /*Convertimos de Integer a String*/
                FolioRecarga = numFolio+"";
            }else{ /*Si no existe ningun folio*/
                FolioRecarga = "1"; /*Se asigna "1" al numero del primer recibo */
            }
            fila.close();
        /*Cerramos la base de datos*/
            admin.close();

            folio =  FolioRecarga;
    }

    /**
     * Example: monto "116" and recibido "200" give montoSinIva 100, montoIva 16 and cambioMonto
     * 84, formatted as 100.00, 16.00 and 84.00 in a locale using a dot separator. A null or
     * non-numeric argument makes Float.parseFloat throw.
     */
    public void PaymentCalculator(String monto ,String recibido){
        montoTotal = Float.parseFloat(monto);
        recibidoMonto = Float.parseFloat(recibido);

        montoSinIva = montoTotal /factorIva;
        // Tax is taken as the remainder so subtotal plus tax equals the total before rounding.
        montoIva = montoTotal - montoSinIva;
        // If less is received than the total, the change comes out negative.
        cambioMonto = recibidoMonto - montoTotal;

        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        Subtotal = nf.format(montoSinIva);
        IVA = nf.format(montoIva);
        Cambio = nf.format(cambioMonto);
        Recibido = nf.format(recibidoMonto);

    }

    /**
     * Returns the toast without showing it; every caller calls show().
     */
    public Toast toast(String texto) {
        return Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
    }

    /**
     * Shows the description from the server reply; the button handler is empty, so accepting only
     * closes the dialog.
     */
    public void ReportDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Transacción Completa");
        dialogBuilder.setMessage(descripcion);

        dialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    //Emida
    private class RecargaEmidaTask extends AsyncTask<Void,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            WebServices webService = new WebServices();
            // Runs off the UI thread and stores the raw reply in the shared request field; it
            // always returns true, so onPostExecute always tries to parse.
            request = webService.VentaTAE(usuario,clave,idProducto,fecha,celular,folio,xmlEmida,PSServiciosTAE);
            return true;
        }

        @Override
        protected void onPreExecute() {
            toast("procesando recarga...").show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {

                Functions fn = new Functions();
                // Obtenemos los elementos de la respuesta xml
                Document doc = fn.XML(request);
                Element element = doc.getDocumentElement();

                NodeList items = element.getElementsByTagName("Descripcion");
                NodeList items2 = element.getElementsByTagName("Folio");
                NodeList items3 = element.getElementsByTagName("Confirmacion");
                NodeList items4 = element.getElementsByTagName("Proveedor");
                Node item = items.item(0);
                descripcion = item.getTextContent();
                item = items2.item(0);
                folioRespuesta = item.getTextContent();
                item = items3.item(0);
                confirmacion = item.getTextContent();
                item = items4.item(0);
                proveedor = item.getTextContent();

                // Only this exact text counts as success; respuesta becomes "1" or "0", and both
                // branches still report the movement.
                if(descripcion.equals("TRANSACCION EXITOSA")){

                    respuesta = "1";
                    GuardaMovimiento guardaMovimiento = new GuardaMovimiento();
                    guardaMovimiento.execute();

                }else{

                    respuesta = "0";
                    GuardaMovimiento guardaMovimiento = new GuardaMovimiento();
                    guardaMovimiento.execute();

                }
            } catch (Exception e) {

                // The progress dialog is closed here because GuardaMovimiento, which normally
                // closes it, never starts on this path.
                pDialog.dismiss();
                // A reset connection gets a network hint; any other failure gets a generic retry
                // message.
                if(request != null && request.contains("(Connection reset by peer)")){

                    toast("Verifique su conexión a Internet y reintente").show();

                }else{
                    toast("No se pudo acceder a Recargas, intentelo nuevamente.").show();
                }
                // Also shows the exception text.
                Toast.makeText(getApplicationContext(), "Error: " + e.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }

    //Multicom

    private class RecargaMulticomTask extends AsyncTask<Void,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            WebServices webService = new WebServices();
            // The reply overwrites the same shared request field that onPostExecute parses.
            request = webService.VentaTAE(usuario,clave,idProducto,fecha,celular,folio,macAddress,PSServiciosTAE);
            return true;
        }

        @Override
        protected void onPreExecute() {
            toast("procesando recarga...").show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {

                Functions fn = new Functions();
                // Obtenemos los elementos de la respuesta xml
                Document doc = fn.XML(request);
                Element element = doc.getDocumentElement();

                NodeList items = element.getElementsByTagName("Descripcion");
                NodeList items2 = element.getElementsByTagName("Folio");
                NodeList items3 = element.getElementsByTagName("Confirmacion");
                NodeList items4 = element.getElementsByTagName("Proveedor");
                Node item = items.item(0);
                descripcion = item.getTextContent();
                item = items2.item(0);
                folioRespuesta = item.getTextContent();
                item = items3.item(0);
                confirmacion = item.getTextContent();
                item = items4.item(0);
                proveedor = item.getTextContent();

                if(descripcion.equals("TRANSACCION EXITOSA")){

                    respuesta = "1";
                    GuardaMovimiento guardaMovimiento = new GuardaMovimiento();
                    guardaMovimiento.execute();

                }else{

                    respuesta = "0";
                    GuardaMovimiento guardaMovimiento = new GuardaMovimiento();
                    guardaMovimiento.execute();

                }
            } catch (Exception e) {

                pDialog.dismiss();
                if(request != null && request.contains("(Connection reset by peer)")){

                    toast("Verifique su conexión a Internet y reintente").show();

                }else{
                    toast("No se pudo acceder a Recargas, intentelo nuevamente.").show();
                }
            }

        }
    }


    //Se guarda movimiento
    private class GuardaMovimiento extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            WebServices ws = new WebServices();
            // Sends the local folio, sale data and the reply fields captured by the recharge task
            // (confirmacion, folioRespuesta, proveedor) along with respuesta.
            validar = ws.GuardaMovimiento(folio, fecha, idCarrier, idProducto, confirmacion, respuesta, celular, folioRespuesta, montoMX, "0", "1",proveedor,userTAE, PSServiciosTAE);
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a reply of "1" stores the row locally, so the next folio advances only for
            // movements the server accepted, whether the recharge succeeded or not.
            if (validar.equals("1")) {
                Recargasdb admin = new Recargasdb(getApplicationContext(), "Recargasdb", null, fn.version);
                SQLiteDatabase db = admin.getWritableDatabase();
                db.execSQL("INSERT INTO Recargas (Folio, Fecha, Hora, Carrier, Producto, Monto, Respuesta, Telefono) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{folio, fecha, hora, idCarrier, idProducto, fn.MonetaryZero(Double.parseDouble(MontoMX)), respuesta, celular});
                admin.close();
            } else {
                toast("No se grabó el movimiento").show();
            }
            // Runs whether or not the movement was recorded, so the dialog always closes and the
            // reply description is always shown.
            pDialog.dismiss();
            ReportDialog();
        }
    }
}
