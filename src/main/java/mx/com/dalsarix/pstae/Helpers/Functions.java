package mx.com.dalsarix.pstae.Helpers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shared helpers of the screens: the last web-service reply, its parsing, the stored password's
 * encoding, the sale's date and time, the device's MAC address and money text.
 */
public class Functions {

    /** The last web-service reply, set by one screen and parsed by the next. */
    public static String xml;

    /** Schema version of Recargasdb. */
    public int version = 11;

    public Document XML(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    public String Encoder(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String Decoder(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public String CurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public String CurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public String getMACAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public String MonetaryZero(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
