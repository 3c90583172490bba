/*
 * Drives SerialComManager against a simulated recorder. Rejestrator, as the SerialDataExchanger,
 * logs each command and answers it from its flash pages by calling manager.setDataAvailable on its
 * own thread after a pause. Okno stands in for the window: it supplies the time range and stops
 * work through its progress counter. The tests cover downloading pages filtered by time and
 * stopped early, a recorder that stops answering, reading and setting both clocks, and clearing
 * flash.
 */
package TortaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import elraVel.Record;
import elraVel.RecordBytes;
import gui.WindowInteract;

public class SerialComManagerTest {
    static final long OD = 1797000000L;
    static final long DO = OD + 3600;

    /** Answers the recorder's commands from flash pages that the test builds, on another thread. */
    class Rejestrator implements SerialDataExchanger {
        /**
         * Every page starts as 0xFF, the free-page state that Record rejects, so only the pages a
         * test replaces hold records.
         */
        byte[][] flash = new byte[SerialComManager.FLASH_PAGE_COUNT][];
        List<String> komendy = new ArrayList<String>();
        String odpowiedzCzas = "";
        int dzielonaStrona = -1;    // its answers come in two parts, the second after a pause
        int milczacaStrona = -1;    // its data (past the header) is never answered
        ExecutorService watek = Executors.newSingleThreadExecutor();

        Rejestrator() {
            for (int i = 0; i < flash.length; i++) {
                flash[i] = new byte[SerialComManager.FLASH_PAGE_SIZE];
                Arrays.fill(flash[i], (byte) 0xFF);
            }
        }

        public boolean send(byte[] toSend) {
            String cmd = new String(toSend);
            komendy.add(cmd);
            // Any command other than $GETREC or $CLEARREC, such as the clock commands, gets
            // odpowiedzCzas as its answer.
            byte[] answer = odpowiedzCzas.getBytes();
            int pauza = 1;
            if (cmd.startsWith("$GETREC=")) {
                // The text between the eight-character "$GETREC=" prefix and the last character is
                // split on '.' and ':', so 3.0:16 gives page 3, offset 0 and length 16.
                String[] arg = cmd.substring(8, cmd.length() - 1).split("[.:]");
                int strona = Integer.parseInt(arg[0]);
                int offset = Integer.parseInt(arg[1]);
                answer = Arrays.copyOfRange(flash[strona], offset, offset + Integer.parseInt(arg[2]));
                if (strona == milczacaStrona && offset > 0) {
                    return true;
                }
                // The first half is sent after 1 ms and the rest after half a timeout more than
                // DEFAULT_TIMEOUT. Both run on the same single thread, so the second part really
                // does arrive after that pause.
                if (strona == dzielonaStrona) {
                    odpowiedz(Arrays.copyOf(answer, answer.length / 2), 1);
                    answer = Arrays.copyOfRange(answer, answer.length / 2, answer.length);
                    pauza = 3 * SerialComManager.DEFAULT_TIMEOUT / 2;
                }
            } else if (cmd.startsWith("$CLEARREC=")) {
                Arrays.fill(flash[Integer.parseInt(cmd.substring(10, cmd.length() - 1))], (byte) 0xFF);
                answer = "$Skasowano#".getBytes();
            }
            odpowiedz(answer, pauza);
            return true;
        }

        /**
         * Answers go through one single-thread executor, so they reach the manager in send order
         * and never from the test thread; an interrupt drops an answer that is still waiting.
         */
        void odpowiedz(byte[] odpowiedz, int pauza) {
            watek.execute(() -> {
                try {
                    Thread.sleep(pauza);
                } catch (InterruptedException e) {
                    return;
                }
                manager.setDataAvailable(odpowiedz);
            });
        }

        public boolean close() {
            return true;
        }

        public boolean open(String name, BaudRate baudRate) {
            return true;
        }
    }

    /** Stops when asked to go past page przerwijPo (or never, with -1). */
    class Okno implements WindowInteract {
        int przerwijPo = -1;
        /**
         * Download progress stores the total and clearing stores the page number plus one, and
         * getForcePrzerwij compares that value with przerwijPo.
         */
        int postep;

        public void setProgressDownload(int nr, int total) {
            postep = total;
        }

        public void setProgressKasowanie(int nr) {
            postep = nr + 1;
        }

        public boolean getForcePrzerwij() {
            return przerwijPo >= 0 && postep > przerwijPo;
        }

        public boolean getDownloadFilter(long[] time) {
            time[0] = OD;
            time[1] = DO;
            return true;
        }

