/*
 * Builds an HTML report of device records in a read-only text pane, then shows, saves or prints
 * it. generateHtml stores the report type in a field, generateRows turns each record into a
 * numbered table row through the entity helpers that read that field, and the result is wrapped in
 * fixed header, date, person and signature fragments. generate and zapisz both load the HTML into
 * the pane; zapisz also hands it to FileManager. The pane prints itself as a single page through
 * the Printable method.
 */
package document;

import SoldeNor.FileManager;
import SoldeNor.Utils;

import articles.print.EditorPanePrinter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JTextPane;

import elraVel.Record;

public class Raport extends JTextPane implements Printable
{
	
	private static final long serialVersionUID = 7253482207760108317L;
	boolean isPaginated=false;
	/**
	 * Read by the entity helpers; only generateHtml changes it, so it must be set before they run.
	 */
	Raport.Typ typRaportu = Typ.PROSTY;
	
	public enum Typ
	{
		PROSTY,
		STANDART,
		PELNY
	}
	
	static final String htmlHeadTitle="<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>Raport</title></head><body>";
	static final String htmlDataRaportu1 = "<div align=\"right\">Utworzono dnia: ";
	static final String htmlDataRaportu2 = "</div><br>";
	static final String htmlPoczatek = "<div align=\"center\"><h1>RAPORT</h1></div><div align=\"center\"><h2>przegl\u0105du/konserwacji zasilaczy</h2></div>";
	static final String htmlPrzeprowadzonoPrzez = "<br>wykonany przez: ";
	static final String htmlDuzoKropek = "................................................";
	static final String htmlTableStart = "<br><table cellpadding=\"2\" cellspacing=\"0\" border=\"1\" align=\"center\" width=\"100%\">";
	static final String htmlTableEnd = "</table><br>";
	static final String htmlPodpis = "<br><table border=\"0\" align=\"center\" width=\"100%\"> <tr><td></td><td></td><td align=\"center\">podpis:</td></tr><tr><td>&nbsp</td></tr><tr><td>&nbsp</td></tr><tr><td></td><td></td><td align=\"center\">......................................</td></tr></table><br>";
	static final String htmlKoniec="</body></html>";
	
	
	 /**
	  * Prints through EditorPanePrinter on the default print service and returns true regardless
	  * of the outcome.
	  */
	 public boolean print_()
	 {
		  PrinterJob job = PrinterJob.getPrinterJob();
		  PageFormat pf = job.defaultPage();
		  Paper paper = pf.getPaper();
		  Book book = new Book();
		  book.append(this, pf);
		  job.setPageable(book);
		  
		  EditorPanePrinter pnl = new EditorPanePrinter(this,paper,new Insets(0,0,0,0));
		  
		    PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		    pnl.print(service);
		    
		    return true;
	  }
	
	
	String makeHtmlTableRow(String[] row)
	{
		StringBuilder result=new StringBuilder("<tr>");
		for(String cell: row)
		{
			result.append("<td><font size=\"2\">"+cell+"</font></td>");
		}
		result.append("</tr>");

		return result.toString();
	}

	String makeHtmlTable(List<String[]> rows, String[] naglowkiKolumn)
	{
		StringBuilder result=new StringBuilder(htmlTableStart);
		
		// Inserts the header row into the caller's list, so the list must be mutable and gains one
		// element.
		rows.add(0, naglowkiKolumn);

		for(String[] row:rows)
		{
			result.append(makeHtmlTableRow(row));
		}
		
		result.append(htmlTableEnd);
		
		return result.toString();
	}

	public Raport()
	{
		setBounds(0, 0, 600, 800);
		setMargin(new Insets(10, 10, 10, 10));
		setSize(new Dimension(600,800));

		setFont(new Font("DejaVu Sans", Font.PLAIN, 9));  //Setting default font

		
		setEditable(false);  //Prevent user from editing text
		setContentType("text/html");
	}

	String generateRows(List<Record> lista)
	{
		String[] row;
		List<String[]> rows = new ArrayList<String[]>();
		int i=0;
		
		for(Record kbzb: lista)
		{
			 row = new String[4];
			
			// Rows are numbered from 1, e.g. the first record shows "1.".
			row[0]=Integer.toString(i+1)+'.';
			
			row[1]=entityNazwa(kbzb);

			row[2]=entityParams(kbzb);

			row[3]=entityWynik(kbzb);

			rows.add(row);
			i++;
		}  
		
		String table = null;
		
		// An empty list gives null rather than an empty table; generateHtml turns that null into
		// an empty string.
		if(rows.size()>0)
		{
			 table=makeHtmlTable(rows, new String[]{"<b>Lp</b>","<b>Nazwa</b>","<b>Parametry</b>","<b>Wynik</b>"});
		}

		return  table;
	}
	
