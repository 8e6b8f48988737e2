/*
 * Lists the top-up amounts for one carrier and passes the chosen one on to CartActivity. onCreate
 * reads the service, carrier id and carrier name from the launching intent. It then reads
 * ProviderId from the mPOS preferences that LoginActivity writes. That value picks which loader
 * fills the amounts list from the XML held in fn: one keeps Monto elements whose carrier attribute
 * equals the numeric carrier id, the other keeps those whose name attribute contains the carrier
 * name. The adapter is bound after the list is built, and taps index into that same list.
 */
package mx.com.dalsarix.pstae;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.com.dalsarix.pstae.Adapters.AmountAdapter;
import mx.com.dalsarix.pstae.Helpers.Functions;
import mx.com.dalsarix.pstae.Helpers.RecyclerViewClickListener;
import mx.com.dalsarix.pstae.Helpers.RecyclerViewTouchListener;
import mx.com.dalsarix.pstae.Models.Amounts;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class AmountActivity extends AppCompatActivity {
    private RecyclerView recyclerView;

    private static final String PREFERENCES_NAME = "mPOS";
    /**
     * Assigned by one of the two loaders before the adapter is created. Taps and long presses use
     * the adapter position as an index into this list, so its order must match what the adapter
     * shows.
     */
    private List<Amounts> amounts;
    public String Service;
    public String IdCarrier;
    public String NombreCarrier;
    /**
     * Numeric form of IdCarrier that InitializeData compares with each element's carrier
     * attribute; it is parsed in onCreate, so a non-numeric extra throws there.
     */
    int IdCarrierInt;
    public String ProviderId;

    Document document;
    Functions fn = new Functions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        Service = bundle.getString("service");
        IdCarrier = bundle.getString("idCarrier");
        NombreCarrier = bundle.getString("nombreCarrier");

        IdCarrierInt = Integer.parseInt(IdCarrier);
        getSupportActionBar().setTitle(NombreCarrier);

        SharedPreferences credentials = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ProviderId = credentials.getString("ProviderId", "");

        recyclerView = (RecyclerView) findViewById(R.id.rvAmounts);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        // ProviderId "1" filters by carrier id; any other value, including the empty default when
        // nothing was stored, filters by carrier name.
        if(ProviderId.equals("1")){
            InitializeData();
        }else{
            InitializeDataEmida();
        }
        // Must run after a loader, because the adapter takes the list reference that the loader
        // has just assigned.
        InitializeAdapter();

        recyclerView.addOnItemTouchListener(new RecyclerViewTouchListener(getApplicationContext(), recyclerView , new RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A reported position of 1000 is ignored; any other position is used directly as
                // an index into amounts.
                if(position != 1000){
                    Intent intent = new Intent(AmountActivity.this, CartActivity.class);
                    String IdProducto = amounts.get(position).IdProducto;
                    String MontoMX = amounts.get(position).MontoMX;

                    // CartActivity reads these same five keys, so renaming one here breaks the
                    // cart screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("service", Service);
                    bundle.putString("idCarrier", IdCarrier);
                    bundle.putString("nombreCarrier", NombreCarrier);
                    bundle.putString("idProducto", IdProducto);
                    bundle.putString("montoMX", MontoMX);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }

            }

            @Override
            public void onLongClick(View view, int position) {
                // With carrier ABC and amount 50, the message is the resource text followed by
                // "ABC $50".
                toast(getString(R.string.tae_topup_cardview_long_pressed) + NombreCarrier + " $" + amounts.get(position).MontoMX).show();
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Keeps each Monto element whose second attribute, parsed as an integer, equals IdCarrierInt.
     * For example, with carrier id "3", an element whose carrier attribute is "3" is added and one
     * with "4" is skipped.
     */
    public void InitializeData(){
        amounts = new ArrayList<>();
        String XML = fn.xml;
        try {
            document = fn.XML(XML);
            NodeList items = document.getDocumentElement().getElementsByTagName("Monto");

            for (int i = 0; i < items.getLength(); i++) {
                NamedNodeMap atributos = items.item(i).getAttributes();

                // Attributes are read by position: product id, carrier id, peso amount, dollar
                // amount. An element with fewer than four attributes gives null here and throws
                // when it is used.
                Attr AtriProducto = (Attr) atributos.item(0);
                Attr AtriIdCarrier = (Attr) atributos.item(1);
                Attr attrMontoMX = (Attr) atributos.item(2);
                Attr attrMontoUSA = (Attr) atributos.item(3);


                int idcarrier = Integer.parseInt(AtriIdCarrier.getValue());

                if(idcarrier == IdCarrierInt){
                    String id = AtriProducto.getValue();
                    String carr = AtriIdCarrier.getValue();
                    String montoMX = attrMontoMX.getValue();
                    String montoUSA = attrMontoUSA.getValue();

                    amounts.add(new Amounts(id, carr, montoMX, montoUSA));
                }
            }
        } catch (Exception e) {
            // Any parse or attribute error ends the loop. Items added before the error stay in the
            // list, and the toast shows the exception text.
            toast("Error: " + e.toString()).show();
        }
    }

    /**
     * Parses the same way as InitializeData but also reads a fifth, name attribute and matches by
     * substring instead of carrier id. A name of "ABC 100" is kept when the carrier name is "ABC",
     * and an empty carrier name matches every element.
     */
    public void InitializeDataEmida(){
        amounts = new ArrayList<>();
        String XML = fn.xml;
        try {
            document = fn.XML(XML);
            NodeList items = document.getDocumentElement().getElementsByTagName("Monto");

            for (int i = 0; i < items.getLength(); i++) {
                NamedNodeMap atributos = items.item(i).getAttributes();

                Attr AtriProducto = (Attr) atributos.item(0);
                Attr AtriIdCarrier = (Attr) atributos.item(1);
                Attr attrMontoMX = (Attr) atributos.item(2);
                Attr attrMontoUSA = (Attr) atributos.item(3);
                Attr attrNombre = (Attr) atributos.item(4);

                String id = AtriProducto.getValue();
                String carr = AtriIdCarrier.getValue();
                String montoMX = attrMontoMX.getValue();
                String montoUSA = attrMontoUSA.getValue();
                String nombre = attrNombre.getValue();
                if(nombre.contains(NombreCarrier)){
                    amounts.add(new Amounts(id, carr, montoMX, montoUSA));
                }
            }
        } catch (Exception e) {
            toast("Error: " + e.toString()).show();
        }
    }


    public void InitializeAdapter(){
        AmountAdapter adapter = new AmountAdapter(amounts);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the toast without showing it, so callers chain show().
     */
    public Toast toast(String Mensaje) {
        return Toast.makeText(getApplicationContext(), Mensaje, Toast.LENGTH_SHORT);
    }
}
