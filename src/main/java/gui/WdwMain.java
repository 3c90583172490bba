/*
 * Main Swing window of a tool that reads records from a KB-RPZ recorder over a serial port, lists
 * them, picks some for a report, and also sets the recorder clock or clears its memory. A download
 * runs on a worker thread: polacz finds the port that answers, the device's local and RTC times
 * give an offset, and SerialComManager pulls the flash data while calling back into this window
 * through WindowInteract for the date range, progress and the abort flag. The bytes then become
 * Record objects on the event thread, and updateFiltrPanel puts them in the table. onFiltruj or a
 * manual table selection chooses rows, and onRaportPaneShown turns that selection into the list
 * indices that the report and save actions read. listaRekordow, indeksyListydoRaportu,
 * forcePrzerwij and portManager are shared by all of these paths.
 */
package gui;

import TortaRix.SerialComManager;
import TortaRix.SerialPortHandler;

import SoldeNor.FileManager;
import SoldeNor.Utils;
import SoldeNor.Log;

import document.Raport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PrinterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import elraVel.Record;

/**
 * Implements WindowInteract so that the serial manager, which is handed this window, can read the
 * abort flag and the download range and can push progress and completion back into the widgets.
 */
public class WdwMain implements WindowInteract {

    /**
     * Default length of the download window in days. initialize converts it to seconds, 14 * 24 *
     * 60 * 60 = 1,209,600, and subtracts that from the current time to get the filter's start.
     */
    public static final long DAYS_FROM_LOOKOUT = 14;
    /**
     * Static so that getInstance can hand it out as a dialog parent. It stays null until a WdwMain
     * has been built, and each new WdwMain replaces it.
     */
    private static JFrame frmKbrpzraport;
    private JTable tablePrzeglad;
    private DefaultTableModel tablePrzegladModel;
    /**
     * Clock thread that updates lblAktualnyCzas. A non-null value means it has already been
     * started, which onPanelUstawieniaShow uses to avoid starting a second one.
     */
    private Thread czasoPowiadamiacz = null;
    /**
     * Set only through setFlagComplete, which the serial side calls through WindowInteract.
     */
    boolean flagComplete;
    /**
     * Serial command layer. Every device command in this class goes through it. userInitialize
     * creates it, and polacz creates it again if it is still null.
     */
    SerialComManager portManager;
    /**
     * Raw records from the last commandGetFlash call, one byte list per record. If the call gives
     * null, the worker leaves listaRekordow as it was.
     */
    ArrayList<ArrayList<Byte>> flash;
    /**
     * Records shown in the review table. Index n in this list is always row n in the table, which
     * lets selected row numbers be used as list indices.
     */
    ArrayList<Record> listaRekordow = new ArrayList<Record>();
    /**
     * Positions in listaRekordow chosen for the report. onFiltruj replaces this list with a new
     * one, and onRaportPaneShown refills it from the table selection each time the Raport tab
     * appears.
     */
    ArrayList<Integer> indeksyListydoRaportu = new ArrayList<Integer>();
    /**
     * Name of the last port on which the device answered commandGetType.
     */
    String serialPortName = "";
    private JProgressBar progressBar;
    private JLabel lblInfo;
    private JButton btnZapiszRekordy;
    private JPanel panelPrzeglad;
    private JPanel panelRaport;
    private JPanel panelUstawienia;
    private JTabbedPane tabbedPane;
    private JLabel lblIloscZasilaczy;
    private PanelTimeFilter panelDownloadFilter;
    private PanelTimeFilter panelPrzegladFilter;
    private JCheckBox chckbxBezDuplikatow;
    private Raport raport;
    private JRadioButton rdbtnProsty;
    private JRadioButton rdbtnRaportPelny;
    private JRadioButton rdbtnRaportStandartowy;
    private JTextField txtImieNazwisko;
    private JLabel lblAktualnyCzas;
    private JButton btnPrzerwij;
    /**
     * Abort flag shared by the download and the memory clearing. Buttons set it on the event
     * thread, while the worker reads it through getForcePrzerwij, and volatile makes that write
     * visible to the other thread.
     */
    private volatile boolean forcePrzerwij;
    private JButton btnPolacz;
    private JLabel lblCzaskbrpz;
    private JLabel lblPostepKasownia;
    private JButton btnKasowaniePamieci;
    private JProgressBar progressBarKasowanie;
    private JButton btnPrzerwijKasowanie;
    private JPanel panelTransmisja;

    /**
     * Returns the static frame, for use as the parent of dialogs.
     */
    public static JFrame getInstance() {
        return frmKbrpzraport;
    }

