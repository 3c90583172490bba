/*
 * A PrintServiceLookup for tests that offers one service, the JDK's PostScript stream service
 * writing into the shared buffer wydruk, both as the only service and as the default one.
 */
package gui;

import java.io.ByteArrayOutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/** A printer for the tests: the JDK's PostScript stream service, writing into wydruk. */
public class TestowaDrukarka extends PrintServiceLookup {
    static final ByteArrayOutputStream wydruk = new ByteArrayOutputStream();
    /**
     * Element 0 is taken without a check, so the class fails to initialise if the JDK provides no
     * PostScript factory for Pageable documents.
     */
    static final StreamPrintService drukarka = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(wydruk);

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { drukarka };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        // No multi-document services are offered.
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return drukarka;
    }
}