	private String entityWynik(Record kbzb)
	{
		String result="";

		// PROSTY and STANDART both use NORMAL; only PELNY asks for DETAILS.
		switch(typRaportu)
		{
		case PROSTY:
			result = kbzb.getKbDevice().getErrorDescr(InfoComplexity.NORMAL);
			break;
		case STANDART:
			result = kbzb.getKbDevice().getErrorDescr(InfoComplexity.NORMAL);
			break;
		case PELNY:
			result = kbzb.getKbDevice().getErrorDescr(InfoComplexity.DETAILS);
			break;
		}

		return result;
	}
	
	private String entityParams(Record kbzb)
	{
		String result="";
		// The timestamp is multiplied by 1000, taking it as seconds for Date's milliseconds; e.g.
		// 60 becomes 60000 ms.
		String dataStr = "Czas:"+Utils.getDateDescr(new Date(kbzb.getTimeStamp()*1000L));
		
		switch(typRaportu)
		{
		case PROSTY:
			result = kbzb.getKbDevice().getInfoDescr(InfoComplexity.NORMAL);
			break;
		case STANDART:
			result = kbzb.getKbDevice().getInfoDescr(InfoComplexity.NORMAL);
			break;
		case PELNY:
			result = kbzb.getKbDevice().getInfoDescr(InfoComplexity.DETAILS);
			break;
		}
		
		result=dataStr+result;

		return result;
	}

	private String entityNazwa(Record kbzb)
	{
		String result="";
		
		String nazwa = kbzb.getKbDevice().toString();
		
		String userStr=kbzb.getKbDevice().getUserString();
		// getUserString and getSerialNr must return non-null; an empty value adds no line.
		userStr = userStr.length()>0 ? "<br> opis:"+userStr :"";
		
		String serialStr=kbzb.getKbDevice().getSerialNr();
		serialStr = serialStr.length()>0 ? "<br> SerNr:"+serialStr :"";

		String cpuidStr = "<br> cpuid:"+Utils.splitLongString(kbzb.getKbDevice().getUniqueID(),8);
		// Masking with 0xff shows the address as 0..255, e.g. a value of -1 prints as 255.
		String adresStr = "<br>Adres:"+(0xff & kbzb.getKbDevice().getAdres());


		// PELNY falls through to STANDART on purpose
		switch(typRaportu)
		{
		case PELNY:
			result = cpuidStr+result;
		case STANDART:
			result = adresStr+result;
			result = userStr+result;
		}
		
		// Prepending builds the text from the end: PELNY yields name, serial, user, address,
		// cpuid; STANDART drops cpuid; PROSTY keeps only name and serial.
		result = serialStr+result; 
		
		result=nazwa+result;

		return result;
	}
	
	String generateHtml(Raport.Typ typRaportu, List<Record> lista, String personName)
	{
		this.typRaportu=typRaportu;
		
		String table = generateRows(lista);
		
		// A null name leaves a dotted line to fill in by hand.
		String person = personName==null ? htmlDuzoKropek : personName;
		
		String htmlStr=new StringBuilder()
				.append(htmlHeadTitle)
				.append(htmlDataRaportu1)
				.append(Utils.getDateNowDescr())
				.append(htmlDataRaportu2)
				.append(htmlPoczatek)
				.append(htmlPrzeprowadzonoPrzez).append(person)
				.append("<br>").append(table==null ? "" : table)
				.append(htmlPodpis)
				.append(htmlKoniec)
				.toString();
		
		return htmlStr;
	}
	
	public void generate(Raport.Typ typRaportu, List<Record> lista, String person)
	{
		setContentType("text/html");
		
		// Makes the HTML kit skip the charset meta tag in the head instead of throwing
		// ChangedCharSetException while setText parses it.
		this.getDocument().putProperty( "IgnoreCharsetDirective", Boolean.TRUE);
		setText(generateHtml(typRaportu, lista, person));
	}
	
	 public void zapisz(Raport.Typ selectedRaportType, ArrayList<Record> lista, String person)
	 {
		    setContentType("text/html");

			String htmlStr = generateHtml(selectedRaportType, lista, person);
		 
				setText(htmlStr);
			
			// The same string shown in the pane is the one that gets saved.
			FileManager.getInstance().saveHtml(htmlStr);
		}
	

	  
	  
	  @Override
	  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	      throws PrinterException
	  {
		    Graphics2D g2d = (Graphics2D) graphics;
		    // Only page 0 exists: the component is shifted to the printable area's origin and
		    // painted whole, and any later index ends the job.
		    if (pageIndex == 0)
		    {
		      g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		      printAll(graphics);
		      return PAGE_EXISTS;
		    } else
		    {
		      return NO_SUCH_PAGE;
		    }
	  } 
	
}
