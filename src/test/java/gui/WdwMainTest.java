/*
 * Drives WdwMain through the Swing event thread. One window is opened for the whole class, records
 * are placed straight into its list, and buttons are found by their text and clicked. A modal
 * dialog opened by a click is answered by kliknij, which watches for the dialog on a second thread
 * and hands the wanted component to a callback on the event thread. The tests cover tabs and
 * menus, saving and loading records, filtering, and saving and printing the report.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import SoldeNor.FileManager;
import elraVel.Record;
import elraVel.RecordBytes;

/** The window as the user drives it: buttons clicked, file dialogs answered. Needs a display. */
public class WdwMainTest {
    static final long CZAS = 1797000000L;
    static WdwMain okno;

    @Rule
    public TemporaryFolder katalog = new TemporaryFolder();

    @BeforeClass
    public static void otworz() throws Exception {
        // Without a display the whole class is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The window is built on the event thread, as Swing requires.
        EventQueue.invokeAndWait(() -> {
            okno = new WdwMain();
            WdwMain.getInstance().setVisible(true);
        });
    }

    /**
     * Depth-first search for the first component of the given type, optionally with the given
     * text. When tekst is non-null the match is cast to AbstractButton, so a text can only be
     * given for button types.
     */
    static <T extends Component> T znajdz(Container c, Class<T> typ, String tekst) {
        for (Component k : c.getComponents()) {
            if (typ.isInstance(k) && (tekst == null || tekst.equals(((AbstractButton) k).getText()))) {
                return typ.cast(k);
            }
            if (k instanceof Container) {
                T t = znajdz((Container) k, typ, tekst);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static Runnable przycisk(String tekst) {
        // The button is looked up only when the Runnable runs, so the Runnable must run on the
        // event thread like any other Swing call.
        return () -> znajdz(WdwMain.getInstance(), AbstractButton.class, tekst).doClick();
    }

    /** Runs the click; the dialog it opens is handed to odpowiedz, on the event thread. */
    static void kliknij(Runnable klik, Class<? extends Component> wDialogu, Consumer<Component> odpowiedz)
            throws Exception {
        // Polls every 50 ms, up to 200 times (about ten seconds), for a showing JDialog that holds
        // the wanted component type. If none appears, the thread simply ends without an answer.
        Thread czekaj = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    Component k = w instanceof JDialog && w.isShowing() ? znajdz((JDialog) w, wDialogu, null) : null;
                    if (k != null) {
                        // The answer runs inside the modal dialog's own event loop, because
                        // invokeAndWait below is still blocked in the click.
                        EventQueue.invokeLater(() -> odpowiedz.accept(k));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        czekaj.start();
        // invokeAndWait returns only after the click handler finishes, which for a modal dialog is
        // after the answer has closed it; join then waits for the watcher to end.
        EventQueue.invokeAndWait(klik);
        czekaj.join();
    }

    static Consumer<Component> wybierz(File plik) {
        // approveSelection closes the chooser as if its approve button had been pressed with that
        // file selected.
        return k -> {
            ((JFileChooser) k).setSelectedFile(plik);
            ((JFileChooser) k).approveSelection();
        };
    }

    static Record rekord(int typ, long czas, String serial, String cpuId) {
        // Indexed by device type: 12, 13 and 14 get the configuration strings of KBZB-38, KBZB-40
        // and KBZB-39, and any other type gets an empty string.
        String[] konfig = { "", "", "", "", "", "", "", "", "", "", "", "", "0C0001021100", "0D0000031100", "0E000005110001" };
        return Record.getInstance(RecordBytes.list(RecordBytes.v2(typ, czas, serial, cpuId, "", konfig[typ])), 0);
    }

    static void pokaz(ArrayList<Record> lista) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // Replaces the window's record list directly and refreshes the filter panel, in place
            // of a download.
            okno.listaRekordow = lista;
            okno.updateFiltrPanel();
        });
    }

    static String info(String poczatek) throws Exception {
        AtomicReference<String> tekst = new AtomicReference<String>();
        // The label text is read on the event thread and passed out through an AtomicReference.
        EventQueue.invokeAndWait(() -> tekst.set(szukajEtykiety(WdwMain.getInstance(), poczatek)));
        return tekst.get();
    }

    /**
     * Returns the text of the first label, searching depth-first, whose text starts with poczatek,
     * or null if there is none.
     */
    static String szukajEtykiety(Container c, String poczatek) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && ((JLabel) k).getText().startsWith(poczatek)) {
                return ((JLabel) k).getText();
            }
            if (k instanceof Container) {
                String t = szukajEtykiety((Container) k, poczatek);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void startShowsWindowWithTabsAndMenus() throws Exception {
        EventQueue.invokeAndWait(() -> {
            assertEquals("KB-RPZ-Raport", WdwMain.getInstance().getTitle());
            JTabbedPane zakladki = znajdz(WdwMain.getInstance(), JTabbedPane.class, null);
            String[] tytuly = new String[zakladki.getTabCount()];
            for (int i = 0; i < tytuly.length; i++) {
                tytuly[i] = zakladki.getTitleAt(i);
            }
            assertArrayEquals(new String[] { "Transmisja", "Przegląd", "Raport", "Ustawienia" }, tytuly);
            JMenu plik = WdwMain.getInstance().getJMenuBar().getMenu(0);
            assertEquals("Plik", plik.getText());
            assertEquals("Otwórz", plik.getItem(0).getText());
            assertEquals("Zapisz", plik.getItem(1).getText());
            assertEquals("Konfig", WdwMain.getInstance().getJMenuBar().getMenu(1).getText());
        });
    }

    @Test
    public void recordsSavedToFileLoadBack() throws Exception {
        AtomicReference<String> komunikat = new AtomicReference<String>();
        pokaz(new ArrayList<Record>());
        // Saving with an empty list only shows a message dialog; its text is captured and the
        // dialog is closed with OK.
        kliknij(() -> WdwMain.getInstance().getJMenuBar().getMenu(0).getItem(1).doClick(), JOptionPane.class, k -> {
            komunikat.set((String) ((JOptionPane) k).getMessage());
            ((JOptionPane) k).setValue(JOptionPane.OK_OPTION);
        });
        assertEquals("Nie ma rekordów do zapisania!", komunikat.get());

        ArrayList<Record> lista = new ArrayList<Record>();
        lista.add(rekord(12, CZAS, "38/0117", "3E00"));
        lista.add(rekord(14, CZAS + 60, "39/0008", "4100"));
        pokaz(lista);
        File plik = katalog.newFile("rekordy.dat");
        // The chooser gets the temporary file, and the info label then reports how many records
        // were written.
        kliknij(przycisk("Zapisz rekordy do pliku"), JFileChooser.class, wybierz(plik));
        assertEquals("Zapisano do pliku 2 rekordów", info("Zapisano"));

        pokaz(new ArrayList<Record>());
        kliknij(przycisk("Wczytaj rekordy z pliku"), JFileChooser.class, wybierz(plik));
        assertEquals("Wczytano z pliku 2 rekordów", info("Wczytano"));
        EventQueue.invokeAndWait(() -> {
            JTable tabela = znajdz(WdwMain.getInstance(), JTable.class, null);
            assertEquals(2, tabela.getRowCount());
            // Column 2 holds the serial number and column 3 the device name.
            assertEquals("39/0008", tabela.getValueAt(1, 2));
            assertEquals("KBZB-39 5.5A 12V 17Ah", tabela.getValueAt(1, 3));
        });

        // a load whose file dialog is cancelled brings no records, and the old rows go too
        kliknij(przycisk("Wczytaj rekordy z pliku"), JFileChooser.class, k -> ((JFileChooser) k).cancelSelection());
        assertEquals("Wczytano z pliku 0 rekordów", info("Wczytano"));
        EventQueue.invokeAndWait(() -> assertEquals(0, znajdz(WdwMain.getInstance(), JTable.class, null).getRowCount()));
    }

    @Test
    public void filterSelectsRangeAndLatestOfEachCpu() throws Exception {
        ArrayList<Record> lista = new ArrayList<Record>();
        lista.add(rekord(12, CZAS, "38/0117", "3E00"));
        lista.add(rekord(13, CZAS + 600, "40/0031", "2A00"));
        // Records 0 and 2 share CPU ID 3E00, and record 3, two hours on, falls outside the range
        // set below.
        lista.add(rekord(12, CZAS + 1200, "38/0117", "3E00"));
        lista.add(rekord(14, CZAS + 7200, "39/0008", "4100"));
        pokaz(lista);
        EventQueue.invokeAndWait(() -> {
            PanelTimeFilter filtr = znajdz(WdwMain.getInstance(), PanelTimeFilter.class, null);
            filtr.setOd(CZAS - 60);
            filtr.setDo(CZAS + 3600);
        });
        // the range set on Transmisja holds on Przegląd
        EventQueue.invokeAndWait(() -> znajdz(WdwMain.getInstance(), JTabbedPane.class, null).setSelectedIndex(1));
        // Records 0 to 2 lie between CZAS-60 and CZAS+3600, so rows 0, 1 and 2 are selected.
        EventQueue.invokeAndWait(przycisk("Filtruj"));
        EventQueue.invokeAndWait(() -> assertArrayEquals(new int[] { 0, 1, 2 },
                znajdz(WdwMain.getInstance(), JTable.class, null).getSelectedRows()));

        // Keeping only the latest record of each CPU ID drops row 0, which is older than row 2
        // with the same 3E00.
        EventQueue.invokeAndWait(przycisk("Dla powtórzonych tylko ostatni"));
        EventQueue.invokeAndWait(przycisk("Filtruj"));
        EventQueue.invokeAndWait(() -> assertArrayEquals(new int[] { 1, 2 },
                znajdz(WdwMain.getInstance(), JTable.class, null).getSelectedRows()));

        // the Raport tab takes the selected rows; Zapisz writes their report
        EventQueue.invokeAndWait(() -> znajdz(WdwMain.getInstance(), JTabbedPane.class, null).setSelectedIndex(2));
        File plik = katalog.newFile("raport.html");
        kliknij(przycisk("Zapisz"), JFileChooser.class, wybierz(plik));
        String html = new String(Files.readAllBytes(plik.toPath()), StandardCharsets.UTF_8);
        // The report lists the selected rows in table order: first the KBZB-40, then the later
        // KBZB-38, while the unselected KBZB-39 is absent.
        assertTrue(html.contains("przeglądu/konserwacji zasilaczy"));
        assertTrue(html.contains("1.</font></td><td><font size=\"2\">KBZB-40 2.7A 17Ah"));
        assertTrue(html.contains("2.</font></td><td><font size=\"2\">KBZB-38 5A+2.5A 17Ah"));
        assertFalse(html.contains("KBZB-39"));
        AtomicReference<Boolean> zapisany = new AtomicReference<Boolean>();
        // saveHtml is called directly with a file that accepts no data, so it must report false
        // rather than throw.
        kliknij(() -> zapisany.set(FileManager.getInstance().saveHtml(html)), JFileChooser.class, wybierz(new File("/dev/full")));
        assertFalse(zapisany.get());

        // Pokaż, then Drukuj: the print dialog, then the report on the chosen printer
        EventQueue.invokeAndWait(przycisk("Pokaż"));
        // In the print dialog the printer combo box is set to the test printer and Print is
        // pressed, so the job lands as PostScript in TestowaDrukarka.wydruk.
        kliknij(przycisk("Drukuj"), JComboBox.class, k -> {
            ((JComboBox<?>) k).setSelectedItem(TestowaDrukarka.drukarka.getName());
            znajdz(SwingUtilities.getWindowAncestor(k), AbstractButton.class, "Print").doClick();
        });
        // ISO-8859-1 maps each byte to one character, so the PostScript header and page comment
        // can be searched as text.
        String wydruk = TestowaDrukarka.wydruk.toString(StandardCharsets.ISO_8859_1.name());
        assertTrue(wydruk.startsWith("%!PS"));
        assertTrue(wydruk.contains("%%Page: 1 1"));
    }
}
