/*
 * Sends a range of pages of a filled report straight to the given print service with a copy count,
 * and shows neither the page setup dialog nor the print dialog. The page range goes into the
 * report configuration. The service, the copies and the dialog flags go into the exporter
 * configuration. Both are set on one exporter before the single export call.
 */
package centrosistemi.client;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;
import net.sf.jasperreports.export.SimplePrintServiceReportConfiguration;

/**
 * Prints report pages on a print service, through JasperReports' print service exporter.
 */
public class MyJRPrinterAWT
{
	public static void printPages(JasperPrint jasperPrint, int firstPageIndex, int lastPageIndex, PrintService printService, int copies) throws JRException
	{
		HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		// The copy count travels as a print request attribute, so the print service makes the
		// copies; Copies refuses a count below 1.
		attributes.add(new Copies(copies));

		SimplePrintServiceReportConfiguration report = new SimplePrintServiceReportConfiguration();
		report.setStartPageIndex(firstPageIndex);
		report.setEndPageIndex(lastPageIndex);

		SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
		configuration.setPrintService(printService);
		configuration.setPrintRequestAttributeSet(attributes);
		configuration.setDisplayPageDialog(false);
		configuration.setDisplayPrintDialog(false);

		JRPrintServiceExporter exporter = new JRPrintServiceExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// The exporter keeps its report configuration and its exporter configuration apart, so
		// these two calls do not replace each other.
		exporter.setConfiguration(report);
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}
}
