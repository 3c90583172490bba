/*
 * Stand-in for the outside EditorPanePrinter printing helper, which no package registry serves.
 * Only the two members that document.Raport calls: it prints the pane's content through the given
 * PrintService, on pages of the given Paper less the insets, with the JDK's PrinterJob.
 */
package articles.print;

import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.swing.JEditorPane;

public class EditorPanePrinter {
    private final JEditorPane pane;
    private final Paper paper;
    private final Insets margins;

    public EditorPanePrinter(JEditorPane pane, Paper paper, Insets margins) {
        this.pane = pane;
        this.paper = paper;
        this.margins = margins;
    }

    public void print(PrintService service) {
        PrinterJob job = PrinterJob.getPrinterJob();
        Paper page = (Paper) paper.clone();
        page.setImageableArea(margins.left, margins.top,
                paper.getWidth() - margins.left - margins.right,
                paper.getHeight() - margins.top - margins.bottom);
        PageFormat format = job.defaultPage();
        format.setPaper(page);
        try {
            job.setPrintService(service);
            job.setPrintable(pane.getPrintable(null, null), format);
            job.print();
        } catch (PrinterException e) {
            System.out.println("Cannot print: " + e);
        }
    }
}
