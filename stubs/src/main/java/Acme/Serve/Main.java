/*
 * Starts the JDK HTTP server on the -p/-b address and sends every path under /torrovia/ to handle.
 * handle reads the whole request body, takes the session from the JSESSIONID cookie (empty when
 * there is none) and answers by page: Java-serialized objects for the lib/ pages, 404 for unknown
 * pages and 500 when any step throws. The received map links the pages: risposte.jsp adds to it,
 * serverPrint.jsp builds its report from it, and the report design is compiled once, on first use.
 */
package Acme.Serve;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Stand-in for the TJWS web server launcher and for the TorroVia server web application it serves
 * (neither is here). It serves, on the JDK's HTTP server, the pages the client talks to: init.jsp,
 * login.jsp and splash.jsp, and under lib/ risposte.jsp (keeps the readings of each JSESSIONID),
 * invioFile.jsp (stores the lite uploads in ./uploads) and serverPrint.jsp (one report listing the
 * session's readings; nothing to print for a session that sent none).
 */
public class Main
{
	/** The payloads {id_strumento, Date, Fcr} that risposte.jsp received, by JSESSIONID. */
	public static final Map<String, List<Object[]>> received = Collections.synchronizedMap(new HashMap<String, List<Object[]>>());

	public static HttpServer server;

	/** Reads -p port and -b bind address; the other arguments of TJWS are ignored. */
	public static void main(String[] args) throws IOException
	{
		int port = 8080;
		String bind = "127.0.0.1";
		for (int i = 0; i + 1 < args.length; i++)
		{
			if (args[i].equals("-p")) port = Integer.parseInt(args[i + 1]);
			if (args[i].equals("-b")) bind = args[i + 1];
		}
		server = HttpServer.create(new InetSocketAddress(bind, port), 0);
		server.createContext("/torrovia/", Main::handle);
		server.start();
		System.out.println("server stand-in on " + bind + ":" + port);
	}

	static void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String page = ex.getRequestURI().getPath().substring("/torrovia/".length());
			String session = session(ex);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (page.equals("init.jsp"))
				answer(ex, "text/plain", "ok".getBytes());
			else if (page.equals("login.jsp") || page.equals("splash.jsp"))
				answer(ex, "text/html", ("<html><body><h1>TorroVia</h1><p>" + page + "</p></body></html>").getBytes());
			else if (page.equals("lib/risposte.jsp"))
			{
				Object[] payload = (Object[]) new ObjectInputStream(new java.io.ByteArrayInputStream(body)).readObject();
				received.computeIfAbsent(session, k -> new ArrayList<Object[]>()).add(payload);
				for (String line : lines(payload))
					System.out.println("reading " + line);
				answer(ex, "application/octet-stream", serialize("##OK"));
			}
			else if (page.equals("lib/invioFile.jsp"))
			{
				String name = new File(param(ex, "name")).getName();
				File dir = new File("uploads");
				dir.mkdirs();
				Files.copy(new java.io.ByteArrayInputStream(body), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				answer(ex, "application/octet-stream", serialize("##OK"));
			}
			else if (page.equals("lib/serverPrint.jsp"))
			{
				LinkedList<Object> queue = new LinkedList<Object>();
				// The print job is created by reflection, so torrovia.PrintJob must be on the
				// classpath with this constructor; a session that sent no readings gets an empty
				// queue.
				if (received.containsKey(session))
					queue.add(Class.forName("torrovia.PrintJob")
						.getConstructor(String.class, String.class, boolean.class, JasperPrint.class, int.class)
						.newInstance("readings", "Readings", false, report(session), 1));
				answer(ex, "application/octet-stream", serialize(queue));
			}
			else
			{
				ex.sendResponseHeaders(404, -1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		finally
		{
			ex.close();
		}
	}

	/** One line per reading of a payload: instrument, meter serial, date, value, unit. */
	static List<String> lines(Object[] payload) throws Exception
	{
		List<String> rv = new ArrayList<String>();
		Object fcr = payload[2];
		List<?> esami = (List<?>) field(fcr, "vEsami");
		if (esami == null) return rv;
		for (Object e : esami)
		{
			Date date = (Date) field(e, "dt_esame");
			rv.add(payload[0] + " " + field(fcr, "serial") + " " + (date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date))
					+ " " + field(e, "risultato") + " " + field(e, "um"));
		}
		return rv;
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getField(name);
		return f.get(o);
	}

	static JasperReport report;

	/** A report that lists the session's readings, one line each. */
	static synchronized JasperPrint report(String session) throws Exception
	{
		if (report == null)
		{
			JasperDesign design = new JasperDesign();
			design.setName("readings");
			design.setPageWidth(595);
			design.setPageHeight(842);
			design.setColumnWidth(515);
			design.setLeftMargin(40);
			design.setRightMargin(40);
			design.setTopMargin(40);
			design.setBottomMargin(40);
			JRDesignField field = new JRDesignField();
			field.setName("line");
			field.setValueClass(String.class);
			design.addField(field);
			JRDesignTextField text = new JRDesignTextField();
			text.setWidth(515);
			text.setHeight(20);
			text.setExpression(new JRDesignExpression("$F{line}"));
			JRDesignBand band = new JRDesignBand();
			band.setHeight(20);
			band.addElement(text);
			((JRDesignSection) design.getDetailSection()).addBand(band);
			report = JasperCompileManager.compileReport(design);
		}
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		for (Object[] payload : received.get(session))
			for (String line : lines(payload))
				rows.add(Collections.singletonMap("line", line));
		return JasperFillManager.fillReport(report, new HashMap<String, Object>(), new JRMapCollectionDataSource(rows));
	}

	static String session(HttpExchange ex)
	{
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("JSESSIONID=([^;\\s]*)").matcher(cookie == null ? "" : cookie);
		return m.find() ? m.group(1) : "";
	}

	static String param(HttpExchange ex, String name) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
		return m.find() ? java.net.URLDecoder.decode(m.group(1), "UTF-8") : "";
	}

	static byte[] serialize(Serializable o) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.close();
		return bos.toByteArray();
	}

	static void answer(HttpExchange ex, String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
	}
}
