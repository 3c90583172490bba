/*
 * Static conversion and formatting helpers that keep no state. They turn bytes and ints to and
 * from hex text, splice bytes into ints, render fixed-point numbers, dates and byte lists as text,
 * break long words, and size Swing table columns to their content.
 */
package SoldeNor;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Utils {

	/** Zamienia cyfrę szesnastkową (0-9, a-f, A-F) na jej wartość.
	 * Dla innych znaków zwraca 0. **/
	public static byte asciiToHexValue(char asciiChar)
	{
		// Only ASCII chars go on to the byte overload, so a char is not taken by its low 8 bits.
		if(asciiChar>0x7F) return 0;
		return asciiToHexValue((byte)asciiChar);
	}
	
	/** Zamienia cyfrę szesnastkową (0-9, a-f, A-F) na jej wartość.
	 * Dla innych znaków zwraca 0. **/
	public static byte asciiToHexValue(byte asciiChar)
	{
		if(asciiChar>='0' && asciiChar<='9') return (byte) (asciiChar-'0');
		if(asciiChar>='a' && asciiChar<='f') return (byte) (asciiChar-'a'+10);
		if(asciiChar>='A' && asciiChar<='F') return (byte) (asciiChar-'A'+10);
		
		return 0;
	}
	
	public static char byteTo1HexChar(byte data)
	{
		// Only the low nibble is used; 0–9 map to '0'–'9' and 10–15 to uppercase 'A'–'F', so 0x3C
		// gives 'C'.
		byte tmp = (byte) (data & 0xf);
		
		if(tmp<10)
		{
		    tmp+=0x30;
		} else
		    tmp+=(0x41-10);
		
		return (char) tmp;
	}

	public static String byteTo2HexChars(byte data)
	{
		String result;
		
		// The shift sign-extends a negative byte, but byteTo1HexChar keeps only the low nibble, so
		// (byte)0xF3 still gives "F3".
		result=""+byteTo1HexChar((byte) (data >> 4) )+byteTo1HexChar(data);
		
		return result;
	}
		
	public static String intTo4HexChars(int data)
	{
		String result;
		
		// Only the low 16 bits are shown, so 0x12345 gives "2345".
		result=byteTo2HexChars((byte) (data >> 8))+byteTo2HexChars((byte) data);
		
		return result;
	}
	
	
    /** Przekształca kod na jego wartość BCD np. "A"=10 **/
	static byte AsciiBCDtoByte(byte bcd) {
		// Returns -1 for any non-hex byte, which AsciiBcd2toByte tests for.
		if (bcd>='0' && bcd<='9') bcd-='0';
		else if (bcd>='a' && bcd<='f') bcd=(byte) (bcd-'a'+10);
		else if (bcd>='A' && bcd<='F') bcd=(byte)(bcd-'A'+10);
		else return -1;
		return bcd;
	}
	
	public static int AsciiBcd2toByte(byte bcdHi, byte bcdLo) {
		byte hi,lo;
		int result=0;
		hi=AsciiBCDtoByte(bcdHi);
		lo=AsciiBCDtoByte(bcdLo);
		// '4','F' gives 0x4F (79). If either character is not a hex digit, the result is 0xFFFF,
		// which lies outside the 0–255 range of valid results.
		if (hi<0 || hi>0x0f || lo<0 || lo>0x0f) result=0xffff; else result=hi<<4|lo; 
		return result;
	}

	public static int setLoByte(int value, byte bajt) {
		int result;
		// Keeps the upper bits of value, so setLoByte(0x1234, (byte)0xAB) gives 0x12AB.
		result=value & ~0xff | (bajt & 0xff);
		return result;
	}
	
	public static int setHiByte(int value, byte bajt) {
		int result;
		int tmp;
		// The mask removes the sign-extension of a negative byte: (byte)0xAB << 8 is 0xFFFFAB00,
		// which masks to 0xAB00, so setHiByte(0x1234, that byte) gives 0xAB34.
		tmp=(bajt<<8) & 0xff00;
		result=value & ~0xff00 | tmp;
		return result;
	}
	
	/** Dopasowanie szerokości kolumn */
	public static void tableColumnFitResize(JTable table)
	{
			// Auto-resize is switched off so the preferred widths set below are kept. Each column
			// starts from its minimum width, grows to its widest rendered cell plus the intercell
			// spacing, and is capped at its maximum width.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			for (int column = 0; column < table.getColumnCount(); column++)
			{
				TableColumn tableColumn = table.getColumnModel().getColumn(column);
				int preferredWidth = tableColumn.getMinWidth();
				int maxWidth = tableColumn.getMaxWidth();
	
				for (int row = 0; row < table.getRowCount(); row++)
				{
					TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
					Component c = table.prepareRenderer(cellRenderer, row, column);
					int width = c.getPreferredSize().width + table
							.getIntercellSpacing().width;
					preferredWidth = Math.max(preferredWidth, width);
	
					//  We've exceeded the maximum width, no need to check other rows
					if (preferredWidth >= maxWidth)
					{
						preferredWidth = maxWidth;
						break;
					}
				}
				tableColumn.setPreferredWidth(preferredWidth);
			}
	}

	
	/** np. 1234 -> "12.34" **/
	public static String getValueWithDot(int value)
	{
		if(value>=0)
		{
			return (value/100)+"."+String.format("%02d", value % 100);
		}
		// Negatives are handled by magnitude, because -5 run through the positive branch would
		// give "0.-5"; here it gives "-0.05".
		String result="-";
		result=result+((-value)/100)+'.'+String.format("%02d", (-value) % 100);
		
		return result;
	}
	
	public static String byteListAsString(List<Byte> list) {
		String result="";
		StringBuilder str = new StringBuilder("");

		// A null or empty list gives an empty string; otherwise each byte becomes one char.
		if (list==null) return result;
		if (list.size()==0) return result;
		
		for (final Byte bajt : list) {
			str.append((char)bajt.byteValue());
		}
		return str.toString();
	}

	public static String byteTabAsString(byte[] tab) {
		String result = "";
		final StringBuilder str = new StringBuilder("");

		if (tab == null) return result;
		if (tab.length == 0) return result;
		
		for (final Byte bajt : tab) {
			str.append((char)bajt.byteValue());
		}
		return str.toString();
	}
	
	public static String getDateNowDescr()
	{
		Date now = new Date();
		return getDateDescr(now);
	}
	
	public static String getDateDescr(Date data)
	{
		
		if(data==null) return "brak";
		
		Locale currentLocale = Locale.getDefault();
		// A new formatter is built on every call, giving text such as "2020.01.31 14:05:09"; a
		// null date gives "brak".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", currentLocale);
		return formatter.format(data);
	}
	

	public static String splitLongString (String str, int l)		//l is max length of a chunk without a space
	{
	StringBuilder result = new StringBuilder();	
	int i=0,chunk=0;
	char znak;
	
	while(i<str.length())
	{
		znak=str.charAt(i++);
		result.append(znak);
		if(znak==' ') chunk=0;
		// A space is appended after every l characters since the last space, and the space itself
		// counts as 1. With l=3, "abcdef" becomes "abc def " with a trailing space.
		if(++chunk>=l) {chunk=0; result.append(' ');}
	}

	return result.toString();
	}
	
	public static String ByteArrayListToString(ArrayList<Byte> result) {
		
		StringBuilder str = new StringBuilder();
		
		for(Byte byte1 : result){
			str.append((char)byte1.byteValue());
		}
		return str.toString();
	}
	
}
