/*
 * Loads the list of air-time carriers from a web service, shows them as tappable cards, and
 * fetches and stores the account balance. onCreate reads the service address and credentials from
 * the "mPOS" preferences, shows a spinner and starts CarriersTask. That task puts the raw XML
 * reply in the static Functions.xml, then on the UI thread builds the list and adapter from it and
 * starts CheckBalanceTask, which saves the balance and closes the spinner. The menu reruns either
 * task, and tapping a carrier opens AmountActivity with that carrier's id and name.
 */
package mx.com.dalsarix.pstae;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.com.dalsarix.pstae.Adapters.CarrierAdapter;
import mx.com.dalsarix.pstae.Helpers.Functions;
import mx.com.dalsarix.pstae.Helpers.RecyclerViewClickListener;
import mx.com.dalsarix.pstae.Helpers.RecyclerViewTouchListener;
import mx.com.dalsarix.pstae.Helpers.WebServices;
import mx.com.dalsarix.pstae.Models.Carriers;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TAEActivity extends AppCompatActivity {

    /**
     * Balance text shown by BalanceDialog; it starts as the stored preference value and is
     * replaced by each CheckBalanceTask reply.
     */
    public  String balance;
    /**
     * Parsed reply of the carriers request, reassigned on every InitializeData call.
     */
    Document document;
    Functions fn = new Functions();
    private RecyclerView recyclerView;
    /**
     * Raw SaldoTAE reply, written on the background thread and read in onPostExecute.
     */
    public String serviceResponse;
    private static final String PREFERENCES_NAME = "mPOS";

    /**
     * The lowercase fields are what the tasks send; the capitalised ones hold the preference
     * values as read.
     */
    public String  user;
    public String  pass;
    public String  PSServiciosTAE;
    public String  User;
    public String  Pass;
    public String  Balance;
    public String  IdProvider;
    public String  idProvider;

    /**
     * The spinner currently in use; each menu action replaces it, and CheckBalanceTask dismisses
     * whichever dialog this field refers to when it finishes.
     */
    ProgressDialog pDialog;

    private Toolbar toolbar;
    /**
     * Rebuilt on every carriers load; the click handlers index into it by adapter position.
     */
    private List<Carriers> carriers;        // Rellena el carrier adapter con el recyclerview

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tae);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Recuperar valores de Web Service
        SharedPreferences credentials = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Only the service address has a resource default; the other values default to an empty
        // string.
        PSServiciosTAE = credentials.getString("PSServiciosTAE", getString(R.string.preferences_webservice_tae));
        User = credentials.getString("User", "");
        Pass = credentials.getString("Pass", "");
        Balance = credentials.getString("Balance", "");
        IdProvider = credentials.getString("ProviderId", "");

        user = User;
        // The stored password goes through Functions.Decoder before use, while the other values
        // are used exactly as stored.
        pass = fn.Decoder(Pass);
        balance = Balance;
        idProvider = IdProvider;

        // Barra de progreso.
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(getString(R.string.tae_refresh_carriers_downloading));
        pDialog.setCancelable(true);
        pDialog.setMax(100);
        pDialog.setProgress(0);
        // Cancelable, so backing out of the spinner cancels CarriersTask through the listener set
        // in its onPreExecute.
        pDialog.show();

        // Cargar compañías del Web Service
        CarriersTask carriersTask = new CarriersTask();
        carriersTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tae, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_balance:

                // Barra de progreso.
                pDialog = new ProgressDialog(this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setMessage(getString(R.string.tae_refresh_carriers_downloading));
                pDialog.setCancelable(true);
                pDialog.setMax(100);
                pDialog.setProgress(0);
                pDialog.show();

                CheckBalanceTask checkBalanceTask = new CheckBalanceTask() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        BalanceDialog();
                    }
                };
                // The spinner opened just above is closed by CheckBalanceTask.onPostExecute, and
                // the dialog then shows the balance just fetched.
                checkBalanceTask.execute();
                break;

            case R.id.action_refresh:

                // Barra de progreso.
                pDialog = new ProgressDialog(this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setMessage(getString(R.string.tae_refresh_carriers_downloading));
                pDialog.setCancelable(true);
                pDialog.setMax(100);
                pDialog.setProgress(0);
                pDialog.show();

                // Cargar compañías del Web Service
                CarriersTask cTask = new CarriersTask();
                // When this task finishes it rebuilds the list and then also refreshes the
                // balance.
                cTask.execute();
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    // Carriers Task
    // -------------------------------------------------------------------------------------------
    public class CarriersTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Recuperar Compañías
            WebServices webServices = new WebServices();
            // The reply is stored in the static Functions.xml instead of being returned, so
            // InitializeData must read it only after this step completes; the Boolean result is
            // always true.
            Functions.xml = webServices.TAECarriers(user, pass, PSServiciosTAE);

            return true;
        }

        @Override
        protected void onPreExecute() {

            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // cancel(true) may interrupt the worker thread; a cancelled AsyncTask runs
                    // onCancelled instead of onPostExecute, so the list is not rebuilt and no
                    // balance fetch starts.
                    CarriersTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Obtener el Recycler
            recyclerView = (RecyclerView)findViewById(R.id.rvCarriers);
            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(true);

            // Inicializa datos y adapter
            InitializeData();
            InitializeAdapter();

            // OnItemTouchListener - Texto y touch
            recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(getApplicationContext(),
                            recyclerView, new RecyclerViewClickListener(){
                @Override
                public void onClick(View view, int position) {
                    // Taps reported at position 1000 are ignored; any other position indexes
                    // carriers directly, so it must lie within the list.
                    if (position!=1000) {
                        Intent i = new Intent(TAEActivity.this, AmountActivity.class);
                        String Service = "Tiempo Aire";
                        // For example, a tap on the card at position 2 sends that carrier's Id and
                        // Name as "idCarrier" and "nombreCarrier", with "service" fixed to "Tiempo
                        // Aire".
                        String IdCarrier = carriers.get(position).Id;
                        String NombreCarrier = carriers.get(position).Name;
                        Bundle bundle = new Bundle();
                        bundle.putString("service",Service);
                        bundle.putString("idCarrier",IdCarrier);
                        bundle.putString("nombreCarrier",NombreCarrier);
                        i.putExtras(bundle);
                        startActivity(i);
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                    toast(getString(R.string.tae_topup_cardview_long_pressed) +
                    carriers.get(position).Name).show();
                }
            }));

            // Despliegue de saldo
            CheckBalanceTask balanceTask = new CheckBalanceTask();
            // The balance fetch starts only after the carriers list is shown, and its completion
            // closes the spinner opened in onCreate or by refresh.
            balanceTask.execute();
        }
    }

    /**
     * Parses Functions.xml with Functions.XML and makes one Carriers for every "Empresa" element
     * anywhere below the root; a fresh list each call means a reload replaces entries instead of
     * appending.
     */
    public void InitializeData(){
        carriers = new ArrayList<>();
        String XML = Functions.xml;

        try {
            document = fn.XML(XML);

            Element root = document.getDocumentElement();
            Element nodeElem;
            NodeList nodeLst = root.getElementsByTagName("Empresa");

            NamedNodeMap rawAtt;

            for (int s = 0; s < nodeLst.getLength(); s++) {

                nodeElem = (Element) nodeLst.item(s);
                rawAtt = nodeElem.getAttributes();
                Attr id, carrier;
                // Attributes are taken by position, not by name: the first is the id and the
                // second the name, passed to Carriers as name then id. An element with fewer than
                // two attributes yields null here, so getValue throws and the loop ends.
                id = (Attr) rawAtt.item(0);
                carrier = (Attr) rawAtt.item(1);

                String ID = id.getValue();
                String CARRIER = carrier.getValue();
                carriers.add(new Carriers(CARRIER,ID));
            }

        } catch (Exception ee) {
            // Any failure only shows a toast; carriers keeps the entries added before it, possibly
            // none, and the adapter is still built from that list.
            toast("Error: " + ee.toString()).show();
        }
    }

    /**
     * Each call makes a new adapter over the same list object held in carriers.
     */
    public void InitializeAdapter(){
        CarrierAdapter adapter = new CarrierAdapter(carriers);
        recyclerView.setAdapter(adapter);
    }

    // Check Balance Task
    // ---------------------------------------------------------------
    private class CheckBalanceTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            WebServices webService = new WebServices();
            // Uses the same credentials and service address as the carriers request; the reply is
            // kept in a field rather than returned.
            serviceResponse = webService.SaldoTAE(user, pass, PSServiciosTAE);
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {

            balance = serviceResponse;
            SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Saved under "Balance" so the next onCreate starts with this value; apply writes to
            // disk asynchronously.
            settings.edit().putString("Balance", balance).apply();
            pDialog.dismiss();
        }

    }

    /**
     * Shows the balance message followed by the current value of balance, with an OK button that
     * only closes the dialog.
     */
    public void BalanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tae_dialog_balance_title);
        builder.setMessage(getString(R.string.tae_dialog_balance_message) + balance);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}});
        AlertDialog b = builder.create();
        b.show();
    }

    // Utility methods for toast messages
    // ------------------------------------------------------------------------------------------------

    public Toast toast (String text){
        // Returns a long toast that is not yet shown; callers must call show().
        return Toast.makeText(getApplicationContext(),
                text,
                Toast.LENGTH_LONG);
    }
}
