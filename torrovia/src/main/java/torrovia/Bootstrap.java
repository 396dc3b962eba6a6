/*
 * Starts the desktop client: it reads torrovia.properties, can enforce a single running instance
 * through a loopback lock port, can start an embedded web server, and opens a loopback print port
 * served by a background thread. Once the print port and the server's init.jsp both answer, it
 * launches an external viewer program on the start page, blocks until that program ends, then
 * exits the JVM. Requests on the print port are HTTP GETs dispatched by path to the applet helpers
 * ma and sa, to serial-port scanning or to shell commands, each answered with a plain-text
 * <value>. Shared state includes str_props, serialFromUSB and elencoStrumenti.
 */
package torrovia;

import Acme.Serve.Main;

import centrosistemi.lang.CSString;
import centrosistemi.utility.CSUtility;

import torrovia.client.StarterApplet;
import torrovia.client.Utility;
import torrovia.client.UtilityUSB;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

public class Bootstrap {

    /**
     * Settings loaded from torrovia.properties by init(); the port, address and path fields below
     * are derived from it.
     */
    Properties props = new Properties();
    String tipoServer;
    String serverAddress;
    String torroviaPath;
    int serverPort;
    int printPort;
    /**
     * Loopback port used as a single-instance lock; 0, from a missing or empty property, skips the
     * check in the constructor.
     */
    int lockPort;
    /**
     * Loop flag for the request listener thread; cleared once the viewer program exits.
     */
    boolean isRunning;
    MainApplet ma = new MainApplet();
    StarterApplet sa = new StarterApplet();
    /**
     * Start page appended to serverAddress; becomes splash.jsp in Standalone mode and gains
     * ?cambia=y in service mode.
     */
    String pgIndex = "login.jsp";
    Splash splash;
    /**
     * Set by _changeType before the constructor runs; when true, init() skips the free-port search
     * and no embedded server is started.
     */
    static boolean serviceMd = false;
    /**
     * Maps an instrument id to the serial port name it was last found on, loaded from and stored
     * back to analyser.properties.
     */
    Properties str_props = new Properties();
    String os_name;
    Process process;
    /**
     * A default Timer starts its own non-daemon thread at construction; it runs the lite import
     * task.
     */
    Timer timer = new Timer();
    /**
     * Static so close() and every request thread share the one listening socket opened by
     * openSocket().
     */
    static ServerSocket serverSocket;

