/*
 * Swing panel for choosing a from/to time range. Each bound is entered with a date picker above a
 * time picker, in two columns under the Od and Do labels. Both bounds are held as epoch seconds in
 * static fields, so every panel instance reads and writes the same range. Any picker change calls
 * onValueChange, which recomputes both bounds from this panel's four pickers. setOd and setDo work
 * the other way and push a value into the pickers, and loadStatic uses them to show the shared
 * range in this panel.
 */
package gui;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.github.lgooddatepicker.optionalusertools.DateChangeListener;
import com.github.lgooddatepicker.optionalusertools.DateHighlightPolicy;
import com.github.lgooddatepicker.optionalusertools.TimeChangeListener;
import com.github.lgooddatepicker.zinternaltools.DateChangeEvent;
import com.github.lgooddatepicker.zinternaltools.HighlightInformation;
import com.github.lgooddatepicker.zinternaltools.TimeChangeEvent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PanelTimeFilter extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private TimePicker timeDataOd;
	private TimePicker timeDataDo;
	private DatePicker dateDataOd;
	private DatePicker dateDataDo;
	/**
	 * The zone is captured at construction and used when converting picker values to epoch
	 * seconds.
	 */
	private ZoneId zoneId = ZoneId.systemDefault();
	/**
	 * True only while loadStatic runs, so the picker change events it causes leave the shared
	 * bounds alone.
	 */
	private boolean eventsDisabled = false;
	// Statyczne daty wspólne dla wszystkich obiektów
	private static long timeOd = Instant.now().toEpochMilli() / 1000;
	private static long timeDo = timeOd;

	/**
	 *  Inicjalizacja GUI
	 */
	public PanelTimeFilter() {
		initialize();
	}
	
	/**
	 * Converts between yyyy-MM-dd text and dates. Parsing returns a java.util.Date, while
	 * formatting expects a Calendar and turns null into an empty string.
	 */
	public class DateLabelFormatter extends JFormattedTextField.AbstractFormatter {

		private static final long serialVersionUID = 756312711649712003L;
		private String datePattern = "yyyy-MM-dd";
		private SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern);

		@Override
		public Object stringToValue(String text) throws ParseException {
			return dateFormatter.parseObject(text);
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			if (value != null) {
				// A value that is not a Calendar makes this cast throw ClassCastException.
				Calendar cal = (Calendar) value;
				return dateFormatter.format(cal.getTime());
			}

			return "";
		}

	}

	private void initialize() {
		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), "Filtr rekordów w/g czasu", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 51, 51)));
		GridBagLayout gbl_panelFiltr = new GridBagLayout();
		// Column 0 holds the Od controls and column 1 the Do controls, with minimum widths of 241
		// and 225 pixels. Their 1.0 weights split any extra width evenly. The rows are label, date
		// and time.
		gbl_panelFiltr.columnWidths = new int[]{241, 225, 0};
		gbl_panelFiltr.rowHeights = new int[]{0, 0, 0, 0};
		gbl_panelFiltr.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_panelFiltr.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gbl_panelFiltr);
		
		JLabel lblOd = new JLabel("Od");
		GridBagConstraints gbc_lblOd = new GridBagConstraints();
		gbc_lblOd.insets = new Insets(0, 0, 5, 5);
		gbc_lblOd.gridx = 0;
		gbc_lblOd.gridy = 0;
		add(lblOd, gbc_lblOd);
		
		DatePickerSettings dps = new DatePickerSettings();
		dps.setAllowKeyboardEditing(false);
		// The date cannot be cleared, so onValueChange has a date to combine with the time.
		dps.setAllowEmptyDates(false);
		dps.setHighlightPolicy(new DateHighlightPolicy() {
			@Override
			public HighlightInformation getHighlightInformationOrNull(LocalDate date) {
				// Soboty na pomarańczowo, niedziele na błękitno, pozostałe dni na biało
				if (date.getDayOfWeek() == DayOfWeek.SATURDAY)
					return new HighlightInformation(Color.ORANGE);
				else if (date.getDayOfWeek() == DayOfWeek.SUNDAY)
					return new HighlightInformation(Color.CYAN);
				else
					return new HighlightInformation(Color.WHITE);
			}
		});
		dateDataOd = new DatePicker(dps);
		// Today's date is set before the listener is attached, so building the panel does not
		// overwrite the shared bounds. The other three pickers follow the same order.
		dateDataOd.setDateToToday();
		dateDataOd.addDateChangeListener(new DateChangeListener() {
			
			@Override
			public void dateChanged(DateChangeEvent event) {
				onValueChange();
			}
		});

		dateDataOd.getComponentDateTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_dateDataOd = new GridBagConstraints();
		gbc_dateDataOd.anchor = GridBagConstraints.NORTH;
		gbc_dateDataOd.insets = new Insets(0, 0, 5, 5);
		gbc_dateDataOd.gridx = 0;
		gbc_dateDataOd.gridy = 1;
		add(dateDataOd, gbc_dateDataOd);
		
		// The time pickers use the component's default locale. With keyboard editing off, the user
		// changes times through the spinner buttons and the time menu.
		TimePickerSettings tps = new TimePickerSettings(getDefaultLocale());
		tps.setAllowKeyboardEditing(false);
		tps.setDisplaySpinnerButtons(true);
		tps.setDisplayToggleTimeMenuButton(true);
		
		timeDataOd = new TimePicker(tps);
		timeDataOd.setTimeToNow();
		timeDataOd.addTimeChangeListener(new TimeChangeListener() {
			@Override
			public void timeChanged(TimeChangeEvent event) {
				onValueChange();
				
			}
		});
		timeDataOd.getComponentTimeTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_timeDataOd = new GridBagConstraints();
		gbc_timeDataOd.anchor = GridBagConstraints.NORTH;
		gbc_timeDataOd.gridx = 0;
		gbc_timeDataOd.gridy = 2;
		
		add(timeDataOd, gbc_timeDataOd);
		
		JLabel lblDo = new JLabel("Do");
		GridBagConstraints gbc_lblDo = new GridBagConstraints();
		gbc_lblDo.insets = new Insets(0, 0, 5, 0);
		gbc_lblDo.gridx = 1;
		gbc_lblDo.gridy = 0;
		add(lblDo, gbc_lblDo);
		
		DatePickerSettings dps1 = new DatePickerSettings();
		dps1.setAllowKeyboardEditing(false);
		dps1.setAllowEmptyDates(false);
		dps1.setHighlightPolicy(new DateHighlightPolicy() {
			@Override
			public HighlightInformation getHighlightInformationOrNull(LocalDate date) {
				// Soboty na pomarańczowo, niedziele na błękitno, pozostałe dni na biało
				if (date.getDayOfWeek() == DayOfWeek.SATURDAY)
					return new HighlightInformation(Color.ORANGE);
				else if (date.getDayOfWeek() == DayOfWeek.SUNDAY)
					return new HighlightInformation(Color.CYAN);
				else
					return new HighlightInformation(Color.WHITE);
			}
		});
		dateDataDo = new DatePicker(dps1);
		dateDataDo.setDateToToday();
		dateDataDo.addDateChangeListener(new DateChangeListener() {
			
			@Override
			public void dateChanged(DateChangeEvent event) {
				onValueChange();
			}
		});
		dateDataDo.getComponentDateTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_dateDataDo = new GridBagConstraints();
		gbc_dateDataDo.anchor = GridBagConstraints.NORTH;
		gbc_dateDataDo.insets = new Insets(0, 0, 5, 5);
		gbc_dateDataDo.gridx = 1;
		gbc_dateDataDo.gridy = 1;
		add(dateDataDo, gbc_dateDataDo);
		
		
		TimePickerSettings tps1 = new TimePickerSettings(getDefaultLocale());
		tps1.setAllowKeyboardEditing(false);
		tps1.setDisplaySpinnerButtons(true);
		tps1.setDisplayToggleTimeMenuButton(true);
		
		timeDataDo = new TimePicker(tps1);
		
		timeDataDo.setTimeToNow();
		timeDataDo.addTimeChangeListener(new TimeChangeListener() {
			@Override
			public void timeChanged(TimeChangeEvent event) {
				onValueChange();
			}
		});
		
		timeDataDo.getComponentTimeTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc_timeDataDo = new GridBagConstraints();
		gbc_timeDataDo.anchor = GridBagConstraints.NORTH;
		gbc_timeDataDo.gridx = 1;
		gbc_timeDataDo.gridy = 2;
		add(timeDataDo, gbc_timeDataDo);
		
	}
	
	/**
	 * Reads all four pickers, so a change to either bound also rewrites the other bound from what
	 * this panel shows.
	 */
	protected void onValueChange() {		
		if (eventsDisabled) return;
		// Example: in a UTC zone, the day after the epoch at 01:00:00 gives 86400 + 3600 = 90000.
		timeOd = localDateTimeToEpoch(LocalDateTime.of(dateDataOd.getDate(), timeDataOd.getTime()));
		timeDo = localDateTimeToEpoch(LocalDateTime.of(dateDataDo.getDate(), timeDataDo.getTime()));
	}
	
	public long localDateTimeToEpoch(LocalDateTime ldt) {	

		// For a local time that falls in a daylight-saving gap, atZone moves it forward; in an
		// overlap it takes the earlier offset.
		return ldt.atZone(zoneId).toEpochSecond();
	}
	
	public long getOd() {
		// Returns the shared value, which another panel instance may have set since this panel's
		// pickers last changed.
		return timeOd;
	}
	
	public long getDo() {
		return timeDo;
	}
	
	
	public void setOd(long epochTimeInSeconds) {
		timeOd = epochTimeInSeconds;
		// Seconds are scaled to milliseconds and shown in the system default zone as read at this
		// call; for example, 90000 in a UTC zone shows the day after the epoch at 01:00. Unless
		// loadStatic is running, the two picker updates fire onValueChange, which rewrites both
		// bounds from the pickers.
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochTimeInSeconds * 1000), ZoneId.systemDefault());
		dateDataOd.setDate(ldt.toLocalDate());
		timeDataOd.setTime(ldt.toLocalTime());
		repaint();
	}
	
	public void setDo(long epochTimeInSeconds) {
		timeDo = epochTimeInSeconds;
		// Uses the same conversion as setOd, applied to the Do pickers.
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochTimeInSeconds * 1000), ZoneId.systemDefault());
		dateDataDo.setDate(ldt.toLocalDate());
		timeDataDo.setTime(ldt.toLocalTime());
		repaint();
	}
	
	/**
	 * Pushes the shared bounds into this panel's pickers, for example after another panel changed
	 * them. The pickers' change events are ignored meanwhile, so neither bound is recomputed from
	 * this panel's old values.
	 */
	public void loadStatic() {
		eventsDisabled = true;
		setOd(timeOd);
		setDo(timeDo);	
		// Events are switched back on only after both pairs are set. From here on, each picker
		// change in this panel rewrites both shared bounds again.
		eventsDisabled = false;
	}

}
