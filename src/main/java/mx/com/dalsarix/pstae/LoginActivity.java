/*
 * Signs a user in through two chained web service calls and stores the resulting profile in shared
 * preferences. The login button checks that both fields are filled, then LoginTask calls
 * LoginUsuario. Only a response of "1" starts InfoUsuarioTask, which fetches user data as XML into
 * fn.xml. getUserData parses the Datos elements from that XML, and the first entry is copied into
 * fields. Those fields, the user and the encoded password are written to the mPOS preferences
 * before SplashActivity starts. The shared progress dialog stays open across both tasks and is
 * dismissed on each failure path and on success.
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
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.com.dalsarix.pstae.Helpers.Functions;
import mx.com.dalsarix.pstae.Helpers.WebServices;
import mx.com.dalsarix.pstae.Models.UserData;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class LoginActivity extends AppCompatActivity {

    RelativeLayout relativeLayout;

    /**
     * Filled by getUserData; only index 0 is used, and only after an emptiness check.
     */
    private List<UserData> userDataList;
    Document document;
    Functions fn = new Functions();
    ProgressDialog pDialog;

    String user;
    String pass;
    /**
     * Written on the background thread by each task and read afterwards in
     * LoginTask.onPostExecute.
     */
    String serviceResponse;
    String PSServicios;
    String PSServiciosTAE;
    String name;
    String userTAE;
    String provider;
    String providerId;

    private static final String PREFERENCES_NAME = "mPOS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        relativeLayout = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
        final Button BtnLogin = (Button) findViewById(R.id.button);
        final EditText EtUsername = (EditText) findViewById(R.id.etUsername);
        final EditText EtPassword = (EditText) findViewById(R.id.etPassword);

        SharedPreferences credentials = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Service URLs come from preferences when stored there, otherwise from string resources.
        PSServicios = credentials.getString("PSServicios", getString(R.string.preferences_webservice));
        PSServiciosTAE = credentials.getString("PSServiciosTAE", getString(R.string.preferences_webservice_tae));

        BtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new dialog is built on each tap and shared with both tasks through pDialog;
                // cancelling it cancels LoginTask.
                pDialog = new ProgressDialog(LoginActivity.this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setMessage(getString(R.string.login_message));
                pDialog.setCancelable(true);
                pDialog.setMax(100);

                user = EtUsername.getText().toString().trim();
                pass = EtPassword.getText().toString();

                // The user name is trimmed but the password is not, so a password made only of
                // spaces passes this check.
                if(user.equals("") || pass.equals("")){
                    Snackbar.make(v, getString(R.string.login_toast_login_failure), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }else{
                    LoginTask loginTask = new LoginTask();
                    loginTask.execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_help:
                result = true;
                HelpDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void HelpDialog(){
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.login_dialog_help_title);
        dialogBuilder.setMessage(getString(R.string.login_dialog_help_message));
        dialogBuilder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reads the attributes of each Datos element by position: provider id, provider, name, TAE
     * user. An error stops parsing with a toast, and entries already added are kept.
     */
    public void getUserData(){
        userDataList = new ArrayList<>();
        String XML = fn.xml;
        try {
            document = fn.XML(XML);
            NodeList items = document.getDocumentElement().getElementsByTagName("Datos");

            for (int i = 0; i < items.getLength(); i++) {
                NamedNodeMap attributes = items.item(i).getAttributes();

                Attr ProviderId = (Attr) attributes.item(0);
                Attr Provider = (Attr) attributes.item(1);
                Attr Name = (Attr) attributes.item(2);
                Attr UserTAE = (Attr) attributes.item(3);

                String providerId = ProviderId.getValue();
                String provider = Provider.getValue();
                String name = Name.getValue();
                String userTAE = UserTAE.getValue();

                userDataList.add(new UserData(name, providerId, provider, userTAE));
            }
        } catch (Exception e) {
            toast("Error: " + e.toString()).show();
        }
    }

    /**
     * The caller must pass a position in range; this copies one entry into the fields that are
     * later saved to preferences.
     */
    public void getDataAdapter(int position){
        name = userDataList.get(position).Name;
        providerId = userDataList.get(position).ProviderId;
        provider = userDataList.get(position).Provider;
        userTAE = userDataList.get(position).UserTAE;
    }



    private class LoginTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Cancelling stops the chain: a cancelled AsyncTask skips onPostExecute, so
                    // InfoUsuarioTask never starts.
                    LoginTask.this.cancel(true);
                }
            });
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            WebServices webService = new WebServices();
            serviceResponse = webService.LoginUsuario(user, pass, PSServicios);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any response other than "1" counts as a failed login and ends the flow here.
            if(serviceResponse.equals("1")){
                InfoUsuarioTask infoUsuarioTask = new InfoUsuarioTask();
                infoUsuarioTask.execute();
            }else{
                toast(getString(R.string.login_toast_login_action_failure)).show();
                pDialog.dismiss();
            }
        }
    }

    private class InfoUsuarioTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            WebServices webService = new WebServices();
            serviceResponse = webService.InfoUsuario(user, PSServiciosTAE);
            // fn.xml is the input that getUserData parses next, in onPostExecute.
            fn.xml = webService.InfoUsuario(user, PSServiciosTAE);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Boolean result) {
            getUserData();
            // An empty list, which includes a parse failure before the first entry, is treated as
            // a failed login.
            if (userDataList.isEmpty()) {
                toast(getString(R.string.login_toast_login_action_failure)).show();
                pDialog.dismiss();
                return;
            }
            getDataAdapter(0);
            // The ProviderId written here is what AmountActivity reads from the same preferences
            // file to choose its loader. Each key is applied in its own edit.
            SharedPreferences credentials = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            credentials.edit().putString("Name", name).apply();
            credentials.edit().putString("User", user).apply();
            credentials.edit().putString("Pass", fn.Encoder(pass)).apply();
            credentials.edit().putString("UserTAE", userTAE).apply();
            credentials.edit().putString("ProviderId", providerId).apply();
            credentials.edit().putString("Provider", provider).apply();
            pDialog.dismiss();
            Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack.
            finish();
        }

    }

    public Toast toast(String Mensaje) {
        return Toast.makeText(getApplicationContext(), Mensaje, Toast.LENGTH_LONG);
    }
}