        public void setFlagComplete(boolean flag) {
        }
    }

    SerialComManager manager = new SerialComManager();
    Rejestrator rejestrator = new Rejestrator();
    Okno okno = new Okno();

    @Before
    public void polacz() {
        manager.initialize(rejestrator);
    }

    @After
    public void rozlacz() {
        // shutdownNow interrupts any answer still sleeping, so no late answer from one test
        // reaches the manager after the test ends.
        rejestrator.watek.shutdownNow();
    }

    @Test
    public void downloadGivesBusyPagesInsideTheWindow() {
        rejestrator.flash[0] = RecordBytes.v2(12, OD, "38/0117", "3E00", "", "0C0001021100");
        rejestrator.flash[2] = RecordBytes.v2(13, OD - 1, "40/0031", "2A00", "", "0D0000031100");
        rejestrator.flash[3] = RecordBytes.v1(14, DO, "39/0008", "4100", "", "0E000005110001");
        rejestrator.flash[4] = RecordBytes.v2(13, DO + 1, "40/0032", "2A01", "", "0D0000031100");
        rejestrator.flash[9] = RecordBytes.v2(12, OD, "38/0118", "3E01", "", "0C0001021100");
        // Page 0 answers in two parts, and stopping after page 6 keeps page 9 out even though its
        // time lies inside the range.
        rejestrator.dzielonaStrona = 0;
        okno.przerwijPo = 6;

        ArrayList<ArrayList<Byte>> strony = manager.commandGetFlash(okno, 0);

        // Only pages 0 and 3 pass: page 2 is one second before OD, page 4 one second after DO, and
        // page 9 lies past the stop. Records exactly at OD or DO are therefore kept.
        assertEquals(2, strony.size());
        assertEquals("38/0117", Record.getInstance(strony.get(0), 0).getKbDevice().getSerialNr());
        assertEquals("KBZB-39 5.5A 12V 17Ah", Record.getInstance(strony.get(1), 0).getKbDevice().toString());
        assertEquals(7, okno.postep);
    }

    @Test
    public void downloadFailsWhenTheRecorderStopsAnswering() {
        rejestrator.flash[0] = RecordBytes.v2(12, OD, "38/0117", "3E00", "", "0C0001021100");
        rejestrator.milczacaStrona = 0;

        // With page 0 unanswered past its header, the whole download gives null rather than a
        // partial list.
        assertNull(manager.commandGetFlash(okno, 0));
    }

    @Test
    public void clocksAreReadAndSet() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        // The local clock answers in HH:mm:ss dd.MM.yyyy text between $ and #, while the RTC
        // answers with seconds since the epoch, which become milliseconds in the Date.
        rejestrator.odpowiedzCzas = "$12:34:56 18.12.2026#";
        assertEquals(format.parse("12:34:56 18.12.2026"), manager.commandGetDateLocal());

        rejestrator.odpowiedzCzas = "$1797552242#";
        assertEquals(new Date(1797552242000L), manager.commandGetDateRtc());

        rejestrator.odpowiedzCzas = "ERR";
        assertNull(manager.commandGetDateLocal());
        assertNull(manager.commandGetDateRtc());

        rejestrator.odpowiedzCzas = "$OK#";
        assertTrue(manager.commandSetDate(format.parse("01:02:03 04.05.2026")));
        // commandSetDate sends the date in the same text form as the local clock answer, between
        // $SETTIME= and #.
        assertEquals("$SETTIME=01:02:03 04.05.2026#", rejestrator.komendy.get(rejestrator.komendy.size() - 1));
    }

    @Test
    public void clearingEmptiesEveryPageUnlessStopped() {
        rejestrator.flash[1] = RecordBytes.v2(12, OD, "38/0117", "3E00", "", "0C0001021100");
        rejestrator.flash[3] = RecordBytes.v2(12, OD, "38/0118", "3E01", "", "0C0001021100");
        okno.przerwijPo = 2;

        // The stop comes during clearing, so the call reports false. Page 1 is already cleared,
        // while page 3 still starts with the REC_BUSY byte its header was built with.
        assertFalse(manager.commandClearFlash(okno));
        assertEquals((byte) 0xFF, rejestrator.flash[1][0]);
        assertEquals((byte) 0xAA, rejestrator.flash[3][0]);

        okno.przerwijPo = -1;
        assertTrue(manager.commandClearFlash(okno));
        assertEquals(SerialComManager.FLASH_PAGE_COUNT, okno.postep);
        assertEquals((byte) 0xFF, rejestrator.flash[3][0]);
    }
}