    public Bootstrap() {
        try {
            splash = new Splash("./splash.gif");

            os_name = (System.getProperty("os.name")).toLowerCase();
            init();

            if (lockPort != 0) {
                ServerSocket ss = null;
                try {
                    // Binding succeeds only if no other instance holds lockPort; a bind failure
                    // lands in the IOException branch below. The 1 ms accept timeout turns a
                    // successful bind into a SocketTimeoutException almost at once.
                    ss = new ServerSocket(lockPort, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                    ss.setSoTimeout(1);
                    ss.accept();
                } catch (SocketTimeoutException ste) {
                    // lock port acquired: keep it held by a background thread
                    if (ss != null) {
                        ss.close();
                    }
                    // The port is closed and bound again here so this daemon thread holds it,
                    // blocked in accept, for the life of the JVM.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                new ServerSocket(lockPort, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1})).accept();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Software already running!", "Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(-1);
                }
            }

            Thread th = new Thread() {
                public void run() {
                    try {
                        // Only Standalone mode outside service mode runs the embedded web server,
                        // on serverPort and bound to loopback; in Standalone the start page is
                        // splash.jsp either way.
                        if (tipoServer.equalsIgnoreCase("Standalone")) {
                            pgIndex = "splash.jsp";
                            if (!serviceMd) {
                                String params[] = {"-e", "99999",
                                    "-a", "./tjws/aliases.properties",
                                    "-p", serverPort + "",
                                    "-d", "./logs",
                                    "-nohup",
                                    "-l",
                                    "-b", "127.0.0.1",
                                    "-c", "cgi-bin",
                                    "-j", "gnu.jspengine.JspServlet",
                                    "-gnu.jspengine.JspServlet.scratchdir", "%deploydir%/~~~/_jsp",
                                    "-gnu.jspengine.JspServlet.classloadername", "%classloader%"
                                };

                                // Main.main keeps serving, which is why it runs on its own daemon
                                // thread.
                                Main.main(params);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            th.setDaemon(true);
            th.start();

            ma.init(new URL(serverAddress + "/lib/"));

            isRunning = true;
            Thread t = new Thread() {
                public void run() {

                    try {
                        // Binds printPort, or 11112, on loopback before the accept loop; each
                        // failing accept is printed and followed by a 30 second pause.
                        openSocket();
                        while (isRunning) {
                            try {
                                waitForRequest();
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    Thread.sleep(30000);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // close() exits the JVM, so leaving the loop ends the whole program.
                    close();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();

            if (serviceMd) {
                pgIndex += "?cambia=y";
            }

            // Registers the USB listener before the viewer opens, so a device attached while it
            // runs fills serialFromUSB.
            _waitForUSB();

            int exitStatus = 0;

            // Each probe polls every 3 seconds for up to 45 seconds; the socket probe checks that
            // this process's own listener is bound to printPort, the server probe that init.jsp
            // answers.
            if (_socketReady() && _serverReady()) {

                // Upload of lite archives starts only after the server is known to answer.
                _importFromLite();

                System.out.println("os_name->" + os_name);
                String command = "";
                // On macOS the viewer is run from under torroviaPath; elsewhere cmd's start /wait
                // keeps the child alive until the viewer closes, so waitFor below blocks for the
                // viewer's lifetime.
                if (os_name.indexOf("mac") != -1) {
                    command = (torroviaPath + "/Prism.app/Contents/MacOS/prism -name "
                            + "TorroVia" + " -uri " + serverAddress + "/" + pgIndex
                            + " -icon torrovia -status false -location false -sidebar false -navigation false -trayicon false");
                } else {
                    command = ("cmd /C start /wait prism/prism -name "
                            + "TorroVia" + " -uri " + serverAddress + "/" + pgIndex
                            + " -icon torrovia -status false -location false -sidebar false -navigation false -trayicon false");
                }
                System.out.println("command->" + command);
                process = Runtime.getRuntime().exec(command);

                process.waitFor();

                if (splash != null) {
                    splash.dispose();
                }

                isRunning = false;
            } else {
                JOptionPane.showMessageDialog(null, "Cannot open " + serverAddress + "!", "Error", JOptionPane.ERROR_MESSAGE);
                exitStatus = -1;
            }

            // Exiting here also stops the timer thread and the daemon listener, server and lock
            // threads; the status is -1 when the server never answered.
            System.exit(exitStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _importFromLite() {

        // Every 5 seconds, after a first delay of 10 seconds, uploads each .zip in
        // torroviaPath/lite through sa.inviaFile and deletes it only when the reply is ##OK in any
        // letter case; a failed upload leaves s empty, so the file stays and is retried on the
        // next run.
        TimerTask tt = new TimerTask() {
            public void run() {
                File f = new File(torroviaPath, "lite");
                // Creates the lite directory on the first run so listFiles has a directory to
                // list.
                if (!f.exists()) {
                    f.mkdirs();
                }
                File elenco[] = f.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".zip");
                    }
                });
                if (elenco != null && elenco.length > 0) {
                    for (int i = 0; i < elenco.length; i++) {
                        String s = "";
                        try {
                            s = sa.inviaFile(elenco[i]);
                        } catch (Exception ex) {
                        }
                        System.out.println("result->" + s + "<-");
                        if (s.equalsIgnoreCase("##OK")) {
                            elenco[i].delete();
                        }
                    }
                }
            }
        };

        timer.schedule(tt, 10000, 5000);
    }

    boolean _serverReady() {
        boolean ready = false;

        // allow 45 seconds for the server to start up
        long end = System.currentTimeMillis() + 45 * 1000;

        while (!ready && System.currentTimeMillis() < end) {
            HttpURLConnection connection = null;
            try {
                // The request also hands the server this client's torroviaPath and printPort, e.g.
                // init.jsp?torroviaPath=C%3A%2Ftorrovia&printPort=8081; URLEncoder.encode(String)
                // uses the platform default charset.
                URL url = new URL(serverAddress + "/" + "init.jsp" + "?torroviaPath=" + URLEncoder.encode(torroviaPath)
                        + "&printPort=" + printPort);
                connection = (HttpURLConnection) url.openConnection();
                InputStream is = connection.getInputStream();
                // Ready only when the first two bytes of the body match; any other body or a
                // connection error waits 3 seconds before the next attempt.
                if (is.read() == 111 && is.read() == 107) {//ok
                    ready = true;
                } else
                {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
            } finally {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ready;
    }

    boolean _socketReady() {
        boolean ready = false;

        // allow 45 seconds for the server to start up
        long end = System.currentTimeMillis() + 45 * 1000;

        while (!ready && System.currentTimeMillis() < end) {
            Socket s = null;
            try {
                // A successful connect is enough; the socket is closed again in finally.
                s = new Socket("127.0.0.1", printPort);
                ready = true;
            } catch (Exception e) {
                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
            } finally {
                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ready;
    }

    void init() throws Exception {
        // The file is read from the working directory; if it is missing, init throws and the
        // constructor only prints the exception.
        try (FileInputStream fis = new FileInputStream("torrovia.properties")) {
            props.load(fis);
        }
        tipoServer = CSString.trim(props.getProperty("server.tipo"));
        // Prefixing "0" makes an empty trimmed value parse as 0 and leaves a number unchanged,
        // e.g. "8081" becomes "08081", which parses as 8081.
        printPort = Integer.parseInt("0" + CSString.trim(props.getProperty("print.port")));
        serverPort = Integer.parseInt("0" + CSString.trim(props.getProperty("server.port")));
        serverAddress = CSString.trim(props.getProperty("server.address"));
        lockPort = Integer.parseInt("0" + CSString.trim(props.getProperty("lock.port")));
        torroviaPath = CSString.trim(props.getProperty("torrovia.path"));
        // Normalized to forward slashes with no trailing slash, e.g. C:\torrovia\ becomes
        // C:/torrovia, so later code can append "/db" directly.
        torroviaPath = torroviaPath.replace('\\', '/');
        if (torroviaPath.endsWith("/")) {
            torroviaPath = torroviaPath.substring(0, torroviaPath.length() - 1);
        }

        File f = new File(torroviaPath, "analyser.properties");
        // Created empty when missing so the load below cannot fail for lack of the file.
        if (!f.exists()) {
            f.createNewFile();
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            str_props.load(fis);
        }

        if (!serviceMd) {
            CheckFreePort cfp = new CheckFreePort();

            // In Standalone the server port is settled first and the print port search starts one
            // above it; otherwise only the print port is checked, since the server runs elsewhere.
            if (tipoServer.equalsIgnoreCase("Standalone")) {
                serverPort = cfp._checkFirstFreePort(serverPort);
                printPort = serverPort + 1;
                printPort = cfp._checkFirstFreePort(printPort);
            } else {
                printPort = cfp._checkFirstFreePort(printPort);
            }
        }

        try {
            // From here on standard output and error go to out.log and err.log in the working
            // directory, truncated at each start.
            System.setOut(new PrintStream(new FileOutputStream(new File("out.log"))));
            System.setErr(new PrintStream(new FileOutputStream(new File("err.log"))));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        serverAddress = serverAddress.replaceFirst("localhost", "127.0.0.1");
        serverAddress = serverAddress.replaceFirst("/$", "");
        if (serverAddress.indexOf("127.0.0.1") != -1) {
            if (serverAddress.endsWith("/")) {
                serverAddress = serverAddress.substring(0, serverAddress.length() - 1);
            }
            serverAddress += ":" + serverPort + "/torrovia";
        }
     }

    public static void main(String[] args) {
        // With arguments "tipo X", server.tipo is rewritten to X and service mode is set before
        // construction, so init() and the constructor see both; "tipo" with no second argument
        // throws.
        if (args.length > 0) {
            if (args[0].equals("tipo")) {
                _changeType(args[1]);
            }
        }

        new Bootstrap();
    }

    private static void _changeType(String type) {
        try {
            Properties props2 = new Properties();
            try (FileInputStream fis = new FileInputStream("torrovia.properties")) {
                props2.load(fis);
            }
            // store rewrites the whole file from props2, so every entry keeps its value but the
            // file's original comments and ordering are not kept.
            props2.setProperty("server.tipo", type);
            try (FileOutputStream fos = new FileOutputStream("torrovia.properties")) {
                props2.store(fos, "");
            }

            serviceMd = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies each .db file in torroviaPath/db to a sibling with .bck appended, e.g. data.db to
     * data.db.bck; a failed copy is printed and the rest continue. A missing directory makes
     * listFiles return null, and the resulting exception is only printed.
     */
    protected void _backup() {
        try {
            File dir = new File(torroviaPath + "/db");
            File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".db");
                }
            });
            if (files.length == 0)
            {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                try {
                    CSUtility.copy(files[i], new File(files[i].getParent(), files[i].getName() + ".bck"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void _restore() {
        try {
            File dir = new File(torroviaPath + "/db");
            File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".db.bck");
                }
            });
            if (files.length == 0)
            {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                try {
                    // Dropping the last 4 characters removes .bck, e.g. data.db.bck is copied back
                    // over data.db.
                    CSUtility.copy(files[i], new File(files[i].getParent(), files[i].getName().substring(0, files[i].getName().length() - 4)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void close() //ensures single-thread operation 
    {
        try {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // The exit sits in finally, so it runs even if closing throws and every call ends the
            // JVM.
            System.exit(0);
        }
    }

    /**
     * Returns 0 when bound, 1 when the port is taken and 2 on any other failure; both failure
     * cases leave serverSocket unchanged.
     */
    public int openSocket() throws IOException { //instance method 

        int port = printPort;
        // A print port of 0 falls back to 11112.
        if (port == 0) {
            port = 11112;
        }
        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            return 0;
        } //port already in use 
        catch (BindException ex) {
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 2;
    }

    /**
     * Instrument ids in search order, set by the last init request carrying ordine and read by
     * search requests on other threads.
     */
    String[] elencoStrumenti = null;

    public void waitForRequest() throws IOException { //instance method 

        // Blocks the listener thread until a client connects; each connection is then served on
        // its own thread so the loop can accept the next one.
        final Socket clientSocket = serverSocket.accept();


        new Thread() {
            public void run() {
                Writer out = null;
                BufferedReader in = null;
                String inputLine = "";
                try {
                    // ISO-8859-1 maps each byte to one char, so URL escapes reach URLDecoder
                    // unchanged.
                    out = new OutputStreamWriter(clientSocket.getOutputStream(), "ISO-8859-1");
                    in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1"));

                    String risposta = "";

                    // Reads lines until the blank line that ends the request headers, or EOF; only
                    // the request line starts with GET, so at most one branch runs per request.
                    while ((inputLine = in.readLine()) != null && inputLine.trim().length() > 0) {
                        if (inputLine.startsWith("GET /torrovia/print")) {

                            // Each replaceAll keeps only the parameter's value; if the parameter
                            // is absent the pattern fails and the whole line comes back. E.g.
                            // print?JSESSIONID=ab%2Fcd&anteprima=y HTTP/1.1 gives ab/cd and y,
                            // while a missing anteprima gives the full line, so preview is false.
                            String jSessionId = URLDecoder.decode(inputLine.replaceAll(".*\\?\\S*JSESSIONID=([^\\&\\s]+).*", "$1"), "UTF-8");
                            String stampa_pdf = (inputLine.replaceAll(".*\\?\\S*stampa_pdf=([^\\&\\s]+).*", "$1"));
                            String anteprima = (inputLine.replaceAll(".*\\?\\S*anteprima=([^\\&\\s]+).*", "$1"));

                            ma.print(jSessionId, stampa_pdf, anteprima.equals("y"));

                        } else if (inputLine.startsWith("GET /torrovia/init")) {
                            URL url;
                            URL urlServer = new URL(serverAddress);
                            try {
                                // These two patterns need the parameter right after the ?, unlike
                                // the \S* forms elsewhere; ordine's optional group yields an empty
                                // value for an ordine= with nothing after it.
                                String jSessionId = URLDecoder.decode(inputLine.replaceFirst(".*\\?JSESSIONID=([^\\&\\s]+).*", "$1"),"UTF-8");
                                String strumenti = (inputLine.replaceFirst(".*\\?strumenti=([^\\&\\s]+).*", "$1"));
                                String ordine = (inputLine.replaceAll(".*\\?\\S*ordine=([^\\&\\s]+)?.*", "$1"));
                                Hashtable params = new Hashtable();
                                params.put("JSESSIONID", jSessionId);
                                url = new URL(urlServer.getProtocol(), urlServer.getHost(), urlServer.getPort(), "/torrovia/lib/");
                                // baseURL points at /torrovia/lib/ on the configured server's host
                                // and port.
                                params.put("baseURL", new URL(url.getProtocol(), url.getHost(), url.getPort(), "/torrovia/lib/"));
                                if (ordine.length() > 0) {
                                    elencoStrumenti = ordine.split("\\|");
                                    System.out.println("ordine->" + ordine);
                                }
                                if (strumenti.length() > 0) {
                                    // Takes the whole query string between ? and the next white
                                    // space, e.g. a=1&b=2, and copies every pair except JSESSIONID
                                    // into params; the values stay URL-encoded.
                                    String parameters[] = inputLine.replaceFirst("(.*\\?)(\\S+)(\\s+.*)", "$2").split("\\&");
                                    for (int i = 0; i < parameters.length; i++) {
                                        String p[] = parameters[i].split("=", 2);
                                        if (!p[0].equals("JSESSIONID")) {
                                            params.put(p[0], p[1]);
                                        }
                                    }
                                }
                                sa.init(params);
                            } catch (Exception ex) {
                                throw ex;
                            }
                        } else if (inputLine.startsWith("GET /torrovia/getProgress")) {

                            risposta = "" + ma.getProgress();

                        } else if (inputLine.startsWith("GET /torrovia/search")) {
                            if (elencoStrumenti != null) {
                                for (int i = 0; i < elencoStrumenti.length; i++) {
                                    int id_strumento = Integer.parseInt(elencoStrumenti[i]);
                                    String porta = CSString.trim(str_props.getProperty(id_strumento + ""));
                                    risposta = searchAnalyser(id_strumento, porta);
                                    // For id 5, a miss on the remembered port is retried across
                                    // every serial port.
                                    if (id_strumento == 5 && risposta.length() == 0) {
                                        risposta = searchAnalyser(5, "");
                                    }
                                    if (risposta.length() > 0) {
                                        break;
                                    }
                                }
                                // When no listed instrument answers, a scan with id 0 over all
                                // ports is the last attempt.
                                if (risposta.length() == 0) {
                                    risposta = searchAnalyser(0, "");
                                }
                            } else {
                                risposta = searchAnalyser(0, "");
                            }
                            if (risposta.length() == 0) {
                                // Sentinel reply for the page when nothing was found.
                                risposta = "#NO_GLUCOMETER#";
                            }
                        } else if (inputLine.startsWith("GET /torrovia/getLastPort")) {

                            String id_strumento = (inputLine.replaceAll(".*\\?\\S*id_strumento=([^\\&\\s]+).*", "$1"));
                            risposta = CSString.trim(str_props.getProperty(id_strumento + ""));
                            if (risposta.length() == 0) {
                                // Sentinel reply when no port has been stored for the id.
                                risposta = "#NOPORT#";
                            }
                        } else if (inputLine.startsWith("GET /torrovia/runMethod")) {

                            String comando = (inputLine.replaceFirst(".*\\?\\S*comando=([^\\&\\s]+).*", "$1"));
                            String id_strumento = (inputLine.replaceAll(".*\\?\\S*id_strumento=([^\\&\\s]+).*", "$1"));
                            // porta and serial are null when the word appears nowhere in the line,
                            // and empty when given with no value.
                            String porta = inputLine.indexOf("porta") != -1 ? (inputLine.replaceAll(".*\\?\\S*porta=([^\\&\\s]+)?.*", "$1")) : null;
                            String serial = inputLine.indexOf("serial") != -1 ? (inputLine.replaceAll(".*\\?\\S*serial=([^\\&\\s]+)?.*", "$1")) : null;
                            System.out.println(System.currentTimeMillis() + " comando->" + comando + " id_str->" + id_strumento + " serial->" + serial + " porta->" + porta);
                            risposta = "" + sa.runMethod(id_strumento, comando, serial, porta);
                            // A finished read reports its port after the last underscore, e.g.
                            // FINISHED_COM3 stores COM3 for the id, so the next search tries that
                            // port first.
                            if (comando.equals("getReaded") && risposta.startsWith("FINISHED")) {
                                String portFound = risposta.substring(risposta.lastIndexOf("_") + 1);
                                str_props.put(id_strumento + "", portFound);
                                try (FileWriter fw = new FileWriter(new File(torroviaPath, "analyser.properties"))) {
                                    str_props.store(fw, "");
                                }
                            }

                        } else if (inputLine.startsWith("GET /torrovia/exec")) {

                            // URLDecoder.decode(String) uses the platform default charset.
                            String comando = URLDecoder.decode((inputLine.replaceFirst(".*\\?\\S*comando=([^\\&\\s]+).*", "$1")));
                            System.out.println("comando->" + comando);
                            // an argument list after start's empty title: comando's words, split on white space, each its own argument
                            ArrayList<String> command = new ArrayList<>(Arrays.asList("cmd", "/C", "start", ""));
                            // E.g. comando=notepad%20a.txt decodes to notepad a.txt and runs cmd
                            // /C start "" notepad a.txt.
                            command.addAll(Arrays.asList(comando.trim().split("\\s+")));
                            Runtime.getRuntime().exec(command.toArray(new String[0]));

                        } else if (inputLine.startsWith("GET /torrovia/closeSplash")) {
                            if (splash != null) {
                                splash.dispose();
                            }
                        } else if (inputLine.startsWith("GET /torrovia/getUSBSerial")) {

                            // Each serial is handed out once: the field goes back to EMPTY after
                            // reading, so later calls return EMPTY until another device is
                            // attached.
                            risposta = serialFromUSB;
                            serialFromUSB = "EMPTY";
                        }

                    }

                    // Every request gets 200 with its value, which stays empty for print, init,
                    // exec and closeSplash; an exception before this point skips the reply and the
                    // socket is just closed.
                    out.write("HTTP/1.1 200 OK\r\n"); //output status


                    out.write("Cache-Control: no-cache\r\n");
                    out.write("Content-Type: text/plain; charset=utf-8\r\n");
                    out.write("\r\n"); //output blank line 

                    out.write("<value>" + risposta + "</value>");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Throwable ex) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable ex) {
                    }
                    try {
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Scans serial ports for an instrument of the given id and returns serial|portName, e.g.
     * AB12|COM3, or "" when none answers. A non-empty porta restricts the scan to the port of that
     * name. On a hit the port is stored under the id and analyser.properties is rewritten.
     */
    public String searchAnalyser(int id_strumento, String porta) {
        Utility utility = new Utility();
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (porta != null && porta.length() > 0 && !porta.equals(id.getName())) {
                    continue;
                }
                // A port named by the caller gets a second try only when the first one threw;
                // without a named port, or after a clean miss, each port is tried once.
                for (int i = 0; i < 2; i++) {
                    boolean error = false;
                    try {
                        String serial = utility.searchGlucometer(id, id_strumento);
                        if (serial.length() > 0) {
                            str_props.put(id_strumento + "", id.getName());
                            try (FileWriter fw = new FileWriter(new File(torroviaPath, "analyser.properties"))) {
                                str_props.store(fw, "");
                            }
                            return serial + "|" + id.getName();
                        }
                    } //Porta gia in uso ....
                    catch (Exception ex) {
                        error = true;
                        System.out.println("Port " + id.getName() + " is in use!");
                    }
                    if (!error || porta == null || porta.length() == 0) {
                        break;
                    }
                }
            }
        }
        return "";
    }
    /**
     * Last serial read from the USB device, or EMPTY; written by the HID listener thread and read
     * by getUSBSerial requests.
     */
    String serialFromUSB = "EMPTY";
    private HidServices hidServices;

    /**
     * Registers a listener that, when a device with the matching vendor and product id attaches,
     * reads its serial through UtilityUSB.receiveFromSM and closes it; other attach events only
     * print.
     */
    private void _waitForUSB() {

        try {
            hidServices = HidManager.getHidServices();
            hidServices.addHidServicesListener(new HidServicesListener() {
                public void hidFailure(HidServicesEvent event) {
                    System.out.println("failure");
                }

                public void hidDeviceDetached(HidServicesEvent event) {
                    System.out.println("detached");
                }

                public void hidDeviceAttached(HidServicesEvent event) {
                    System.out.println("attached");
                    if (event.getHidDevice().getVendorId() == 0xefb && event.getHidDevice().getProductId() == 0x18) {
                        // The device is looked up again by id with no serial filter, so the first
                        // matching device is used.
                        HidDevice device = hidServices.getHidDevice(0xefb, 0x18, null);
                        if (device != null) {
                            serialFromUSB = UtilityUSB.receiveFromSM(device);
                            device.close();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps the full duration even if interrupted: each interrupt recomputes the time left from
     * the fixed end and sleeps again, and the interrupt flag is set once on return. E.g. 10 s
     * interrupted at 4 s sleeps about 6 s more.
     */
    public static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
        boolean interrupted = false;
        try {
            long remainingNanos = unit.toNanos(sleepFor);
            long end = System.nanoTime() + remainingNanos;
            while (true) {
                try {
                    // TimeUnit.sleep() treats negative timeouts just like zero.
                    TimeUnit.NANOSECONDS.sleep(remainingNanos);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                    remainingNanos = end - System.nanoTime();
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