    /**
     * Entry point. Launch the application.
     */
    public static void main(String[] args) {
        // Builds and shows the window on the event dispatch thread. Any exception thrown during
        // construction is only printed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    new WdwMain();
                    // The constructor sets the static frame inside initialize, so the frame exists
                    // by the time it is shown here.
                    frmKbrpzraport.setVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the application.
     */
    public WdwMain() {
        initialize();

    }

    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        frmKbrpzraport = new JFrame();
        frmKbrpzraport.setTitle("KB-RPZ-Raport");
        frmKbrpzraport.setBounds(100, 100, 679, 506);
        // Closing the window ends the JVM, which also stops the clock thread, whose loop ends only
        // on an interrupt.
        frmKbrpzraport.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final JMenuBar menuBar = new JMenuBar();
        frmKbrpzraport.setJMenuBar(menuBar);

        final JMenu mnPlik = new JMenu("Plik");
        menuBar.add(mnPlik);

        final JMenuItem mniOtworz = new JMenuItem("Otwórz");
        mniOtworz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onWczytajRekordy();
            }
        });
        mnPlik.add(mniOtworz);

        final JMenuItem mniZapisz = new JMenuItem("Zapisz");
        mniZapisz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onZapiszRekordy();
            }
        });
        mnPlik.add(mniZapisz);

        final JMenu mnKonfig = new JMenu("Konfig");
        menuBar.add(mnKonfig);

        final JMenuItem mniKonfiguracja = new JMenuItem("Konfiguracja");
        mnKonfig.add(mniKonfiguracja);

        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        // The first addTab below selects tab 0 and fires this listener before either filter panel
        // exists, hence the null checks. After that, every tab switch calls loadStatic on both
        // filter panels.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (panelDownloadFilter != null) {
                    panelDownloadFilter.loadStatic();
                }
                if (panelPrzegladFilter != null) {
                    panelPrzegladFilter.loadStatic();
                }

            }
        });
        frmKbrpzraport.getContentPane().add(tabbedPane, BorderLayout.CENTER);

        panelTransmisja = new JPanel();
        panelTransmisja.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        tabbedPane.addTab("Transmisja", null, panelTransmisja, "Transmisja");

        ArrayList<String> porty;
        // Port names are read once here for the combo model. The connect routines read the list
        // again on every attempt, so ports that appear later are still tried.
        porty = SerialPortHandler.getSerialPortsNames();
        final String[] portNames = porty.toArray(new String[porty.size()]);

        final DefaultComboBoxModel<String> modelCombo = new DefaultComboBoxModel<String>(portNames);
        panelTransmisja.setLayout(new BorderLayout(0, 0));

        // This panel's range is what getDownloadFilter hands to the serial manager during a
        // download. The end of initialize sets it to the last DAYS_FROM_LOOKOUT days.
        panelDownloadFilter = new PanelTimeFilter();

        final JPanel panel_2 = new JPanel();
        panel_2.setLayout(new BorderLayout(0, 0));
        panel_2.add(panelDownloadFilter, BorderLayout.CENTER);
        panelTransmisja.add(panel_2, BorderLayout.NORTH);

        final JPanel panel_3 = new JPanel();
        panelTransmisja.add(panel_3);
        panel_3.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        final JLabel lblPortSzeregowy = new JLabel("Odczyt danych z KB-RPZ:");
        panel_3.add(lblPortSzeregowy);

        // btnPolacz and btnPrzerwij are enabled in turn. A running download disables connecting
        // and enables abort, and the worker restores both on every exit path.
        btnPolacz = new JButton("Połącz i ściągnij automatycznie");
        panel_3.add(btnPolacz);

        btnPrzerwij = new JButton("Przerwij Odczyt");
        panel_3.add(btnPrzerwij);
        btnPrzerwij.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPrzerwijOdczyt();
            }
        });
        // Abort is enabled only while a download runs; polaczISciagnij switches it on.
        btnPrzerwij.setEnabled(false);

        btnPolacz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                automatyczniePolaczISciagnij();
            }
        });

        final JPanel panelOdczytane = new JPanel();
        panelOdczytane.setBorder(new TitledBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null),
                "Odczyt danych", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panelTransmisja.add(panelOdczytane, BorderLayout.SOUTH);
        final GridBagLayout gbl_panelOdczytane = new GridBagLayout();
        gbl_panelOdczytane.columnWidths = new int[] { 30, 30, 0 };
        gbl_panelOdczytane.rowHeights = new int[] { 27, 27, 27, 0, 0 };
        gbl_panelOdczytane.columnWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
        gbl_panelOdczytane.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        panelOdczytane.setLayout(gbl_panelOdczytane);

        progressBar = new JProgressBar();
        final GridBagConstraints gbc_progressBar = new GridBagConstraints();
        gbc_progressBar.gridwidth = 2;
        gbc_progressBar.fill = GridBagConstraints.BOTH;
        gbc_progressBar.insets = new Insets(0, 0, 5, 0);
        gbc_progressBar.gridx = 0;
        gbc_progressBar.gridy = 0;
        panelOdczytane.add(progressBar, gbc_progressBar);
        // The maximum is 0xfff, which is 4095. setProgressDownload feeds the scanned count into
        // this bar, and its text reports progress out of 4096.
        progressBar.setMaximum(0xfff);

        lblInfo = new JLabel("Odczytanych rekordów: 0");
        final GridBagConstraints gbc_lblInfo = new GridBagConstraints();
        gbc_lblInfo.gridwidth = 2;
        gbc_lblInfo.fill = GridBagConstraints.BOTH;
        gbc_lblInfo.insets = new Insets(0, 0, 5, 0);
        gbc_lblInfo.gridx = 0;
        gbc_lblInfo.gridy = 1;
        panelOdczytane.add(lblInfo, gbc_lblInfo);
        lblInfo.setHorizontalAlignment(SwingConstants.CENTER);

        btnZapiszRekordy = new JButton("Zapisz rekordy do pliku");
        final GridBagConstraints gbc_btnZapiszRekordy = new GridBagConstraints();
        gbc_btnZapiszRekordy.insets = new Insets(0, 0, 0, 5);
        gbc_btnZapiszRekordy.gridx = 0;
        gbc_btnZapiszRekordy.gridy = 3;
        panelOdczytane.add(btnZapiszRekordy, gbc_btnZapiszRekordy);
        btnZapiszRekordy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onZapiszRekordy();
            }
        });
        // Saving stays disabled until updateFiltrPanel sees at least one record.
        btnZapiszRekordy.setEnabled(false);

        final JButton btnWczytajRekordy = new JButton("Wczytaj rekordy z pliku");
        final GridBagConstraints gbc_btnWczytajRekordy = new GridBagConstraints();
        gbc_btnWczytajRekordy.gridx = 1;
        gbc_btnWczytajRekordy.gridy = 3;
        panelOdczytane.add(btnWczytajRekordy, gbc_btnWczytajRekordy);
        btnWczytajRekordy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onWczytajRekordy();
            }
        });

        panelPrzeglad = new JPanel();
        tabbedPane.addTab("Przegląd", null, panelPrzeglad, "Przegląd");
        panelPrzeglad.setLayout(new BorderLayout(0, 0));

        final JPanel panel_1 = new JPanel();
        panelPrzeglad.add(panel_1, BorderLayout.NORTH);
        final GridBagLayout gbl_panel_1 = new GridBagLayout();
        gbl_panel_1.columnWidths = new int[] { 247, 204, 0 };
        gbl_panel_1.rowHeights = new int[] { 113, 25, 0, 0 };
        gbl_panel_1.columnWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
        gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        panel_1.setLayout(gbl_panel_1);

        // onFiltruj reads this panel's range, in seconds, to decide which rows to select.
        panelPrzegladFilter = new PanelTimeFilter();
        final GridBagConstraints gbc_panelPrzegladFilter = new GridBagConstraints();
        gbc_panelPrzegladFilter.fill = GridBagConstraints.HORIZONTAL;
        gbc_panelPrzegladFilter.anchor = GridBagConstraints.NORTH;
        gbc_panelPrzegladFilter.insets = new Insets(0, 0, 5, 0);
        gbc_panelPrzegladFilter.gridwidth = 2;
        gbc_panelPrzegladFilter.gridx = 0;
        gbc_panelPrzegladFilter.gridy = 0;
        panel_1.add(panelPrzegladFilter, gbc_panelPrzegladFilter);

        final JPanel panel_4 = new JPanel();
        final GridBagConstraints gbc_panel_4 = new GridBagConstraints();
        gbc_panel_4.gridwidth = 2;
        gbc_panel_4.fill = GridBagConstraints.BOTH;
        gbc_panel_4.insets = new Insets(0, 0, 5, 0);
        gbc_panel_4.gridx = 0;
        gbc_panel_4.gridy = 1;
        panel_1.add(panel_4, gbc_panel_4);
        panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.X_AXIS));

        // When checked, onFiltruj selects only the latest record for each device unique ID within
        // the range.
        chckbxBezDuplikatow = new JCheckBox("Dla powtórzonych tylko ostatni");
        panel_4.add(chckbxBezDuplikatow);

        final JButton btnFiltruj = new JButton("Filtruj");
        panel_4.add(btnFiltruj);
        btnFiltruj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onFiltruj();
            }
        });

        lblIloscZasilaczy = new JLabel("Zaznacz rekordy do raportu:");
        final GridBagConstraints gbc_lblIloscZasilaczy_1_1 = new GridBagConstraints();
        gbc_lblIloscZasilaczy_1_1.gridwidth = 2;
        gbc_lblIloscZasilaczy_1_1.anchor = GridBagConstraints.WEST;
        gbc_lblIloscZasilaczy_1_1.gridx = 0;
        gbc_lblIloscZasilaczy_1_1.gridy = 2;
        panel_1.add(lblIloscZasilaczy, gbc_lblIloscZasilaczy_1_1);

        final GridBagConstraints gbc_chckbxBezDuplikatow_1 = new GridBagConstraints();
        gbc_chckbxBezDuplikatow_1.insets = new Insets(0, 0, 5, 5);
        gbc_chckbxBezDuplikatow_1.gridx = 1;
        gbc_chckbxBezDuplikatow_1.gridy = 4;

        final GridBagConstraints gbc_btnFiltruj_1_1_1 = new GridBagConstraints();
        gbc_btnFiltruj_1_1_1.insets = new Insets(0, 0, 0, 5);
        gbc_btnFiltruj_1_1_1.gridx = 2;
        gbc_btnFiltruj_1_1_1.gridy = 5;

        // The five column names match, in order, the row arrays that updateFiltrPanel adds:
        // position from 1, formatted time, serial number, device type text and CPU ID.
        tablePrzegladModel = new DefaultTableModel(new Object[][] {},
                new String[] { "Lp", "Data", "Numer seryjny", "Typ", "CpuID" });
        final JScrollPane scrollPane_1 = new JScrollPane();
        panelPrzeglad.add(scrollPane_1, BorderLayout.CENTER);
        tablePrzeglad = new JTable();
        // Multiple intervals allow onFiltruj to select rows that are not next to each other, one
        // interval per row.
        tablePrzeglad.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        scrollPane_1.setViewportView(tablePrzeglad);
        tablePrzeglad.setShowVerticalLines(true);
        tablePrzeglad.setShowHorizontalLines(true);
        tablePrzeglad.setModel(tablePrzegladModel);

        panelRaport = new JPanel();
        // The tabbed pane shows this panel when its tab is selected, which fires componentShown.
        // The current table selection is then copied into the report indices, so any manual
        // selection made after filtering takes effect.
        panelRaport.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                onRaportPaneShown();
            }
        });
        tabbedPane.addTab("Raport", null, panelRaport, null);
        panelRaport.setLayout(new BorderLayout(0, 0));

        final JPanel panelUstawRaport = new JPanel();
        panelUstawRaport.setBorder(new TitledBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null),
                "Ustawienia raportu", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panelRaport.add(panelUstawRaport, BorderLayout.NORTH);
        final GridBagLayout gbl_panelUstawRaport = new GridBagLayout();
        gbl_panelUstawRaport.columnWidths = new int[] { 146, 10, 40, 100, 0, 83, 0 };
        gbl_panelUstawRaport.rowHeights = new int[] { 0, 0, 0, 27, 0 };
        gbl_panelUstawRaport.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
        gbl_panelUstawRaport.rowWeights = new double[] { 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
        panelUstawRaport.setLayout(gbl_panelUstawRaport);

        final JPanel panelRaportWybor = new JPanel();
        final GridBagConstraints gbc_panelRaportWybor = new GridBagConstraints();
        gbc_panelRaportWybor.gridheight = 4;
        gbc_panelRaportWybor.insets = new Insets(0, 0, 0, 5);
        gbc_panelRaportWybor.fill = GridBagConstraints.BOTH;
        gbc_panelRaportWybor.gridx = 0;
        gbc_panelRaportWybor.gridy = 0;
        panelUstawRaport.add(panelRaportWybor, gbc_panelRaportWybor);
        // The three report-type radio buttons share one ButtonGroup, so one choice at a time is
        // made. getSelectedRaportType maps that choice to Raport.Typ, with the simple report
        // selected by default.
        rdbtnRaportPelny = new JRadioButton("Raport Specjalny - drobiazgowy");

        rdbtnProsty = new JRadioButton("Raport Uproszczony");
        rdbtnProsty.setSelected(true);

        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(rdbtnProsty);
        buttonGroup.add(rdbtnRaportPelny);
        panelRaportWybor.setLayout(new GridLayout(0, 1, 0, 0));
        panelRaportWybor.add(rdbtnProsty);

        rdbtnRaportStandartowy = new JRadioButton("Raport Standartowy");
        panelRaportWybor.add(rdbtnRaportStandartowy);
        buttonGroup.add(rdbtnRaportStandartowy);

        panelRaportWybor.add(rdbtnRaportPelny);

        final JButton btnPokazRaport = new JButton("Pokaż");
        btnPokazRaport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onPokazRaport();
            }
        });
        panelRaportWybor.add(btnPokazRaport);

        // Prints whatever the report pane shows at the moment, so "Pokaż" needs to run first to
        // get the current selection.
        final JButton btnDrukuj = new JButton("Drukuj");
        btnDrukuj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onDrukujRaport();
            }
        });

        final JLabel lblWykonal = new JLabel("Wykonał:");
        final GridBagConstraints gbc_lblWykonal = new GridBagConstraints();
        gbc_lblWykonal.anchor = GridBagConstraints.EAST;
        gbc_lblWykonal.insets = new Insets(0, 0, 5, 5);
        gbc_lblWykonal.gridx = 2;
        gbc_lblWykonal.gridy = 1;
        panelUstawRaport.add(lblWykonal, gbc_lblWykonal);

        txtImieNazwisko = new JTextField();
        // Placeholder text. onPokazRaport and onZapiszRaport pass null as the person whenever the
        // field still contains it.
        txtImieNazwisko.setText("Imię i Nazwisko");
        final GridBagConstraints gbc_txtImieNazwisko = new GridBagConstraints();
        gbc_txtImieNazwisko.gridwidth = 3;
        gbc_txtImieNazwisko.insets = new Insets(0, 0, 5, 0);
        gbc_txtImieNazwisko.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtImieNazwisko.gridx = 3;
        gbc_txtImieNazwisko.gridy = 1;
        panelUstawRaport.add(txtImieNazwisko, gbc_txtImieNazwisko);
        txtImieNazwisko.setColumns(10);
        final GridBagConstraints gbc_btnDrukuj = new GridBagConstraints();
        gbc_btnDrukuj.insets = new Insets(0, 0, 5, 0);
        gbc_btnDrukuj.gridx = 5;
        gbc_btnDrukuj.gridy = 2;
        panelUstawRaport.add(btnDrukuj, gbc_btnDrukuj);

        final JButton btnZastosuj = new JButton("Zapisz");
        btnZastosuj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onZapiszRaport();
            }
        });

        final GridBagConstraints gbc_btnZastosuj = new GridBagConstraints();
        gbc_btnZastosuj.gridx = 5;
        gbc_btnZastosuj.gridy = 3;
        panelUstawRaport.add(btnZastosuj, gbc_btnZastosuj);

        final JScrollPane scrollPane_2 = new JScrollPane();
        panelRaport.add(scrollPane_2, BorderLayout.CENTER);

        // The report pane shows HTML built by raport.generate, and until then it shows placeholder
        // text.
        raport = new Raport();
        scrollPane_2.setViewportView(raport);
        raport.setFont(new Font("DejaVu Sans", Font.PLAIN, 8));
        raport.setEditable(false);
        raport.setContentType("text/html");
        raport.setPreferredSize(new Dimension(600, 280));
        raport.setText("<html>Obszar wydruku...</html>");

        // The first time this tab appears, the one-second clock thread is started.
        panelUstawienia = new JPanel();
        panelUstawienia.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(final ComponentEvent e) {
                onPanelUstawieniaShow();
            }
        });
        tabbedPane.addTab("Ustawienia", null, panelUstawienia, null);
        panelUstawienia.setEnabled(false);
        panelUstawienia.setLayout(new BorderLayout(0, 0));

        final JPanel panelUstawCzasRPZ = new JPanel();
        panelUstawienia.add(panelUstawCzasRPZ);
        final GridBagLayout gbl_panelUstawCzasRPZ = new GridBagLayout();
        gbl_panelUstawCzasRPZ.columnWidths = new int[] { 30, 30, 30, 30 };
        gbl_panelUstawCzasRPZ.rowHeights = new int[] { 37, 0, 0, 41, 0, 0, 0, 0, 0, 0, 0 };
        gbl_panelUstawCzasRPZ.columnWeights = new double[] { 1.0, 1.0, 1.0, Double.MIN_VALUE };
        gbl_panelUstawCzasRPZ.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                Double.MIN_VALUE };
        panelUstawCzasRPZ.setLayout(gbl_panelUstawCzasRPZ);

        final JLabel lblUstaw = new JLabel("Ustaw czas rejestratora KB-RPZ według czasu komputera");
        final GridBagConstraints gbc_lblUstaw = new GridBagConstraints();
        gbc_lblUstaw.gridwidth = 3;
        gbc_lblUstaw.insets = new Insets(0, 0, 5, 5);
        gbc_lblUstaw.gridx = 0;
        gbc_lblUstaw.gridy = 0;
        panelUstawCzasRPZ.add(lblUstaw, gbc_lblUstaw);

        final JLabel lblAktualnieWKbrpz = new JLabel("Aktualnie w KB-RPZ:");
        final GridBagConstraints gbc_lblAktualnieWKbrpz = new GridBagConstraints();
        gbc_lblAktualnieWKbrpz.insets = new Insets(0, 0, 5, 5);
        gbc_lblAktualnieWKbrpz.gridx = 0;
        gbc_lblAktualnieWKbrpz.gridy = 1;
        panelUstawCzasRPZ.add(lblAktualnieWKbrpz, gbc_lblAktualnieWKbrpz);

        lblCzaskbrpz = new JLabel("Nieodczytane...");
        final GridBagConstraints gbc_lblCzaskbrpz = new GridBagConstraints();
        gbc_lblCzaskbrpz.insets = new Insets(0, 0, 5, 5);
        gbc_lblCzaskbrpz.gridx = 1;
        gbc_lblCzaskbrpz.gridy = 1;
        panelUstawCzasRPZ.add(lblCzaskbrpz, gbc_lblCzaskbrpz);

        final JButton btnSprawdzWKbrpz = new JButton("Sprawdz w KB-RPZ");
        btnSprawdzWKbrpz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onSprawdzCzasKbRpz();
            }
        });
        final GridBagConstraints gbc_btnSprawdzWKbrpz = new GridBagConstraints();
        gbc_btnSprawdzWKbrpz.fill = GridBagConstraints.BOTH;
        gbc_btnSprawdzWKbrpz.insets = new Insets(0, 0, 5, 5);
        gbc_btnSprawdzWKbrpz.gridx = 2;
        gbc_btnSprawdzWKbrpz.gridy = 1;
        panelUstawCzasRPZ.add(btnSprawdzWKbrpz, gbc_btnSprawdzWKbrpz);

        final JLabel lblAktCzas = new JLabel("Aktualny czas");
        final GridBagConstraints gbc_lblAktCzas = new GridBagConstraints();
        gbc_lblAktCzas.insets = new Insets(0, 0, 5, 5);
        gbc_lblAktCzas.gridx = 0;
        gbc_lblAktCzas.gridy = 2;
        panelUstawCzasRPZ.add(lblAktCzas, gbc_lblAktCzas);

        lblAktualnyCzas = new JLabel("Aktualny czas: ");
        final GridBagConstraints gbc_lblAktualnyCzas = new GridBagConstraints();
        gbc_lblAktualnyCzas.fill = GridBagConstraints.VERTICAL;
        gbc_lblAktualnyCzas.insets = new Insets(0, 0, 5, 5);
        gbc_lblAktualnyCzas.gridx = 1;
        gbc_lblAktualnyCzas.gridy = 2;
        panelUstawCzasRPZ.add(lblAktualnyCzas, gbc_lblAktualnyCzas);

        final JButton btnZapiszDoKbprz = new JButton("Zapisz do KB-PRZ");
        btnZapiszDoKbprz.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onZapiszCzasDoKbRpz();
            }
        });
        final GridBagConstraints gbc_btnZapiszDoKbprz = new GridBagConstraints();
        gbc_btnZapiszDoKbprz.fill = GridBagConstraints.BOTH;
        gbc_btnZapiszDoKbprz.insets = new Insets(0, 0, 5, 5);
        gbc_btnZapiszDoKbprz.gridx = 2;
        gbc_btnZapiszDoKbprz.gridy = 2;
        panelUstawCzasRPZ.add(btnZapiszDoKbprz, gbc_btnZapiszDoKbprz);

        final JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229)),
                "Zerowanie pamięci rejestratora:", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 51, 51)));
        final GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 0);
        gbc_panel.fill = GridBagConstraints.BOTH;
        gbc_panel.gridwidth = 4;
        gbc_panel.gridheight = 6;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 4;
        panelUstawCzasRPZ.add(panel, gbc_panel);
        final GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 265, 74, 208, 0, 0 };
        gbl_panel.rowHeights = new int[] { 38, 0, 37, 0, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        panel.setLayout(gbl_panel);

        btnKasowaniePamieci = new JButton("Kasowanie pamięci");
        btnKasowaniePamieci.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onKasujPamiec();
            }
        });
        final GridBagConstraints gbc_btnKasowaniePamieci = new GridBagConstraints();
        gbc_btnKasowaniePamieci.gridwidth = 2;
        gbc_btnKasowaniePamieci.insets = new Insets(0, 0, 5, 5);
        gbc_btnKasowaniePamieci.fill = GridBagConstraints.BOTH;
        gbc_btnKasowaniePamieci.gridx = 1;
        gbc_btnKasowaniePamieci.gridy = 0;
        panel.add(btnKasowaniePamieci, gbc_btnKasowaniePamieci);

        btnPrzerwijKasowanie = new JButton("Przerwij");
        btnPrzerwijKasowanie.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onPrzerwijKasowanie();
            }
        });
        // Abort for clearing is enabled only while onKasujPamiec's worker runs.
        btnPrzerwijKasowanie.setEnabled(false);
        final GridBagConstraints gbc_btnPrzerwijKasowanie = new GridBagConstraints();
        gbc_btnPrzerwijKasowanie.fill = GridBagConstraints.BOTH;
        gbc_btnPrzerwijKasowanie.insets = new Insets(0, 0, 5, 0);
        gbc_btnPrzerwijKasowanie.gridx = 3;
        gbc_btnPrzerwijKasowanie.gridy = 0;
        panel.add(btnPrzerwijKasowanie, gbc_btnPrzerwijKasowanie);

        final JLabel lblPostpKasownia = new JLabel("Postęp kasownia:");
        final GridBagConstraints gbc_lblPostpKasownia = new GridBagConstraints();
        gbc_lblPostpKasownia.insets = new Insets(0, 0, 5, 5);
        gbc_lblPostpKasownia.gridx = 0;
        gbc_lblPostpKasownia.gridy = 1;
        panel.add(lblPostpKasownia, gbc_lblPostpKasownia);

        lblPostepKasownia = new JLabel("   0%   ");
        final GridBagConstraints gbc_lblPostepKasownia = new GridBagConstraints();
        gbc_lblPostepKasownia.insets = new Insets(0, 0, 5, 5);
        gbc_lblPostepKasownia.gridx = 1;
        gbc_lblPostepKasownia.gridy = 1;
        panel.add(lblPostepKasownia, gbc_lblPostepKasownia);

        progressBarKasowanie = new JProgressBar();
        // Same 0xfff maximum as the download bar. setProgressKasowanie drives it.
        progressBarKasowanie.setMaximum(0xfff);
        final GridBagConstraints gbc_progressBarKasowanie = new GridBagConstraints();
        gbc_progressBarKasowanie.fill = GridBagConstraints.HORIZONTAL;
        gbc_progressBarKasowanie.insets = new Insets(0, 0, 5, 5);
        gbc_progressBarKasowanie.gridx = 2;
        gbc_progressBarKasowanie.gridy = 1;
        panel.add(progressBarKasowanie, gbc_progressBarKasowanie);

        final JLabel lblUwaga = new JLabel(
                "<html>Uwaga: Zapełnienie pamięci urządzenia spowoduje nadpisywanie najstarszych rekordów, dlatego kasowanie nie jest konieczne po zapisaniu całej dostępnej pamięci. Opcję tę można wykorzystać, gdy jest obawa, że dane pozostawione w rejestratorze mogą stanowić naruszenie bezpieczeństwa informatycznego (Policja, wojsko, służby specjalne).\n</html>");
        final GridBagConstraints gbc_lblUwaga = new GridBagConstraints();
        gbc_lblUwaga.fill = GridBagConstraints.BOTH;
        gbc_lblUwaga.gridwidth = 3;
        gbc_lblUwaga.insets = new Insets(0, 0, 0, 5);
        gbc_lblUwaga.gridx = 0;
        gbc_lblUwaga.gridy = 3;
        panel.add(lblUwaga, gbc_lblUwaga);

        // Current time in whole seconds, the same unit the filter panels and the record timestamps
        // use.
        long timeNow = Calendar.getInstance().getTimeInMillis();
        timeNow = timeNow / 1000;

        // Start of the download window: now minus 1,209,600 seconds (14 days), while the end is
        // now.
        panelDownloadFilter.setOd(timeNow - DAYS_FROM_LOOKOUT * 24 * 60 * 60);
        panelDownloadFilter.setDo(timeNow); // do bieżąca data

        // Creates the serial manager only after all widgets exist.
        userInitialize();
    }

    /**
     * Sets the shared abort flag. commandClearFlash is handed this window and can read the flag
     * through getForcePrzerwij.
     */
    protected void onPrzerwijKasowanie() {
        forcePrzerwij = true;

    }

    /**
     * Finds the recorder by trying each listed port in order. A port counts as found if it opens
     * and answers commandGetType; that port stays open and its name is kept. Ports that open but
     * do not answer are closed again before the next one is tried. For example, with ports A, B
     * and C, where A fails to open and B answers, the loop returns true on B and leaves B open. An
     * empty list, or no answer on any port, gives false.
     */
    private boolean polacz() {
        final SerialPortHandler port = SerialPortHandler.getInstance();
        if (portManager == null) {
            portManager = new SerialComManager();
        }

        // Registers the current manager with the shared handler each time, then closes any port
        // the handler still holds, so the scan starts from a closed state.
        port.registerSerialManager(portManager);

        if (port.isOpen()) {
            port.close();
        }

        ArrayList<String> porty;
        porty = SerialPortHandler.getSerialPortsNames();

        for (final String portName : porty) {

            if (!portManager.openPort(portName)) {
                continue; // spróbuj następny
            }
            if (portManager.commandGetType()) {
                // Serial port opened and KBPRZ response - success
                serialPortName = portName;
                return true;
            }
            // KBPRZ and serial port is open, not responding - close port
            portManager.closePort();
        }

        // Not found anything
        return false;
    }

    /**
     * Closes the shared handler's port and reports true.
     */
    private boolean rozlacz() {
        final SerialPortHandler port = SerialPortHandler.getInstance();

        port.close();

        return true;

    }

    /**
     * Clears the abort flag before starting, so that an abort from an earlier run does not stop
     * this one. It then reports success or failure in the clearing label.
     */
    private boolean polaczKasujPamiec(final JLabel opis) {

        setForcePrzerwij(false);

        final boolean result = portManager.commandClearFlash(this);

        if (!result) {
            lblPostepKasownia.setText(" Niepowodzenie! ");
        } else {
            lblPostepKasownia.setText(" Zakończno. ");
        }
        return true;
    }

    /**
     * Runs connect, clear and disconnect on a new thread, so the window stays responsive during
     * the long erase. The buttons are switched first and restored on both exits: when no device is
     * found, and after the clearing ends.
     */
    protected void onKasujPamiec() {
        btnKasowaniePamieci.setEnabled(false);
        btnPrzerwijKasowanie.setEnabled(true);

        final Thread thr = new Thread() {
            @Override
            public void run() {
                if (!polacz()) {
                    btnKasowaniePamieci.setEnabled(true);
                    btnPrzerwijKasowanie.setEnabled(false);
                    return;
                }

                polaczKasujPamiec(lblPostepKasownia);

                rozlacz();

                btnKasowaniePamieci.setEnabled(true);
                btnPrzerwijKasowanie.setEnabled(false);
            }
        };

        thr.start();
    }

    /**
     * Pairs a fresh SerialComManager with the shared SerialPortHandler, the one that polacz and
     * rozlacz open and close, and this replaces any manager created earlier.
     */
    private void userInitialize() {
        portManager = new SerialComManager();
        final SerialPortHandler portHandler = SerialPortHandler.getInstance();
        portHandler.registerSerialManager(portManager);
        portManager.initialize(portHandler);
    }

    /**
     * Sends the computer's current time to the recorder. It gives false if no device answers or
     * commandSetDate fails, and it disconnects in both of the cases where a port was opened.
     */
    private boolean polaczIUstawCzas() {
        if (!polacz()) {
            return false;
        }

        final Date data = new Date(System.currentTimeMillis());
        Log.outln("czas lokalny: " + data);
        if (!portManager.commandSetDate(data)) {
            rozlacz();
            return false;
        }

        rozlacz();

        return true;
    }

    /**
     * Gives the recorder's local date, or null when no device answers. In both cases, the port is
     * closed once polacz has opened one.
     */
    private Date polaczIOdczytajCzas() {
        if (!polacz()) {
            return null;
        }

        final Date data = portManager.commandGetDateLocal();

        rozlacz();

        return data;
    }

    /**
     * Prepares the abort flag, the buttons and a zeroed progress display, then starts the download
     * worker and returns true straight away. The connection result is known only inside the
     * worker, which restores the buttons itself on failure.
     */
    private boolean polaczISciagnij() {

        setForcePrzerwij(false);
        btnPrzerwij.setEnabled(true);
        btnPolacz.setEnabled(false);

        setProgressDownload(0, 0);

        // Inside the anonymous Thread, "this" means the thread, so the window is captured here to
        // be handed to commandGetFlash as its WindowInteract callback.
        final WdwMain wnd = this;
        final Thread thr = new Thread() {
            @Override
            public void run() {
                if (!polacz()) {
                    Log.outln("polaczisciagnij - nie polaczono");
                    btnPrzerwij.setEnabled(false);
                    btnPolacz.setEnabled(true);
                    return;
                }

                // różnica między czasem lokalnym rejestratora a jego zegarem RTC
                Date timeRpz = portManager.commandGetDateLocal();
                Date timeRpzRtc = portManager.commandGetDateRtc();
                // The offset is the recorder's local time minus its RTC time, in milliseconds; for
                // example, local 12:00:05 against an RTC of 12:00:00 gives 5000. If either read
                // fails, the worker disconnects and restores the buttons without downloading.
                if (timeRpz == null || timeRpzRtc == null) {
                    rozlacz();
                    btnPrzerwij.setEnabled(false);
                    btnPolacz.setEnabled(true);
                    return;
                }
                long timeOffset = timeRpz.getTime() - timeRpzRtc.getTime();

                // The manager gets this window for the range, progress and abort checks, and gets
                // the offset to apply to record times.
                flash = portManager.commandGetFlash(wnd, timeOffset);
                portManager.closePort();

                // The list and the table are changed on the event thread, where they are read.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // When the download gave null, the old records are kept, but the table is
                        // still rebuilt and the buttons restored.
                        if (flash != null) {
                            listaRekordow.clear(); // usuń poprzednie rekordy
                            for (final ArrayList<Byte> data : flash) {
                                Record rcd;
                                rcd = Record.getInstance(data, timeOffset);
                                // Byte lists for which Record.getInstance gives null are skipped,
                                // so the list can end up shorter than flash.
                                if (rcd != null) {
                                    listaRekordow.add(rcd);
                                }
                            }
                        }
                        rozlacz();

                        updateFiltrPanel();

                        btnPrzerwij.setEnabled(false);
                        btnPolacz.setEnabled(true);
                    }
                });
            }
        };

        thr.start();

        return true;
    }

    /**
     * Shows a warning dialog when polaczISciagnij reports false.
     */
    private void automatyczniePolaczISciagnij() {
        if (!polaczISciagnij()) {
            JOptionPane.showMessageDialog(frmKbrpzraport,
                    "Nie odnaleziono portu! Sprawdź połączenie KB-RPZ z komputerem!", "Błąd połączenia",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Rebuilds the review table from listaRekordow. Row n of the table always holds
     * listaRekordow.get(n), and the table has no sorter, so a row index and a list index are
     * interchangeable. onFiltruj and onRaportPaneShown rely on this. An empty list leaves the
     * table empty.
     */
    public void updateFiltrPanel() {
        // teraz mogą być ustawiane okresy filtrowania
        panelPrzeglad.setEnabled(true);

        // Usuń stare
        while (tablePrzegladModel.getRowCount() > 0) {
            // Removing row 0 until no rows are left clears the model one row at a time.
            tablePrzegladModel.removeRow(0); // usuń stare elementy jeśli są
        }
        // Dodaj nowe elementy
        int i = 1;
        // The pattern gives year.month.day hour:minute:second, then a comma and the short day name
        // in the default locale.
        final Locale currentLocale = Locale.getDefault();
        Date date = new Date();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss',' EEE", currentLocale);

        for (final Record rcd : listaRekordow) {
            // Timestamps are in seconds, and Date wants milliseconds. The 1000L keeps the product
            // in long arithmetic, because in int any value above 2,147,483 seconds times 1000
            // would pass Integer.MAX_VALUE.
            date.setTime(rcd.getTimeStamp() * 1000L);
            tablePrzegladModel.addRow(new Object[] { i, formatter.format(date), rcd.getKbDevice().getSerialNr(),
                    rcd.getKbDevice().toString(), rcd.getKbDevice().getUniqueID() });
            i++;
        }

        // Saving is switched on only when the rebuilt table has rows.
        if (listaRekordow.size() > 0) {
            btnZapiszRekordy.setEnabled(true);
        }
    }

    private void onZapiszRekordy() {

        // With no records, the user gets a message and the file manager is not called. Otherwise,
        // the count that saveRecords returns is shown.
        if (listaRekordow.size() == 0) {
            JOptionPane.showMessageDialog(getInstance(), "Nie ma rekordów do zapisania!");
            return;
        }
        final int val = FileManager.getInstance().saveRecords(listaRekordow);

        lblInfo.setText("Zapisano do pliku " + val + " rekordów");
    }

    private void onWczytajRekordy() {
        // Replaces the list with whatever the file contained, and the table with it; an empty
        // result leaves the table empty.
        listaRekordow = FileManager.getInstance().loadRecords();
        lblInfo.setText("Wczytano z pliku " + listaRekordow.size() + " rekordów");

        updateFiltrPanel();

    }

    /**
     * Selects the rows whose timestamp lies in the Przegląd tab's filter range, both ends
     * inclusive and in seconds. The selected row numbers are used directly as list indices.
     */
    private void onFiltruj() {

        final long dtaOd = panelPrzegladFilter.getOd();
        final long dtaDo = panelPrzegladFilter.getDo();

        // Przefiltruj rekordy
        indeksyListydoRaportu = new ArrayList<Integer>();
        tablePrzeglad.clearSelection();
        for (int i = 0; i < listaRekordow.size(); i++) {
            final Record rcd = listaRekordow.get(i);

            // Sprawdz datę
            final long time = rcd.getTimeStamp();

            // Both ends are inclusive. With od = 100 and do = 200, a time of 200 is kept and a
            // time of 201 is skipped.
            if (time < dtaOd || time > dtaDo) {
                continue; // nie wybierz
            }

            indeksyListydoRaportu.add(i);

        }

        // Sprawdź czy bez duplikatów
        if (chckbxBezDuplikatow.isSelected()) {
            // Maps each unique ID to the index of its latest record. Because the test is a strict
            // >, the first record wins a tie. For example, indices 3 (t = 50), 7 (t = 90) and 9 (t
            // = 90) with the same ID leave index 7. indeksyListydoRaportu still holds every record
            // in the range; only the table selection is reduced, and the Raport tab later copies
            // that selection back.
            final Map<String, Integer> mapa = new HashMap<String, Integer>();
            for (final Integer i : indeksyListydoRaportu) {
                final Record rcd = listaRekordow.get(i);
                // Istnieje w mapie?
                final String key = rcd.getKbDevice().getUniqueID();
                if (!mapa.containsKey(key)) {
                    mapa.put(key, i);
                    continue;
                }

                // istnieje, ale...
                // sprawdz ktory data późniejsza
                final long time = rcd.getTimeStamp();
                if (time > listaRekordow.get(mapa.get(key)).getTimeStamp()) {
                    mapa.put(key, i); // podmień na późniejszy wpis
                }
            }

            // The order in which the HashMap is walked does not matter, since each call adds one
            // row to the selection.
            for (final Map.Entry<String, Integer> i : mapa.entrySet()) {
                tablePrzeglad.addRowSelectionInterval(i.getValue(), i.getValue());
            }
        } else {
            // Przefiltrowane, teraz zaznacz częsć tabeli
            for (final Integer i : indeksyListydoRaportu) {
                tablePrzeglad.addRowSelectionInterval(i, i);
            }
        }
    }

    /**
     * Builds the report from the chosen indices in their current order, and with the selected type
     * and the person from the text field.
     */
    private void onPokazRaport() {
        ArrayList<Record> lista;
        lista = new ArrayList<Record>();
        for (final Integer i : indeksyListydoRaportu) {
            lista.add(listaRekordow.get(i));
        }

        String person = txtImieNazwisko.getText();

        // Any text that still contains the placeholder counts as "no person" and is passed as
        // null.
        person = person.contains("Imię i Nazwisko") ? null : person;

        raport.generate(getSelectedRaportType(), lista, person);
    }

    private void onDrukujRaport() {

        try {
            // A printing failure is only written to the error stream, and the user sees nothing.
            raport.print();
        } catch (final PrinterException e) {
            e.printStackTrace();
        }
    }

    Raport.Typ getSelectedRaportType() {

        // The full report is checked first, then the standard one. The simple report is the
        // fallback when neither of the other two is selected.
        if (rdbtnRaportPelny.isSelected()) {
            return Raport.Typ.PELNY;
        }
        if (rdbtnRaportStandartowy.isSelected()) {
            return Raport.Typ.STANDART;
        }
        return Raport.Typ.PROSTY;
    }

    /**
     * Same record and person selection as onPokazRaport, but the report is saved through
     * raport.zapisz instead of being shown.
     */
    private void onZapiszRaport() {
        ArrayList<Record> lista;
        lista = new ArrayList<Record>();
        for (final Integer i : indeksyListydoRaportu) {
            lista.add(listaRekordow.get(i));
        }

        String person = txtImieNazwisko.getText();

        person = person.contains("Imię i Nazwisko") ? null : person;

        raport.zapisz(getSelectedRaportType(), lista, person);
    }

    protected void onRaportPaneShown() {
        // getSelectedRows lists the rows in ascending order. Because row n is list index n, the
        // rows can be stored as report indices without mapping. An empty selection leaves the
        // report list empty.
        final int[] selected = tablePrzeglad.getSelectedRows();
        indeksyListydoRaportu.clear();
        for (final int rowIndex : selected) {
            indeksyListydoRaportu.add(rowIndex);
        }

    }

    private void onPanelUstawieniaShow() {

        // Only the first showing of the tab starts the clock thread; later showings return here.
        if (czasoPowiadamiacz != null) {
            return;
        }

        czasoPowiadamiacz = new Thread(new Runnable() {

            @Override
            public void run() {
                final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd / HH:mm:ss");
                // Writes the current time to the label once a second. The loop ends only when the
                // thread is interrupted during its sleep.
                while (true) {
                    lblAktualnyCzas.setText(formatter.format(new Date()));
                    try {
                        Thread.sleep(1000);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

            }

        });

        czasoPowiadamiacz.start();

    }

    /**
     * Probes the ports in order, like polacz, on the event thread. On the first port that answers,
     * polaczIOdczytajCzas runs polacz again, which closes the open port and scans again from the
     * first port, then reads the date. The label shows the date, or an error if the date is null.
     * If no port answers, the label stays as it was.
     */
    private void onSprawdzCzasKbRpz() {
        ArrayList<String> porty;

        porty = SerialPortHandler.getSerialPortsNames();

        for (final String portName : porty) {

            if (!portManager.openPort(portName)) {// Proba otworzenia portu okazała się niepowodzeniem
                continue; // spróbuj na następnym porcie <--
            }
            if (!portManager.commandGetType()) {
                portManager.closePort();
                continue; // spróbuj na następnym porcie <--
            }

            serialPortName = portName;

            final Date data = polaczIOdczytajCzas();
            if (data == null) {
                lblCzaskbrpz.setText("Błąd odczytu!");
            } else {
                lblCzaskbrpz.setText(Utils.getDateDescr(data));
            }
            break;

        }

    }

    /**
     * Same port probe as onSprawdzCzasKbRpz. On the first port that answers, polaczIUstawCzas
     * reconnects through polacz and writes the computer's time to the device.
     */
    private void onZapiszCzasDoKbRpz() {
        ArrayList<String> porty;

        porty = SerialPortHandler.getSerialPortsNames();

        for (final String portName : porty) {

            if (!portManager.openPort(portName)) {// Proba otworzenia portu okazała się niepowodzeniem
                continue; // spróbuj na następnym porcie <--
            }
            if (!portManager.commandGetType()) {
                portManager.closePort();
                continue; // spróbuj na następnym porcie <--
            }

            serialPortName = portName;

            // Ustaw czas
            polaczIUstawCzas();

            break;

        }

    }

    /**
     * Sets the shared abort flag for a running download.
     */
    private void onPrzerwijOdczyt() {
        forcePrzerwij = true;
    }

    /**
     * Polled through WindowInteract by the serial manager, which is handed this window during
     * downloads and clearing.
     */
    @Override
    public boolean getForcePrzerwij() {
        return forcePrzerwij;
    }

    /**
     * Reset to false at the start of each download and each clearing, so that a stale abort
     * request does not end the new run.
     */
    public void setForcePrzerwij(boolean newstate) {
        forcePrzerwij = newstate;

    }

    /* Interface method */
    @Override
    public boolean getDownloadFilter(long[] minMaxTime) {
        // Writes the download range in seconds into the caller's array, start at index 0 and end
        // at index 1, so the array needs at least two slots. The result is always true.
        minMaxTime[0] = panelDownloadFilter.getOd();
        minMaxTime[1] = panelDownloadFilter.getDo();
        return true;
    }

    /**
     * The scanned count drives the bar, which runs up to 0xfff. Both counts appear in the text.
     */
    @Override
    public void setProgressDownload(int sumaOdczytanych, int skanowany) {
        progressBar.setValue(skanowany);
        lblInfo.setText("Odczytano " + sumaOdczytanych + " rekordów. Przeskanowano:" + skanowany + " z 4096 rekordów");
    }

    /**
     * The clearing bar takes the current count directly, and the label shows that number.
     */
    @Override
    public void setProgressKasowanie(int kasowany) {
        progressBarKasowanie.setValue(kasowany);
        lblPostepKasownia.setText(" nr.: " + kasowany);
    }

    /**
     * Lets the serial manager store its completion state in flagComplete.
     */
    @Override
    public void setFlagComplete(boolean newstate) {
        flagComplete = newstate;

    }
}
