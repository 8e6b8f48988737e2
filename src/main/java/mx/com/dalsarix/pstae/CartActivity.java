/*
 * Shows the chosen top-up, collects the phone number to recharge and the cash received, then
 * starts PaymentActivity. The carrier, product and amount arrive as extras from AmountActivity,
 * and the phone dialog opens as soon as the screen is created. Charging follows a fixed chain: the
 * Cobrar button needs NoCelular to hold a confirmed 10-character number, ContinueDialog asks for
 * confirmation, and AmountDialog checks the cash against the amount before passing everything on.
 * Invalid phone or cash input reopens the same dialog, so the user loops until the input is valid
 * or the dialog is cancelled.
 */
package mx.com.dalsarix.pstae;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CartActivity extends AppCompatActivity {

    public String Service;
    public String IdCarrier;
    public String NombreCarrier;
    public String MontoMX;
    public String IdProducto;
    /**
     * Null until the phone dialog accepts two matching 10-character entries; set back to null when
     * a later entry fails.
     */
    public String NoCelular;
    /**
     * Raw text typed in the cash dialog; it is sent on unchanged as the received amount.
     */
    public String Recibido;

    TextView tvNombreCarrier;
    TextView tvMontoMX;
    TextView tvNoCelular;
    TextView tvImporte;
    TextView tvTotal;
    Button btnCobrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Expects the extras put by AmountActivity. MontoMX must parse as a number, because
        // AmountDialog later compares it with the cash.
        Bundle bundle = getIntent().getExtras();
        Service = bundle.getString("service");
        IdCarrier = bundle.getString("idCarrier");
        NombreCarrier = bundle.getString("nombreCarrier");
        IdProducto = bundle.getString("idProducto");
        MontoMX = bundle.getString("montoMX");


        tvNombreCarrier = (TextView)findViewById(R.id.tvVenta);
        tvMontoMX = (TextView)findViewById(R.id.tvMontoMX);
        tvNoCelular = (TextView)findViewById(R.id.tvNoCelular);
        tvImporte = (TextView)findViewById(R.id.tvImporte);
        tvTotal = (TextView)findViewById(R.id.tvTotal);
        btnCobrar = (Button)findViewById(R.id.btnCobrar);

        // Both the item line and the total are set to MontoMX, so they always match.
        tvNombreCarrier.setText(NombreCarrier + " $");
        tvMontoMX.setText(MontoMX);
        tvImporte.setText("$" + MontoMX);
        tvTotal.setText("$" + MontoMX);

        // Opened right away so a number is asked for before charging. The action_phonen menu item
        // reopens this dialog to change the number.
        PhoneNumberDialog();

        btnCobrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No number is set until the phone dialog has been accepted
                if(NoCelular != null && NoCelular.length() == 10 ){
                    ContinueDialog();
                }else{
                    Toast.makeText(getApplication(), "Verifica el número de celular", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cart, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.action_phonen:
                result = true;
                PhoneNumberDialog();
                break;
            case R.id.action_empty_cart:
                result = true;
                CloseCartDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void PhoneNumberDialog(){
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_phone, null);
        dialogBuilder.setView(dialogView);

        final EditText etPhone = (EditText) dialogView.findViewById(R.id.etPhone);
        final EditText etPhoneConf = (EditText) dialogView.findViewById(R.id.etPhoneConf);

        dialogBuilder.setTitle("Número de Celular");
        // Both fields keep the phone keypad but mask input like a password, so the number is typed
        // twice without being seen.
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPhone.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etPhoneConf.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPhoneConf.setTransformationMethod(PasswordTransformationMethod.getInstance());

        dialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // NoCelular is assigned before the check so that a failure can reset it. For
                // example, "1234567890" typed twice is accepted, while a 9-digit entry or two
                // different entries clear it and reopen the dialog.
                NoCelular = etPhone.getText().toString();
                String PhoneConf = etPhoneConf.getText().toString();
                if(NoCelular.equals(PhoneConf) && NoCelular.length() == 10){
                    tvNoCelular.setText(NoCelular);
                }else{
                    NoCelular = null;
                    Toast.makeText(getApplicationContext(), "Los números no coinciden o son inválidos", Toast.LENGTH_LONG).show();
                    PhoneNumberDialog();
                }

            }
        });
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only the label is cleared; NoCelular keeps any number accepted earlier, so the
                // charge button still proceeds with it.
                tvNoCelular.setText("");
            }
        });

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Confirmation step only: accepting moves on to AmountDialog, and cancelling returns to the
     * cart with no state changed.
     */
    public void ContinueDialog(){
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);

        dialogBuilder.setTitle("¿Desea continuar?");
        dialogBuilder.setMessage("Se procesará cobro de recarga");
        dialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AmountDialog();
            }
        });
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    public void AmountDialog(){
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_amount, null);
        dialogBuilder.setView(dialogView);

        final EditText etRecibido = (EditText) dialogView.findViewById(R.id.etRecibido);


        dialogBuilder.setTitle("Pagado con: ");
        dialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text that does not parse as a number counts as 0, so empty or malformed input
                // fails the check below and reopens the dialog.
                Recibido = etRecibido.getText().toString();
                double Entregar;
                try {
                    Entregar = Double.parseDouble(Recibido);
                } catch (NumberFormatException e) {
                    Entregar = 0;
                }
                double Total = Double.parseDouble(MontoMX);

                // For example, with MontoMX "100", a received "50" reopens the dialog, while "100"
                // or "150" proceeds; cash equal to the amount is accepted.
                if(Entregar < Total){
                    Toast.makeText(getApplicationContext(), "Cantidad es menor al valor de la recarga", Toast.LENGTH_LONG).show();
                    AmountDialog();
                }else{
                    Intent intent = new Intent(CartActivity.this, PaymentActivity.class);

                    // total carries the same value as montoMX, and recibido is the raw text rather
                    // than the parsed double.
                    Bundle bundle = new Bundle();
                    bundle.putString("service", Service);
                    bundle.putString("idCarrier", IdCarrier);
                    bundle.putString("nombreCarrier", NombreCarrier);
                    bundle.putString("idProducto", IdProducto);
                    bundle.putString("montoMX", MontoMX);
                    bundle.putString("noCelular", NoCelular);
                    bundle.putString("total", MontoMX);
                    bundle.putString("recibido", Recibido);
                    intent.putExtras(bundle);

                    startActivity(intent);
                    // The cart finishes after starting payment, so Back from PaymentActivity does
                    // not return here.
                    finish();
                }

            }
        });
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Recibido = "";
            }
        });

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * After confirmation, starts MainActivity and closes the cart. RESULT_OK reaches a caller only
     * if that caller started this screen for a result.
     */
    public void CloseCartDialog(){

        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle("¿Desea cancelar la venta?");
        dialogBuilder.setMessage("Se cancelará la recarga.");
        dialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(CartActivity.this, MainActivity.class);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            }
        });
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
