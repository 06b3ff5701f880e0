/*
 * Stand-in for the company's 1C server (not the real one): a small JDK-only HTTP server on 127.0.0.1
 * that answers the app's servtel requests over the SIM cards in a data file (sims.csv beside this
 * file), kept in memory while it runs.
 * Start it with: java stubs/onec/Server1C.java [port, default 8080] [data file, default stubs/onec/sims.csv]
 */
package onec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Server1C {
    /** Columns of the data file, separated by ';'. */
    public static final int NUMBER = 0, IMEI = 1, OPERATOR = 2, CLIENT = 3, ADDRESS = 4, TERMINAL = 5,
            ENGINEER = 6, INSTALLED = 7, PAID = 8, BALANCE = 9, PHONE = 10, PERSON = 11;
    /** Operator names by code: the app sends 00000000N for the N-th operator. */
    private static final String[] OPERATORS = {"МТС", "МегаФон"};
    /** A found card's fields, in the order FoundSim reads its VALUEs. */
    private static final String[] FOUND_NAMES = {"Номер", "IMEI", "Оператор", "Контрагент", "Дислокация", "Терминал"};
    private static final int[] FOUND_COLUMNS = {NUMBER, IMEI, OPERATOR, CLIENT, ADDRESS, TERMINAL};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yyyy");

    private final List<String[]> cards = new ArrayList<>();
    private HttpServer server;

    public Server1C(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                cards.add(line.split(";", -1));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server1C stand = new Server1C(Paths.get(args.length > 1 ? args[1] : "stubs/onec/sims.csv"));
        stand.start(port);
        System.out.println("1C stand-in at http://127.0.0.1:" + stand.port() + "/");
    }

    /** Listens on 127.0.0.1 at the port (0 takes a free one). */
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

    /** The card with this number, or null. */
    public synchronized String[] card(String number) {
        return find(NUMBER, number);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            reply = answer(name, request);
            if (reply == null) {
                status = 404;
                reply = "Unknown request " + name;
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String name, Document request) {
        String text = request.getDocumentElement().getTextContent().trim();
        switch (name) {
            case "servtel6":
                return found(NUMBER, text);
            case "servtel7":
                return found(IMEI, text);
            case "servtel11":
                return found(TERMINAL, text);
            case "servtel8":
                return install(properties(request));
            case "servtel9":
                return move(properties(request));
            case "servtel12":
                int[] counts = report(properties(request));
                return "<tel3><tel2>" + property("Установлено", counts[0]) + property("Оплачено", counts[1])
                        + property("НеОплачено", counts[2]) + "</tel2></tel3>";
            case "servtel16":
                Map<String, String> props = properties(request);
                int[] mail = report(props);
                System.out.println("To: " + props.get("Сотрудник") + "\nSubject: Отчет за период "
                        + props.get("ПериодС") + " - " + props.get("ПериодПо")
                        + "\n\nУстановлено сим-карт: " + mail[0] + "\nОплачено сим-карт: " + mail[1]
                        + "\nНе оплачено сим-карт: " + mail[2] + "\n");
                return "<tel3><tel2>Отчет отправлен</tel2></tel3>";
            default:
                return null;
        }
    }

    /** Every card whose column holds the value, VALUEs in the order FoundSim reads them. */
    private String found(int column, String value) {
        StringBuilder reply = new StringBuilder("<tel3>");
        for (String[] card : cards) {
            if (!card[column].equals(value))
                continue;
            reply.append("<tel2>");
            for (int i = 0; i < FOUND_NAMES.length; i++) {
                String field = card[FOUND_COLUMNS[i]];
                reply.append(property(FOUND_NAMES[i], field.isEmpty() ? "NULL" : field));
            }
            reply.append("</tel2>");
        }
        return reply.append("</tel3>").toString();
    }

    /** Records the installation on the card with the number, a new card when there is none. */
    private String install(Map<String, String> props) {
        String[] card = find(NUMBER, props.get("АбонентскийНомер"));
        if (card == null) {
            card = new String[]{props.get("АбонентскийНомер"), "", "", "", "", "", "", "", "", "0.00", "", ""};
            cards.add(card);
        }
        card[OPERATOR] = OPERATORS[Integer.parseInt(props.get("Оператор")) - 1];
        card[IMEI] = props.get("IMEI");
        card[CLIENT] = props.get("Контрагент");
        card[ADDRESS] = props.get("Дислокация");
        card[TERMINAL] = props.get("Комментарий");
        card[ENGINEER] = props.get("Сотрудник");
        card[PHONE] = props.get("КонтактныйТелефон");
        card[PERSON] = props.get("КонтактноеЛицо");
        card[INSTALLED] = LocalDate.now().format(DAY);
        card[PAID] = "нет";
        return now();
    }

    /** Moves the whole balance of one number to the other. */
    private String move(Map<String, String> props) {
        String[] from = find(NUMBER, props.get("ПерекинутьС"));
        String[] to = find(NUMBER, props.get("ПерекинутьНа"));
        if (from == null || to == null)
            throw new IllegalArgumentException("Номер не найден");
        to[BALANCE] = new BigDecimal(to[BALANCE]).add(new BigDecimal(from[BALANCE])).toPlainString();
        from[BALANCE] = "0.00";
        return now();
    }

    /** Installed, paid and unpaid cards of the engineer with install dates in the period, both days included. */
    private int[] report(Map<String, String> props) {
        LocalDate start = LocalDate.parse(props.get("ПериодС").substring(0, 10), DAY);
        LocalDate end = LocalDate.parse(props.get("ПериодПо").substring(0, 10), DAY);
        int[] counts = new int[3];
        for (String[] card : cards) {
            if (!card[ENGINEER].equals(props.get("Сотрудник")) || card[INSTALLED].isEmpty())
                continue;
            LocalDate installed = LocalDate.parse(card[INSTALLED], DAY);
            if (installed.isBefore(start) || installed.isAfter(end))
                continue;
            counts[0]++;
            counts[card[PAID].equals("да") ? 1 : 2]++;
        }
        return counts;
    }

    private String[] find(int column, String value) {
        for (String[] card : cards)
            if (card[column].equals(value))
                return card;
        return null;
    }

    private static Map<String, String> properties(Document request) {
        Map<String, String> props = new HashMap<>();
        NodeList list = request.getElementsByTagName("PROPERTY");
        for (int i = 0; i < list.getLength(); i++) {
            Element property = (Element) list.item(i);
            props.put(property.getAttribute("NAME"), property.getElementsByTagName("VALUE").item(0).getTextContent().trim());
        }
        return props;
    }

    private static String property(String name, Object value) {
        return "<PROPERTY NAME=\"" + name + "\"><VALUE>" + escape(String.valueOf(value)) + "</VALUE></PROPERTY>";
    }

    private static String now() {
        return "<tel3><tel2>" + LocalDateTime.now().format(TIME) + "</tel2></tel3>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
