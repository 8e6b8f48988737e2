/*
 * Stand-in for the top-up provider's SOAP 1.1 web service (namespace http://tempuri.org/,
 * contracts IPSServicios and IPSServiciosTAE), which cannot be had here. It serves the six
 * operations that pstae's Helpers/WebServices calls, on 127.0.0.1, from the accounts, carriers and
 * amounts in topup-data.txt beside it; balances and movements live in memory.
 *
 * Run with the JDK alone: java stubs/service/topup/TopUpService.java [port] [data file]
 */
package topup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TopUpService {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NAMESPACE = "http://tempuri.org/";

    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final List<String[]> carriers = new ArrayList<>();
    private final Map<String, String[]> amounts = new LinkedHashMap<>();
    /** Sales made by SolicitaRecarga and movements saved by GuardaMovimiento, as their parameters. */
    public final List<Map<String, String>> sales = new ArrayList<>();
    public final List<Map<String, String>> movements = new ArrayList<>();
    private int lastFolio = 100000;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8733;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/service/topup/topup-data.txt");
        TopUpService service = new TopUpService(data);
        service.start(port);
        System.out.println("Top-up service stand-in on http://127.0.0.1:" + service.port() + "/");
    }

    public TopUpService(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("account|")) {
                accounts.put(f[1], f);
                balances.put(f[1], new BigDecimal(f[7]));
            } else if (line.startsWith("carrier|")) {
                carriers.add(f);
            } else if (line.startsWith("amount|")) {
                amounts.put(f[1], f);
            }
        }
    }

    /** Listens on 127.0.0.1 and the port (0: a free one). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = firstElement(body);
            String operation = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Element e = firstElement(call); e != null; e = nextElement(e)) {
                p.put(e.getLocalName(), e.getTextContent());
            }
            String contract = "ValidaUsuario".equals(operation) ? "IPSServicios" : "IPSServiciosTAE";
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (!NAMESPACE.equals(call.getNamespaceURI())
                    || !("\"" + NAMESPACE + contract + "/" + operation + "\"").equals(action)) {
                throw new IllegalArgumentException("Unknown action " + action + " for " + operation);
            }
            String result = operate(operation, p);
            reply = "<" + operation + "Response xmlns=\"" + NAMESPACE + "\"><" + operation + "Result>"
                    + escape(result) + "</" + operation + "Result></" + operation + "Response>";
        } catch (Exception ex) {
            status = 500;
            reply = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(ex.getMessage()))
                    + "</faultstring></s:Fault>";
        }
        byte[] bytes = ("<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + reply + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String operate(String operation, Map<String, String> p) {
        String[] account = account(p.get("usuarioPS"), p.get("clavePS"));
        switch (operation) {
            case "ValidaUsuario":
                return account(p.get("usuario"), p.get("clave")) != null ? "1" : "0";
            case "InfoUsuario": {
                // Attribute names sort in the order the app reads them by position.
                String[] user = accounts.get(p.get("usuario"));
                return user == null ? "<Usuario/>" : "<Usuario><Datos idProveedor=\"" + escape(user[3])
                        + "\" proveedor=\"" + escape(user[4]) + "\" razonSocial=\"" + escape(user[5])
                        + "\" usuarioTAE=\"" + escape(user[6]) + "\"/></Usuario>";
            }
            case "Empresas": {
                StringBuilder xml = new StringBuilder("<Empresas>");
                if (account != null) {
                    for (String[] c : carriers) {
                        xml.append("<Empresa id=\"").append(escape(c[1])).append("\" nombre=\"")
                                .append(escape(c[2])).append("\"/>");
                    }
                    for (String[] a : amounts.values()) {
                        xml.append("<Monto codigo=\"").append(escape(a[1])).append("\" empresa=\"")
                                .append(escape(a[2])).append("\" montoMX=\"").append(escape(a[3]))
                                .append("\" montoUSD=\"").append(escape(a[4])).append("\" nombre=\"")
                                .append(escape(a[5])).append("\"/>");
                    }
                }
                return xml.append("</Empresas>").toString();
            }
            case "solicitaSaldo":
                if (account == null) {
                    throw new IllegalArgumentException("Usuario o clave incorrectos");
                }
                return balances.get(account[1]).setScale(2).toPlainString();
            case "SolicitaRecarga":
                return sell(account, p);
            case "GuardaMovimiento":
                for (String needed : new String[]{"folio", "fechahora", "Idproducto", "codrespuesta",
                        "numtelefono", "numautorizacion", "monto", "usuario"}) {
                    if (p.get(needed) == null || p.get(needed).isEmpty()) {
                        return "0";
                    }
                }
                movements.add(p);
                return "1";
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    /** The account whose user and password match, or null. */
    private String[] account(String user, String password) {
        String[] account = accounts.get(user);
        return account != null && account[2].equals(password) ? account : null;
    }

    /** VentaTAE: takes the product's amount off the balance when the sale can be made. */
    private String sell(String[] account, Map<String, String> p) {
        String[] amount = amounts.get(p.get("idmonto"));
        String phone = p.get("telefono");
        String description;
        String folio = "";
        String confirmation = "";
        if (account == null) {
            description = "USUARIO O CLAVE INCORRECTOS";
        } else if (amount == null) {
            description = "PRODUCTO INEXISTENTE";
        } else if (phone == null || !phone.matches("\\d{10}")) {
            description = "NUMERO DE TELEFONO INVALIDO";
        } else if (balances.get(account[1]).compareTo(new BigDecimal(amount[3])) < 0) {
            description = "SALDO INSUFICIENTE";
        } else {
            balances.put(account[1], balances.get(account[1]).subtract(new BigDecimal(amount[3])));
            description = "TRANSACCION EXITOSA";
            sales.add(p);
            folio = String.valueOf(++lastFolio);
            confirmation = Integer.toString(Math.abs((folio + phone + amount[1]).hashCode()) % 1000000);
        }
        return "<Recarga><Descripcion>" + description + "</Descripcion><Folio>" + folio
                + "</Folio><Confirmacion>" + confirmation + "</Confirmacion><Proveedor>"
                + (account == null ? "" : escape(account[4])) + "</Proveedor></Recarga>";
    }

    private static Element firstElement(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element nextElement(Node node) {
        Node next = node.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
