/*
 * End-to-end Robolectric tests that drive the screens from login through a sale, against a local
 * HTTP top-up service started fresh for each test. Before each test, the service's two SOAP URLs
 * are written into the preferences file the screens read, and after each test the service stops.
 * Each screen is built from the intent the previous one started, and cards and dialog buttons are
 * pressed as a user would. waitFor polls wherever a result shows up later than the click. The
 * helpers chain: sell builds on cart, cart on amounts, amounts on carriers, carriers on home, and
 * home on a login.
 */
package mx.com.dalsarix.pstae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mx.com.dalsarix.pstae.Helpers.Functions;
import mx.com.dalsarix.pstae.Helpers.Recargasdb;
import mx.com.dalsarix.pstae.Helpers.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import topup.TopUpService;

/**
 * Each task of the app from the launcher, against the stand-in top-up service, then the rules
 * those tasks rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    /**
     * Its sales and movements lists are read by the tests to check what the app sent.
     */
    private TopUpService service;
    private SharedPreferences preferences;
    /**
     * Kept so a test can restore the TAE URL after pointing it elsewhere, and can call the service
     * directly through WebServices.
     */
    private String tae;

    @Before
    public void startService() throws Exception {
        service = new TopUpService(Paths.get("stubs/service/topup/topup-data.txt"));
        // The URLs are built only after start, from port(), so they name the port the service
        // really listens on.
        service.start(0);
        String url = "http://127.0.0.1:" + service.port() + "/";
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("mPOS", Context.MODE_PRIVATE);
        tae = url + "PSServiciosTAE.svc";
        // commit writes synchronously, so both URLs are in place before any screen is built and
        // reads them.
        preferences.edit().putString("PSServicios", url + "PSServicios.svc").putString("PSServiciosTAE", tae).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    // ---------------------------------------------------------------- tasks

    @Test
    public void logInStoresTheAccountAndOpensSplash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "tienda1", "clave1");
        // The login result arrives after the click, so this polls until some activity has been
        // started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login stores the account's provider, name and TAE user in the same mPOS preferences
        // that hold the URLs.
        assertEquals("1", preferences.getString("ProviderId", ""));
        assertEquals("Multicom", preferences.getString("Provider", ""));
        assertEquals("Abarrotes La Esquina", preferences.getString("Name", ""));
        assertEquals("tae_tienda1", preferences.getString("UserTAE", ""));

        shadowOf(login).clickMenuItem(R.id.action_help);
        assertEquals(login.getString(R.string.login_dialog_help_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homeLeadsToAirTime() {
        MainActivity home = home("tienda1", "clave1");
        home.findViewById(R.id.btnTiempoAire).performClick();
        assertEquals(TAEActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carriersListAndBalance() {
        TAEActivity tae = carriers("tienda1", "clave1");
        RecyclerView list = tae.findViewById(R.id.rvCarriers);
        // carriers already waited for Balance, so the stored 500.00 is the balance fetched when
        // the list loaded.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("500.00", preferences.getString("Balance", ""));

        // A long press on the second card shows a toast of the fixed text followed by that
        // carrier's name.
        press(list, 1, true);
        assertEquals(tae.getString(R.string.tae_topup_cardview_long_pressed) + "Movistar", ShadowToast.getTextOfLatestToast());

        // A sale made elsewhere since the list loaded: the dialog shows the balance fetched now.
        new WebServices().VentaTAE("tienda1", "clave1", "102", "2026-12-24", "5512345678", "1", "", this.tae);
        shadowOf(tae).clickMenuItem(R.id.action_balance);
        // 500.00 less the 50 of product 102, sold just above, gives 450.00; the text is polled
        // because the balance is fetched after the menu tap.
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("450.00"));
    }

    @Test
    public void amountsOfTheTappedCarrier() {
        AmountActivity amounts = amounts(carriers("tienda1", "clave1"), 0);
        assertEquals("Telcel", amounts.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) amounts.findViewById(R.id.rvAmounts)).getAdapter().getItemCount());

        // The second amount of the first carrier is product 102 for 50 pesos, and both are passed
        // to the cart as string extras.
        press(amounts.findViewById(R.id.rvAmounts), 1, false);
        Intent cart = shadowOf(amounts).getNextStartedActivity();
        assertEquals("102", cart.getStringExtra("idProducto"));
        assertEquals("50", cart.getStringExtra("montoMX"));
    }

    @Test
    public void cartTakesPhoneAndCash() {
        CartActivity cart = cart("tienda1", "clave1", 0, 1);
        // The cart opens with the phone dialog showing, and answerPhone fills whichever dialog is
        // latest.
        answerPhone("5512345678", "5512345678");
        assertEquals("5512345678", ((TextView) cart.findViewById(R.id.tvNoCelular)).getText().toString());
        Intent payment = charge(cart, "100");
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("5512345678", payment.getStringExtra("noCelular"));
        assertEquals("100", payment.getStringExtra("recibido"));

        CartActivity other = cart("tienda1", "clave1", 0, 1);
        shadowOf(other).clickMenuItem(R.id.action_empty_cart);
        // Emptying the cart only happens after the positive button of the confirmation, and it
        // returns to the home screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentSellsAndSavesTheSale() {
        PaymentActivity payment = sell("tienda1", "clave1", 0, 1, "100");
        assertEquals("TRANSACCION EXITOSA", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Folio 1 is the first sale, 50 is the amount, and the empty last field is the
        // description.
        assertEquals("1|50|1|5512345678|", rows().get(0));
        // 500 less the 50 just sold gives 450.00, read back from the service itself.
        assertEquals("450.00", new WebServices().SaldoTAE("tienda1", "clave1", tae));
        assertEquals(1, service.movements.size());

        payment.findViewById(R.id.btnCerrar).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void loginNeedsBothFieldsAndAnAccountThatMatches() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "tienda1", "");
        // The empty-field message is looked for among the screen's own views, not as a toast.
        assertTrue(shows(login.getWindow().getDecorView(), login.getString(R.string.login_toast_login_failure)));

        logIn(login, "tienda1", "otra");
        waitFor(() -> login.getString(R.string.login_toast_login_action_failure).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the login screen in place, and no activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        // No user data from the TAE service: the login stops there.
        preferences.edit().putString("PSServiciosTAE", unreachable()).commit();
        LoginActivity unanswered = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(unanswered, "tienda1", "clave1");
        // pDialog is the login's progress dialog; its closing shows the unanswered call has ended.
        waitFor(() -> !unanswered.pDialog.isShowing());
        assertNull(shadowOf(unanswered).getNextStartedActivity());
    }

    @Test
    public void phoneMustMatchAndHaveTenDigits() {
        CartActivity cart = cart("tienda1", "clave1", 0, 0);
        answerPhone("551234567", "551234567");
        // Nine digits fail even when both entries match.
        assertEquals("Los números no coinciden o son inválidos", ShadowToast.getTextOfLatestToast());
        answerPhone("5512345678", "5512345679");
        // Matching lengths with different digits also fail, and the count of two shows each bad
        // answer gave its own toast.
        assertEquals(2, ShadowToast.shownToastCount());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        cart.findViewById(R.id.btnCobrar).performClick();
        // Charging after the phone dialog was cancelled is refused with its own message.
        assertEquals("Verifica el número de celular", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cashBelowTheTotalIsAskedAgain() {
        CartActivity cart = cart("tienda1", "clave1", 0, 1);
        answerPhone("5512345678", "5512345678");
        // Empty cash starts nothing, and charge then returns null.
        assertNull(charge(cart, ""));
        // 40 is below the 50 of the second amount, so no PaymentActivity starts and the cash
        // dialog stays up.
        assertNull(charge(cart, "40"));
        assertEquals("Cantidad es menor al valor de la recarga", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void paymentFiguresAndNextFolio() {
        PaymentActivity payment = sell("tienda1", "clave1", 0, 1, "100");
        // 50 / 1.16 = 43.103, shown as 43.10, and the tax is 50 - 43.10 = 6.90; the change is 100
        // - 50 = 50.00.
        assertEquals("43.10", text(payment, R.id.tvSubtotalMonto));
        assertEquals("6.90", text(payment, R.id.tvImpuestoMonto));
        assertEquals("50.00", text(payment, R.id.tvCambioImporte));
        assertEquals("100.00", text(payment, R.id.tvRecibidoImporte));

        // A second sale of 30 from the third carrier takes folio 2.
        sell("tienda1", "clave1", 2, 0, "30");
        assertEquals("2|30|1|5512345678|", rows().get(1));
    }

    @Test
    public void providerOneFiltersByIdAndSendsTheMacAddress() {
        assertEquals(3, ((RecyclerView) amounts(carriers("tienda1", "clave1"), 0).findViewById(R.id.rvAmounts)).getAdapter().getItemCount());
        sell("tienda1", "clave1", 0, 0, "20");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Robolectric's WifiManager gives the same address the app reads, so the value sent must
        // equal it.
        assertEquals(wifi.getConnectionInfo().getMacAddress(), service.sales.get(0).get("macc"));
    }

    @Test
    public void otherProvidersFilterByNameAndSendTheEmidaXml() {
        // The name filter also keeps "Telcel Internet" amounts for Telcel.
        assertEquals(4, ((RecyclerView) amounts(carriers("tienda2", "clave2"), 0).findViewById(R.id.rvAmounts)).getAdapter().getItemCount());
        sell("tienda2", "clave2", 0, 0, "20");
        // This account's provider sends an XML fragment in macc, with an empty mac and the amount,
        // instead of the address.
        assertEquals("<Datos mac='' monto='20'/>", service.sales.get(0).get("macc"));
        // The sale is still saved as one row.
        assertEquals(1, rows().size());
    }

    @Test
    public void aRefusedSaleSavesNothing() {
        // The third amount with 100 cash is refused by the service for this account.
        sell("tienda2", "clave2", 0, 2, "100");
        assertEquals("SALDO INSUFICIENTE", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("No se grabó el movimiento", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        // Both the empty table and the unchanged 80.00 show that nothing was charged.
        assertEquals("80.00", new WebServices().SaldoTAE("tienda2", "clave2", tae));
    }

    @Test
    public void aSaleWithNoReplyClosesTheSpinner() throws Exception {
        // Each account's provider takes its own sale path, so the no-reply case is checked for
        // both.
        for (String[] account : new String[][]{{"tienda1", "clave1"}, {"tienda2", "clave2"}}) {
            CartActivity cart = cart(account[0], account[1], 0, 0);
            answerPhone("5512345678", "5512345678");
            Intent sale = charge(cart, "20");
            // The URL is repointed only after the cart loaded normally, so only the payment's sale
            // call gets no reply.
            preferences.edit().putString("PSServiciosTAE", unreachable()).commit();
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, sale).setup().get();
            waitFor(() -> !payment.pDialog.isShowing());
            // showedToast looks at every toast shown, not only the latest, so a later toast cannot
            // hide this one.
            assertTrue(ShadowToast.showedToast("No se pudo acceder a Recargas, intentelo nuevamente."));
            // Restored before the next account, whose login and lists need the working service.
            preferences.edit().putString("PSServiciosTAE", tae).commit();
        }
        // Neither unanswered sale may leave a row.
        assertEquals(0, rows().size());
    }

    // ---------------------------------------------------------------- helpers

    private static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.button).performClick();
        // Runs the work the click queued on the main looper before the caller checks anything.
        idle();
    }

    private MainActivity home(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, user, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Splash starts the home screen as soon as it is created, so home is two next steps after
        // the login.
        return next(next(login, SplashActivity.class), MainActivity.class);
    }

    private TAEActivity carriers(String user, String password) {
        MainActivity home = home(user, password);
        home.findViewById(R.id.btnTiempoAire).performClick();
        TAEActivity tae = next(home, TAEActivity.class);
        // On a second call in the same test, Balance is already set and this returns at once;
        // press then waits for the list's own data.
        waitFor(() -> !preferences.getString("Balance", "").isEmpty());
        return tae;
    }

    private AmountActivity amounts(TAEActivity tae, int carrier) {
        press(tae.findViewById(R.id.rvCarriers), carrier, false);
        return next(tae, AmountActivity.class);
    }

    private CartActivity cart(String user, String password, int carrier, int amount) {
        AmountActivity amounts = amounts(carriers(user, password), carrier);
        press(amounts.findViewById(R.id.rvAmounts), amount, false);
        return next(amounts, CartActivity.class);
    }

    private PaymentActivity sell(String user, String password, int carrier, int amount, String cash) {
        CartActivity cart = cart(user, password, carrier, amount);
        answerPhone("5512345678", "5512345678");
        // The cash must cover the amount, otherwise charge returns null and no payment screen can
        // be built.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, charge(cart, cash)).setup().get();
        // The report dialog closes every sale, made or refused.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Transacción Completa".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The report dialog has been seen, so the sale's outcome and any saving have already
        // happened.
        return payment;
    }

    private static void answerPhone(String phone, String confirmation) {
        // Takes the latest dialog, so the phone dialog must be the last one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.etPhoneConf)).setText(confirmation);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Cobrar, continue, and the cash received; the intent of PaymentActivity, or null. */
    private static Intent charge(CartActivity cart, String cash) {
        cart.findViewById(R.id.btnCobrar).performClick();
        // The positive button of the first dialog leads to the cash dialog, which becomes the
        // latest one.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etRecibido)).setText(cash);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Null when the cash was refused; this also consumes the intent, so a later call sees only
        // newer starts.
        return shadowOf(cart).getNextStartedActivity();
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the started intent passes its extras to the new screen as the app would.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A tap, or a long press, on the card at the adapter position, through the list's touch listener. */
    private static void press(RecyclerView list, int position, boolean longPress) {
        // The adapter fills in later, so this waits until the wanted position exists.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Robolectric lays nothing out on its own, and findViewHolderForAdapterPosition finds only
        // cards placed inside these 2000 pixels.
        list.layout(0, 0, 480, 2000);
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        // Touching the card's centre makes findViewChildUnder in the touch listener pick this
        // card.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the main looper past the long-press timeout, with 500 ms to spare, fires
            // the detector's delayed long-press message before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        }
        // After a long press, the detector does not report this up as a tap, so no click follows
        // it.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        // A missing dialog or message gives an empty string, so a polled condition can call
        // endsWith before any dialog exists.
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a text view showing exactly this text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A service URL on this machine where nothing listens. */
    private static String unreachable() throws Exception {
        // The socket is closed on return, leaving a port on which nothing listens, so calls to it
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/PSServiciosTAE.svc";
        }
    }

    /** The rows of Recargas as Folio|Monto|Respuesta|Telefono|Descripcion. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opens the table with the app's own schema version, so opening it triggers no upgrade.
        Recargasdb db = new Recargasdb(RuntimeEnvironment.getApplication(), "Recargasdb", null, new Functions().version);
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT Folio, Monto, Respuesta, Telefono, Descripcion FROM Recargas", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3) + "|" + cursor.getString(4));
            }
        }
        db.close();
        return rows;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Waits up to 15 seconds of real time, because the service answers on other threads that a
        // looper idle alone cannot drive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Queued main-looper work runs before each check, so results posted back to the
            // screens become visible.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
