/*
 * End-to-end Robolectric tests of the screens against a local Server1C. Each test starts the
 * server on a free port with the sims.csv data and points the server and userid preferences at it
 * before MainActivity is built. Tests drive the screens by typing into views and clicking buttons.
 * Replies come back on Connection's background thread, so the helpers poll the main looper until a
 * progress bar hides, then read list adapters, fields, toasts and snackbars. Side effects are
 * checked directly in the server's card data. The data is reloaded from the file for every test,
 * so no test sees another's changes.
 */
package galsalia.ru.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import onec.Server1C;

/** Each screen's requests from MainActivity through Connection to the 1C stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Matches the stamp at the end of success toasts: two digits each for hour, minute and second,
     * then day and month, then a four-digit year. The dots are escaped so they match literally.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}";
    private Server1C stand;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        stand = new Server1C(Paths.get("stubs/onec/sims.csv"));
        // Port 0 lets the OS choose a free port, so repeated runs do not collide; port() then
        // reports the port actually bound.
        stand.start(0);
        // Written before buildActivity, so the first screen already sees the address and the
        // engineer id. The address ends with '/' because Connection appends the request name
        // directly.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", "http://127.0.0.1:" + stand.port() + "/")
                .putString("userid", "000000042").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Frees the port. Without this, every test would leave a listening server behind.
        stand.stop();
    }

    private void open(int item) {
        shadowOf(activity).clickMenuItem(item);
        // Lets the fragment replacement committed by the menu click take effect before the test
        // looks up the new screen's views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view, then waits for the reply. */
    private void clickAndWait(int button, int progressBar) throws InterruptedException {
        activity.findViewById(button).performClick();
        // Relies on the screen hiding the bar once the reply is handled. If the bar was never
        // shown, the wait ends at once.
        waitFor(progressBar, View.INVISIBLE);
    }

    /** Runs the main looper until the view has the visibility. */
    private void waitFor(int id, int visibility) throws InterruptedException {
        View view = activity.findViewById(id);
        // At most 400 rounds of 25 ms, about ten seconds. Each round sleeps so the AsyncTask
        // thread can finish, then idles the looper so onPostExecute, which Robolectric delivers
        // only when the main looper runs, can update the views.
        for (int i = 0; i < 400 && view.getVisibility() != visibility; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last visibility seen if the time ran out.
        assertEquals(visibility, view.getVisibility());
    }

    private List<String> list(int id) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(id)).getAdapter();
        // A list that was never filled has a null adapter and gives an empty result instead of
        // failing. Each item must be a String, or the cast fails the test.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    private List<String> search(int type, String query) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.type_req)).setSelection(type);
        // Type position 0 searches by IMEI, 1 by number and 2 by terminal, as the search test
        // shows. Idling runs any item-selected callback, which Spinner posts, before the query is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.req, query);
        clickAndWait(R.id.fab, R.id.progressBar);
        return list(R.id.list_info);
    }

    private void fillNewClient(String imei, String phone) {
        type(R.id.imei_number, imei);
        // A card already in the data file with an empty client and a balance of 300.00, so later
        // checks can tell whether a request reached it.
        type(R.id.sim_number, "79161234505");
        // This field carries the terminal: after registration, 1000200 shows up in the card's
        // terminal column.
        type(R.id.comments, "1000200");
        type(R.id.address, "Москва, ул. Новая, 9");
        type(R.id.organ, "ООО Новая");
        type(R.id.contact_person, "Иванов");
        type(R.id.tel_client, phone);
    }

    /** Opens the funds screen and fills the numbers, the balance going to 79161234505. */
    private void fillFunds(String from) {
        open(R.id.nav_mov_funds);
        type(R.id.number_old, from);
        // The same card that fillNewClient uses, so the funds tests read its balance.
        type(R.id.number_new, "79161234505");
    }

    /**
     * Takes spinner positions, not values; which month or year a position stands for depends on
     * the screen's lists.
     */
    private void period(int month, int year) {
        ((Spinner) activity.findViewById(R.id.listMonth)).setSelection(month);
        ((Spinner) activity.findViewById(R.id.listYear)).setSelection(year);
    }

    @Test
    public void findsSimCardsByImeiNumberAndTerminal() throws Exception {
        open(R.id.nav_found_sim);
        // A 20-character IMEI. A shorter query is refused before any request is made, as
        // searchNeedsATypeAndALongEnoughQuery shows.
        List<String> byImei = search(0, "89702020000000000003");
        assertEquals(1, byImei.size());
        assertEquals("Номер сим-карты: 79261234503\n\nIMEI: 89702020000000000003\n\nОператор: МегаФон\n\n"
                + "Клиент: ООО Лютик\n\nАдрес: Тверь, ул. Советская, 7\n\nТерминал: 1000103", byImei.get(0));
        List<String> byNumber = search(1, "79161234502");
        assertEquals(1, byNumber.size());
        assertTrue(byNumber.get(0).contains("Клиент: ИП Петров"));
        List<String> byTerminal = search(2, "1000101");
        // Terminal 1000101 matches two cards, listed in data-file order, so the second entry is
        // 79161234507.
        assertEquals(2, byTerminal.size());
        assertTrue(byTerminal.get(1).startsWith("Номер сим-карты: 79161234507"));
        // A number that is not in the file gives an empty reply, not an error, and the screen then
        // shows its no-results toast.
        assertEquals(0, search(1, "79990000000").size());
        assertEquals("Поиск не дал реpультатов", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersSimAtClient() throws Exception {
        ((Spinner) activity.findViewById(R.id.provider)).setSelection(1);
        // Provider position 1 becomes the server's second operator code, which is stored on the
        // card as its operator name.
        fillNewClient("89701010000000000005", "79031112233");
        clickAndWait(R.id.fab, R.id.progressBar);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Сим-карта добавлена " + TIME));
        // Concatenating the four fields checks that all of them were cleared together after
        // success.
        assertEquals("", text(R.id.imei_number) + text(R.id.sim_number) + text(R.id.organ) + text(R.id.comments));
        String[] card = stand.card("79161234505");
        // Reads the server's memory directly, not through the app, to prove that the request body
        // carried each field.
        assertEquals("МегаФон", card[Server1C.OPERATOR]);
        assertEquals("000000042", card[Server1C.ENGINEER]);
        assertEquals("1000200", card[Server1C.TERMINAL]);

        open(R.id.nav_found_sim);
        // A second request reads back, through the app's own search, what the first one stored.
        assertTrue(search(1, "79161234505").get(0).contains("Клиент: ООО Новая\n\nАдрес: Москва, ул. Новая, 9"));
    }

    @Test
    public void fillsImeiFromSimNumber() throws Exception {
        type(R.id.sim_number, "79161234505");
        // This button has its own progress bar, separate from the one used by the main fab.
        clickAndWait(R.id.btnImage2, R.id.progressBar2);
        assertEquals("89701010000000000005", text(R.id.imei_number));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.provider)).getSelectedItemPosition());
        // No toast appears for a card with no client yet. The second card below has a client and
        // triggers the warning.
        assertNull(ShadowToast.getTextOfLatestToast());

        type(R.id.sim_number, "79261234503");
        clickAndWait(R.id.btnImage2, R.id.progressBar2);
        assertEquals("89702020000000000003", text(R.id.imei_number));
        // The provider spinner follows the card's operator: position 0 for the first operator, 1
        // for the second.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.provider)).getSelectedItemPosition());
        assertEquals("Внимание!!! Сим-карта уже установлена на ТСТ!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scansImeiThenFillsSimNumber() throws Exception {
        activity.findViewById(R.id.btnImage).performClick();
        // Robolectric records the start but does not launch the scanner, so the test builds the
        // scanner itself from the recorded Intent and request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(222, started.requestCode);
        BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class, started.intent).setup().get();
        // Spaces and dashes are in the scanned text; the IMEI field later holds only the 20
        // digits.
        scanner.barcodeResult(new BarcodeResult(
                new Result("8970 2020-0000 0000 0006", null, null, BarcodeFormat.CODE_128), null));
        assertTrue(scanner.isFinishing());

        // Delivers the scanner's result code and Intent to the screen by hand, in place of the
        // system's onActivityResult delivery.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("89702020000000000006", text(R.id.imei_number));
        // A scan also starts a lookup of the number by IMEI, shown on progressBar3, and this waits
        // for that reply.
        waitFor(R.id.progressBar3, View.INVISIBLE);
        assertEquals("79261234506", text(R.id.sim_number));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.provider)).getSelectedItemPosition());
        assertEquals("Автоматический поиск симкарты!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanGivenUpReturnsIntentWithoutBarcode() {
        BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class).setup().get();
        // Back ends the scanner without a decode, leaving the result that onCreate set.
        scanner.onBackPressed();
        Intent result = shadowOf(scanner).getResultIntent();
        // The result Intent itself exists; only the extra is missing.
        assertNull(result.getStringExtra("barcode"));
    }

    @Test
    public void movesFundsBetweenNumbers() throws Exception {
        fillFunds("79161234501");
        clickAndWait(R.id.fab, R.id.progressBar);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Перемещение средств выполнено в " + TIME));
        assertEquals("", text(R.id.number_old) + text(R.id.number_new));
        // The whole balance moves: 150.00 from 79161234501 plus the 300.00 already on 79161234505
        // makes 450.00.
        assertEquals("0.00", stand.card("79161234501")[Server1C.BALANCE]);
        assertEquals("450.00", stand.card("79161234505")[Server1C.BALANCE]);
    }

    @Test
    public void showsMonthResults() throws Exception {
        open(R.id.nav_my_results);
        // Month position 2 and year position 1 cover three installs by engineer 000000042 in the
        // data file, two of them paid.
        period(2, 1);
        clickAndWait(R.id.fab, R.id.progressBar);
        // The one reply becomes three lines in a fixed order: installed, paid, not paid.
        assertEquals(List.of("Установлено сим-карт: 3", "Оплачено сим-карт: 2", "Не оплачено сим-карт: 1"),
                list(R.id.my_results));
        period(1, 0);
        clickAndWait(R.id.fab, R.id.progressBar);
        assertEquals("Установлено сим-карт: 1", list(R.id.my_results).get(0));
    }

    @Test
    public void emailsMonthReportWhileResultsLoad() throws Exception {
        open(R.id.nav_my_results);
        period(0, 1);
        // Both buttons are pressed before either reply arrives, so two Connections run at once;
        // each button hides until its own reply is handled.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fabPrint).performClick();
        waitFor(R.id.fabPrint, View.VISIBLE);
        waitFor(R.id.fab, View.VISIBLE);
        assertEquals("Отчет отправлен Вам на - e-mail!", ShadowToast.getTextOfLatestToast());
        // The results request still fills the list while the mail request runs. This period has no
        // installs.
        assertEquals("Установлено сим-карт: 0", list(R.id.my_results).get(0));
    }

    private String snackbar() {
        // Snackbar.show takes effect through the main looper, so idling comes before reading its
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        // The id belongs to the design support library, whose layout inflates the snackbar's text
        // view.
        return text(android.support.design.R.id.snackbar_text);
    }

    @Test
    public void searchNeedsATypeAndALongEnoughQuery() {
        open(R.id.nav_found_sim);
        type(R.id.req, "89702020000000000003");
        activity.findViewById(R.id.fab).performClick();
        // No query type has been chosen yet, so the click is refused with a snackbar before any
        // request is made.
        assertEquals("Нужно выбрать тип запроса", snackbar());
        ((Spinner) activity.findViewById(R.id.type_req)).setSelection(0);
        // Nineteen characters, one short of the minimum of twenty.
        type(R.id.req, "8970202000000000000");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Длина запроса должна быть минимум 20 символов", snackbar());
        // The bar never appeared, which shows that neither click started a request.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void newClientRefusesShortFields() {
        // A 13-digit IMEI fails first, so the phone check is not reached on this click.
        fillNewClient("8970101000000", "79031112233");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Не корректно заполнено поле `IMEI`", ShadowToast.getTextOfLatestToast());
        // The IMEI is now valid but the phone has five digits, which gives its own message.
        fillNewClient("89701010000000000005", "12345");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Не корректно указан контактный номер!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // The card's client column is still empty, so neither click reached the server.
        assertEquals("", stand.card("79161234505")[Server1C.CLIENT]);
    }

    @Test
    public void fundsAndResultsNeedTheEngineerId() {
        // Removed after the activity exists; the refusals below show that the id is read when the
        // button is clicked.
        MainActivity.sp.edit().remove("userid").commit();
        fillFunds("79161234501");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Не корректно заполнен id Инженера", ShadowToast.getTextOfLatestToast());
        open(R.id.nav_my_results);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Вы не указали в настройках свой id", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // The balance is still 300.00, so no move was sent.
        assertEquals("300.00", stand.card("79161234505")[Server1C.BALANCE]);
    }

    @Test
    public void noOrUnreadableAnswerGivesTheButtonBack() throws Exception {
        // For an unknown number the server answers 400, which Connection turns into null just like
        // a network error. The typed number stays in the field.
        fillFunds("79990000000");
        clickAndWait(R.id.fab, R.id.progressBar);
        assertEquals("Нет ответа от сервера", ShadowToast.getTextOfLatestToast());
        assertEquals("79990000000", text(R.id.number_old));

        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MainActivity.sp.edit().putString("server", "http://127.0.0.1:" + closedPort + "/").commit();
        open(R.id.nav_found_sim);
        // Connection reads the server preference on every request, so this change takes effect
        // without rebuilding the activity.
        search(1, "79161234502");
        assertEquals("Нет ответа от сервера", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // A server that returns an HTML page with status 200. Connection saves it as a normal
        // reply, so only the screens can reject it.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Вход в сеть</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            MainActivity.sp.edit().putString("server", "http://127.0.0.1:" + page.getAddress().getPort() + "/").commit();
            open(R.id.nav_new_client);
            fillNewClient("89701010000000000005", "79031112233");
            clickAndWait(R.id.fab, R.id.progressBar);
            // An unreadable reply gets its own message, distinct from no answer, and the form
            // keeps its input.
            assertEquals("Ответ сервера не распознан", ShadowToast.getTextOfLatestToast());
            assertEquals("89701010000000000005", text(R.id.imei_number));
            fillFunds("79161234501");
            clickAndWait(R.id.fab, R.id.progressBar);
            assertEquals("Ответ сервера не распознан", ShadowToast.getTextOfLatestToast());
            assertEquals("79161234501", text(R.id.number_old));
        } finally {
            // Stopped in finally, so a failed assertion does not leave this server listening.
            page.stop(0);
        }
    }
}
