package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import InnerActiveSDK.IASDK;
import adserver.AdServer;

/**
 * The advertising SDK's cycles, called as GameMidlet calls them, against the
 * ad-server stand-in fed with answers written here; then the rules of the worker's formats
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest extends Emulator {

    /**
     * The ClientStart answer. Its first field, 4321, returns in later requests as s=4321, and its
     * second, 888, as ci=888 and in IAClientID. Its field at index 5 is 1, not 0, so
     * parseCampaignFields accepts it in test f.
     */
    static final String CAMPAIGN = "4321|888|0|en|1|1|0|1|";
    /** campaign 55, order 1, one image slot (main image m1, no extra), one item id */
    static final String OFFERING = "55|1|0|100||0|1|1|t|m1|-1|1|img1|";
    /**
     * The folder the answers are written to. host serves a copy of it with the port rewritten, so
     * answer must write both.
     */
    static File answers;

    /**
     * Hosts the MIDlet without calling startApp. The tests call IASDK directly with this unstarted
     * instance, registered as MicroEmulator's current MIDlet.
     */
    @BeforeClass
    public static void hostTheMidlet() throws Exception {
        answers = Files.createTempDirectory("shipped").toFile();
        // Only these three answers come from the shipped stubs; ClientStart, GetOffering and Media
        // are written here.
        File shipped = new File("stubs/adserver/answers");
        for (String name : new String[] {"LanguageFile", "OfflineReport", "UpdateStatus"}) {
            Files.copy(new File(shipped, name).toPath(), new File(answers, name).toPath());
        }
        // Written before host runs, so host's copy of the folder carries these answers to the
        // server.
        answer("ClientStart", CAMPAIGN);
        answer("GetOffering", OFFERING);
        // Every Media request is answered with this one PNG, which is why test a can compare all
        // four cached image records with the same bytes.
        Files.copy(new File("src/main/resources/copy.png").toPath(), new File(answers, "Media").toPath());
        host(answers);
        midlet = new GameMidlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** The tests' server serves a copy of the folder: answers change in both */
    static void answer(String page, String body) throws Exception {
        Files.write(new File(answers, page).toPath(), body.getBytes("UTF-8"));
        if (server != null) {
            // The server keeps its own copy of the answers in a private field, so a changed answer
            // must also be written there to reach the running server.
            java.lang.reflect.Field folder = AdServer.class.getDeclaredField("folder");
            folder.setAccessible(true);
            Files.write(new File((File) folder.get(server), page).toPath(), body.getBytes("UTF-8"));
        }
    }

    /**
     * Returns the record with the highest id handed out, which is the newest one. Any failure,
     * such as a missing store or a deleted record, gives null, which tests b and e rely on.
     */
    static byte[] store(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    static String text(String name) throws Exception {
        byte[] record = store(name);
        return record == null ? null : new String(record, "UTF-8");
    }

    /** The reports kept in IAOfflineReport, joined with '~' */
    static String offline() throws Exception {
        // Reads records from id 1 up. A missing store, or a deleted id inside the range, raises a
        // RecordStoreException and ends the loop with the reports read so far. The '~' after each
        // report is what lets "-5-1~" match a report that ends in -5-1.
        StringBuffer reports = new StringBuffer();
        try {
            RecordStore store = RecordStore.openRecordStore("IAOfflineReport", false);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                reports.append(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF()).append('~');
            }
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            // no store: nothing kept
        }
        return reports.toString();
    }

    /**
     * The first request in arrival order that starts with the page prefix, or null if none does.
     */
    static String received(String page) {
        for (String request : server.received) {
            if (request.startsWith("/" + page)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aStartCycleRegistersCachesTheOfferingAndLoadsItsImages() throws Exception {
        // A start returns 0 here, and it returns 0 in test e as well, when there is no session.
        assertEquals(0, IASDK.start(midlet));
        // ca=0 is sent because no campaign is cached yet. Once OFFERING is cached, test d shows
        // ca=55.
        assertEquals("/ClientStart?ca=0&cn=Game&w=176&h=208&v=18972&po=j2me&eci=", server.received.get(0));
        assertEquals("/LanguageFile?la=en&sv=1&po=j2me", server.received.get(1));
        // Only the start and end of this request are checked. s and ci come from CAMPAIGN's first
        // two fields.
        assertTrue(received("GetOffering?ca=0&oi=0").endsWith("&s=4321&ci=888"));
        // the ImageLoader asks for the next offerings and their images
        assertTrue(server.received.contains("/GetOffering?cn=Game&s=4321&ca=55&oi=-1&v=18972&w=176&h=208&ci=888"));
        assertTrue(server.received.contains("/GetOffering?cn=Game&s=4321&ca=55&oi=0&v=18972&w=176&h=208&ci=888"));
        // img1 is OFFERING's item id and m1 is the main image of its one slot, so each is fetched
        // by its own parameter, in and ii.
        assertTrue(server.received.contains("/Media?cn=Game&ca=55&in=img1&w=176&h=208"));
        assertTrue(server.received.contains("/Media?cn=Game&ca=55&ii=m1&w=176&h=208"));
        assertEquals("888", text("IAClientID"));
        assertEquals(CAMPAIGN, text("IACampaignStartDetails"));
        assertEquals(OFFERING, text("cur_IAStartOfferingDetails"));
        // the ImageLoader keeps the offerings and images of the next cycle
        assertEquals(OFFERING, text("next_IAGameOverOfferingDetails"));
        assertEquals(OFFERING, text("next_IAFirstOfferingDetails"));
        byte[] image = Files.readAllBytes(new File(answers, "Media").toPath());
        assertArrayEquals(image, store("cur_IAloadImages"));
        assertArrayEquals(image, store("cur_IAStartOfferingMedia"));
        assertArrayEquals(image, store("next_IAGameOverOfferingMedia"));
        assertArrayEquals(image, store("next_IAFirstOfferingMedia"));
        // the shown image offering is reported: order 1, image slot 1
        assertTrue(received("UpdateStatus/cn=Game/s=4321/ca=55/oi=1/").endsWith("\n\n1-1"));
        // the language file is kept
        assertTrue(text("IALanguageTexts").startsWith("The advertising service answered wrongly.$*sep*$"));
    }

    @Test
    public void bLevelProgressIsRecordedAndReportedWithTheNextCycle() throws Exception {
        // Cleared first, so the isEmpty check below sees only what updateStatus sent.
        server.received.clear();
        assertEquals(0, IASDK.updateStatus(20, 2, 2));
        assertTrue(server.received.isEmpty());
        // updateStatus keeps its three figures as ints in argument order: 20, 2, 2.
        DataInputStream figures = new DataInputStream(new ByteArrayInputStream(store("IAMaxValuesOffReport")));
        assertEquals(20, figures.readInt());
        assertEquals(2, figures.readInt());
        assertEquals(2, figures.readInt());
        assertEquals(0, IASDK.start(midlet));
        String report = received("OfflineReport");
        assertTrue(report.startsWith("/OfflineReport?d="));
        // The report sends pe and le joined by '&', while sc follows after a '/'.
        assertTrue(report.contains("pe=20&le=2/sc=2/d="));
        assertTrue(report.contains("/s=4321/oi=1/n=1/ed="));
        // "offlineReportOK" clears what was sent
        assertFalse(offline().contains("pe=20&le=2"));
        // The figures record goes along with the report once the server confirms it.
        assertNull(store("IAMaxValuesOffReport"));
    }

    @Test
    public void cGameOverReadsItsOfferingAndReportsWithTheNextCycle() throws Exception {
        server.received.clear();
        // Like updateStatus, gameOver sends nothing at once; its report waits in IAOfflineReport
        // for the next start.
        assertEquals(0, IASDK.gameOver(30, 3, 3));
        assertTrue(server.received.isEmpty());
        String kept = offline();
        // ca=55 and oi=1 come from the offering cached in test a. The figures appear here in the
        // order pe, sc, le.
        assertTrue(kept.contains("cn=Game/s=4321/ca=55/oi=1/v=18972/pe=30/sc=3/le=3/w=176/h=208/d="));
        // the stored game-over offering was read: its image slot (1) is in the record
        assertTrue(kept.contains("-5-1~"));
        assertEquals(0, IASDK.start(midlet));
        assertTrue(received("OfflineReport").contains("/pe=30/sc=3/le=3/"));
        assertFalse(offline().contains("-5-1~"));
    }

    @Test
    public void dOfflineReportsWaitInTheStoreForTheServer() throws Exception {
        // Takes the port that host wrote into IA-X-firstURL, the digits between a colon and the
        // following slash, so the restarted server listens where the SDK looks.
        int port = Integer.parseInt(properties.getProperty("IA-X-firstURL").replaceAll(".*:(\\d+)/.*", "$1"));
        java.lang.reflect.Field folder = AdServer.class.getDeclaredField("folder");
        folder.setAccessible(true);
        // Keeps the stopped server's folder so the new server serves the same answers.
        File served = (File) folder.get(server);
        server.stop();
        assertEquals(0, IASDK.gameOver(40, 4, 4));
        // unreachable: the start goes on from the cache and keeps the reports
        assertEquals(0, IASDK.start(midlet));
        assertTrue(offline().contains("/pe=40/"));
        // The failed ClientStart is itself kept for a later cycle. It now carries ca=55, because
        // an offering is cached.
        assertTrue(new DataInputStream(new ByteArrayInputStream(store("IAStartOffReport"))).readUTF()
                .startsWith("ClientStart?ca=55&cn=Game"));
        // From here on, answer writes into this new server's folder, since it reads the static
        // server field.
        server = new AdServer(port, served);
        // a reply without "offlineReportOK" keeps them
        answer("OfflineReport", "busy");
        assertEquals(0, IASDK.start(midlet));
        assertTrue(received("OfflineReport").contains("/pe=40/"));
        assertTrue(offline().contains("-5-1~"));
        answer("OfflineReport", "offlineReportOK");
        // Cleared so that received finds this start's report and not the one the "busy" reply
        // refused.
        server.received.clear();
        assertEquals(0, IASDK.start(midlet));
        assertTrue(received("OfflineReport").contains("-5-1~"));
        assertFalse(offline().contains("-5-1~"));
    }

    @Test
    public void eAnImageSlotWithoutAnExtraImageKeepsOnlyItsOwnImage() throws Exception {
        // the first slot has an extra image (a1), the second has none
        answer("GetOffering", "55|1|0|100||0|2|1|t|m1|a1|1|u|m2|-1|1|img1|");
        assertEquals(0, IASDK.start(midlet));
        // Restored before the asserts, so the following tests see the usual offering even if an
        // assert here fails.
        answer("GetOffering", OFFERING);
        assertTrue(server.received.contains("/Media?cn=Game&ca=55&ai=a1&w=176&h=208"));
        // this cycle keeps the offerings as the current ones; the second slot's record is its image
        assertArrayEquals(Files.readAllBytes(new File(answers, "Media").toPath()), store("cur_IAFirstOfferingMedia"));
    }

    @Test
    public void eNoSessionMeansNoAdsAndTheGameGoesOn() throws Exception {
        // A first field of -1 ends the cycle after ClientStart. No offering is asked for, and
        // start still returns 0.
        answer("ClientStart", "-1|888|");
        server.received.clear();
        assertEquals(0, IASDK.start(midlet));
        assertTrue(server.received.get(0).startsWith("/ClientStart?"));
        assertNull(received("GetOffering"));
        answer("ClientStart", CAMPAIGN);
    }

    // ---- the rules of the worker's formats

    static Object worker(Object target, String name, Object... args) throws Exception {
        // Static methods take null as the target. Methods are matched by name and argument count,
        // as Emulator.call does.
        return call(CampaignWorker.class, target, name, args);
    }

    @Test
    public void fCampaignFieldsEndAtNoSessionAndAskForRegistrationOnAZeroField5() throws Exception {
        CampaignWorker worker = new CampaignWorker();
        // "-1|" is accepted and ends parsing, and the -1 is kept in the static responseFields.
        assertTrue((Boolean) worker(worker, "parseCampaignFields", "-1|"));
        assertEquals("-1", CampaignWorker.responseFields[0]);
        // Field index 5 holds 0 here, and this call returns false.
        assertFalse((Boolean) worker(worker, "parseCampaignFields", "1|2|3|4|5|0|7|8|"));
        assertTrue((Boolean) worker(worker, "parseCampaignFields", CAMPAIGN));
        assertEquals("888", CampaignWorker.responseFields[1]);
    }

    @Test
    public void gOfferingsParseEachSlotTypeAndRefuseEmptyOnes() throws Exception {
        CampaignWorker worker = new CampaignWorker();
        // An empty answer and "NoMoreOfferings|" are both refused.
        assertFalse(worker.parseOfferingResponse("", true, false));
        assertFalse(worker.parseOfferingResponse("NoMoreOfferings|", true, false));
        // an image slot, a video slot, and an options slot with two options
        String offering = "7|2|0|100|hello|0|3|1|a|i1|-1|2|b|v1|a1|4|c|title|text|2|1call|6linkhttp://x|2|x1|x2|";
        assertTrue(worker.parseOfferingResponse(offering, true, false));
        assertEquals("hello", CampaignWorker.parsedFields[4]);
        assertEquals("2", CampaignWorker.parsedFields[7]);
        // With the flags the other way round, the same answer fills ImageLoader's static tables
        // instead.
        assertTrue(worker.parseOfferingResponse(offering, false, true));
        assertEquals("7", ImageLoader.configValues[0]);
        assertEquals(3, ImageLoader.adEntries.length);
        Vector image = (Vector) ImageLoader.adEntries[0].elementAt(0);
        assertEquals("[1, a, i1, -1]", image.toString());
        assertEquals("[2, b, v1, a1]", ImageLoader.adEntries[1].elementAt(0).toString());
        // An options slot's entry ends at its count. The options themselves are kept separately,
        // in offerOptions.
        assertEquals("[4, c, title, text, 2]", ImageLoader.adEntries[2].elementAt(0).toString());
        assertArrayEquals(new String[] {"1call", "6linkhttp://x"}, ImageLoader.offerOptions);
        // item ids are read only when asked for
        assertNull(ImageLoader.adIds);
    }

    @Test
    public void hUrlsTakeQueriesOrPaths() {
        String[] values = {"a", "1", "b", "2"};
        // The query form adds '?' unless the base already ends with one, and joins pairs with '&'.
        // The path form joins them with '/'.
        assertEquals("http://h/P?a=1&b=2", IASDK.a("http://h/P", values, false));
        assertEquals("http://h/P?a=1&b=2", IASDK.a("http://h/P?", values, false));
        assertEquals("http://h/P/a=1/b=2", IASDK.a("http://h/P", values, true));
        // With an empty base the path form has no leading '/'.
        assertEquals("a=1/b=2", IASDK.a("", values, true));
    }

    @Test
    public void iOfflineReportsDropTheSessionUnlessKept() throws Exception {
        RecordStore.deleteRecordStore("IAOfflineReport");
        // With the last flag false, the s= segment is dropped. So "pe=1/s=99/oi=1" with "1-5" is
        // stored as "pe=1/oi=1/ed=1-5".
        worker(null, "saveOfflineReport", "pe=1/s=99/oi=1", "1-5", false, false);
        assertEquals("pe=1/oi=1/ed=1-5", new DataInputStream(new ByteArrayInputStream(store("IAOfflineReport"))).readUTF());
        worker(null, "saveOfflineReport", "pe=1/s=99/oi=1", "1-5", false, true);
        assertEquals("pe=1/s=99/oi=1/ed=1-5", new DataInputStream(new ByteArrayInputStream(store("IAOfflineReport"))).readUTF());
        // When s= is the last segment, dropping it leaves the two slashes shown: "pe=1/s=99"
        // becomes "pe=1//ed=".
        worker(null, "saveOfflineReport", "pe=1/s=99", "", false, false);
        assertEquals("pe=1//ed=", new DataInputStream(new ByteArrayInputStream(store("IAOfflineReport"))).readUTF());
        RecordStore.deleteRecordStore("IAOfflineReport");
    }

    @Test
    public void jLanguageTextsRoundTripThroughTheStoreAndRecordsSplitOnTheSeparator() throws Exception {
        CampaignWorker worker = new CampaignWorker();
        String[] texts = new String[42];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "text " + i;
        }
        // The array is passed as one argument, which is what the Object cast ensures.
        worker(worker, "saveLanguageTexts", (Object) texts);
        assertArrayEquals(texts, (String[]) worker(worker, "loadLanguageTexts"));
        Vector records = new Vector();
        records.addElement("ab$*sep*$cd$*sep*$e".getBytes());
        // Record 0 split on "$*sep*$" gives three parts: "ab", "cd" and "e".
        Vector parts = (Vector) worker(null, "splitRecordParts", records, 0);
        assertEquals(3, parts.size());
        assertEquals("cd", new String((byte[]) parts.elementAt(1)));
        assertEquals("e", new String((byte[]) parts.elementAt(2)));
        // Index 1 is past the only record and gives an empty Vector, not an exception.
        assertEquals(0, ((Vector) worker(null, "splitRecordParts", records, 1)).size());
    }

    @Test
    public void lAnAnswerWithoutALengthAndAFirstSocketGiveJustTheBody() throws Exception {
        // an answer in chunks, with no Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of 0 makes the JDK server send the body in chunks with no
                // Content-Length, the case httpRequest must handle.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(CAMPAIGN.getBytes("UTF-8"));
                exchange.close();
            }
        });
        chunked.start();
        try {
            byte[] body = CampaignWorker.httpRequest("http://127.0.0.1:" + chunked.getAddress().getPort() + "/ClientStart", "");
            assertEquals(CAMPAIGN, new String(body, "UTF-8"));
        } finally {
            chunked.stop(0);
        }
        // a report over a socket when none is open yet and no reconnect is asked for
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket client = listener.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    // Reads the request headers up to the blank line before replying, so the reply
                    // cannot arrive before the request is sent.
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n".getBytes("UTF-8"));
                    // the body comes later: the host's reader of the headers reads ahead of them
                    Thread.sleep(500);
                    client.getOutputStream().write("ok".getBytes("UTF-8"));
                    client.close();
                } catch (Exception e) {
                    // the test fails on its own
                }
            }
        }.start();
        CampaignWorker worker = new CampaignWorker();
        java.lang.reflect.Field hostPort = CampaignWorker.class.getDeclaredField("hostPort");
        hostPort.setAccessible(true);
        // Points the worker at the listener in place of the ad server.
        hostPort.set(worker, "127.0.0.1:" + listener.getLocalPort());
        set(CampaignWorker.class, "needsConnect", false);
        try {
            // Only the two body bytes may be returned, without the headers, even though the body
            // comes half a second after them.
            assertEquals("ok", new String(worker.socketRequest("/UpdateStatus/cn=Game", ""), "UTF-8"));
        } finally {
            // Closed in finally, so a failed assert does not keep the port open.
            listener.close();
        }
    }
}
