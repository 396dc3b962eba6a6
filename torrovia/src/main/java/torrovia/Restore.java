/*
 * Restores the H2 database under the install folder given as the first argument from a zip archive
 * chosen in a small Swing window. On the restore button the archive is unpacked into restore/db,
 * and the 'UTENTE' option in cs_option is compared between the live and the unpacked database. If
 * they match, the restored copy is brought forward by running the SQL and file-delete steps of the
 * update.xml resource for versions newer than its own. Only when its version then equals the
 * installed one is the live db folder backed up into a timestamped folder and replaced by the
 * restored .data.db files.
 */
package torrovia;

import centrosistemi.db.DBUtils;
import centrosistemi.lang.CSString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Restore extends JFrame {
	private JTextField textField;
	/**
	 * Always ends with "/" once the constructor has run, because openConnection and the other
	 * helpers build paths by plain string concatenation.
	 */
	String torroviaPath;
	/**
	 * Timestamp folder name set by _backup and read by _backupDb, so _backupDb must not run before
	 * _backup.
	 */
	String backupDir;

	/**
	 * Create the frame.
	 */
	public Restore(String torroviaPath) {
		setResizable(false);
		this.torroviaPath=torroviaPath;
		// Without the slash, openConnection("restore/") on "/opt/tv" would build
		// "/opt/tvrestore/db/torrovia" instead of "/opt/tv/restore/db/torrovia".
		if (!this.torroviaPath.endsWith("/"))this.torroviaPath+="/";
		// Null layout, so every component is placed only by its setBounds call.
		getContentPane().setLayout(null);
        try {
            // All later println and printStackTrace output goes to these two log files; if either
            // cannot be created, the exception skips the look-and-feel call as well, since both
            // share one try.
            System.setErr(new PrintStream(new File(new File(torroviaPath), "restore_err.log")));
            System.setOut(new PrintStream(new File(new File(torroviaPath), "restore_out.log")));
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
		// Must run before any label is built: until a bundle is loaded, getLocalString returns ""
		// for every key.
		loadBundle("StringBundle", _getLocale());


		JLabel lblNewLabel = new JLabel(getLocalString("tool.file"));
		lblNewLabel.setBounds(12, 12, 70, 25);
		getContentPane().add(lblNewLabel);
		
		textField = new JTextField();
		textField.setBounds(100, 12, 310, 25);
		getContentPane().add(textField);
		
		JButton btnOk = new JButton(getLocalString("tool.restore"));
		btnOk.setBounds(217, 46, 117, 25);
		getContentPane().add(btnOk);
		btnOk.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				_conferma();			
			}
		});
		
		JButton btnBrowse = new JButton("...");
		btnBrowse.setBounds(423, 12, 72, 25);
		getContentPane().add(btnBrowse);
		btnBrowse.addActionListener(new ActionListener() {
			

			public void actionPerformed(ActionEvent e) {
				scegli();
			}
		});
		
	    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(getLocalString("tool.restore"));
		setAlwaysOnTop(true); 
		setSize(516, 113);
		setVisible(true);
		// Closing the window writes the finish marker and ends the JVM, so the dispose-on-close
		// setting never leaves the process running.
		addWindowListener(new WindowAdapter() {
		      public void windowClosing(WindowEvent e) {
		    	  writeFinishFile();
			      System.exit(0);
		      }
		    });
		
	}
	/**
	 * Runs on the event thread; nothing is compared or replaced unless _estrai unpacked the chosen
	 * archive completely.
	 */
	private void _conferma() {
		if (_estrai()) {
		 try {

	
			// An empty prefix opens the live database at <path>db/torrovia; "restore/" opens the
			// unpacked copy.
			Connection conn_db=openConnection("");
			String version_installed=CSString.trim(DBUtils.getSingleValue(conn_db,"select opt_value from cs_option where opt_name='version'",1));
			String tp_torrovia=CSString.trim(DBUtils.getSingleValue(conn_db,"select opt_value from cs_option where opt_name='UTENTE'",1));
			closeConnection(conn_db);
			Connection conn_restore =openConnection("restore/");
			String version_restore=CSString.trim(DBUtils.getSingleValue(conn_restore,"select opt_value from cs_option where opt_name='version'",1));
			String tp_torrovia_restore=CSString.trim(DBUtils.getSingleValue(conn_restore,"select opt_value from cs_option where opt_name='UTENTE'",1));
			closeConnection(conn_restore);
			// A different 'UTENTE' value stops here with an error message, and the live database
			// is left untouched.
			if (!tp_torrovia.equals(tp_torrovia_restore)) {
		        JOptionPane.showMessageDialog(this,getLocalString("tool.dbIncompatible"),"TorroVia Client",JOptionPane.ERROR_MESSAGE);
		         }
				else {
					  conn_restore =openConnection("restore/");
					   InputStream is=getClass().getResourceAsStream("/update.xml");
		              // _scrollXml closes conn_restore in its finally block, which is why the next
		              // line opens a fresh connection to read the upgraded version.
		              _scrollXml(conn_restore,is,version_restore);
		              conn_restore =openConnection("restore/");
			          version_restore=CSString.trim(DBUtils.getSingleValue(conn_restore,"select opt_value from cs_option where opt_name='version'",1));

					  closeConnection(conn_restore);
					  // Exact string equality: the restore goes ahead only if applying the update
					  // steps raised the restored copy to exactly the installed version.
					  if (version_installed.equals(version_restore)) {
							// The backup has to come first, because _restore deletes the live db
							// folder before copying the restored files in.
							_backup();
							_restore();
					        JOptionPane.showMessageDialog(this,getLocalString("tool.restoreComplete"),"TorroVia Client",JOptionPane.INFORMATION_MESSAGE);
					        
					         }
						else {
					        JOptionPane.showMessageDialog(this,getLocalString("tool.dbIncompatible"),"TorroVia Client",JOptionPane.ERROR_MESSAGE);
					         }
					}
			// Reached after either message; if any step above throws, the catch block skips both
			// the marker and the exit and the window stays open.
			writeFinishFile();
			System.out.println("finito di scrivere il file");
			System.exit(0);
			System.out.println("uscito?");
		
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.println("uscito2?");
	}
		

	}

	/**
	 * Overwrites torrovia.restore.ok in the install folder with "Finished"; a failure is only
	 * printed to the redirected error log.
	 */
	void writeFinishFile() {
		try {
		 File f_version=new File(torroviaPath,"torrovia.restore.ok");
		 System.out.println("scrivo il file->"+f_version.getAbsolutePath());
		 BufferedWriter bw=new BufferedWriter(new FileWriter(f_version,false));
		 System.out.println("scrivo il file->2");
		 bw.write("Finished");
		 System.out.println("scrivo il file->3");
		 bw.flush();
		 System.out.println("scrivo il file->4");
		 bw.close();
		 System.out.println("scrivo il file->5");
		
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The db argument is a subfolder prefix ending in "/" or empty, giving e.g.
	 * "<path>restore/db/torrovia".
	 */
	Connection openConnection(String db) throws Exception {
			// H2 user "sa" with an empty password; LOCK_MODE=0 is passed through in the URL for
			// both the live and the restore database.
			Class.forName("org.h2.Driver");
			System.out.println(torroviaPath + db+"db/" + "torrovia;LOCK_MODE=0");
	        return DriverManager.getConnection("jdbc:h2:" + torroviaPath + db+"db/" + "torrovia;LOCK_MODE=0", "sa", "");		
	}
		
	/**
	 * Runs the update.xml steps against the restored copy, using a parser set up without
	 * validation or namespaces.
	 */
	private void _scrollXml(Connection conn_restore,InputStream f_xml,String version) throws Throwable{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(false);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(new InputSource(f_xml));

        // Each <update> is applied only if its version attribute sorts after the given version by
        // plain String.compareTo; for instance, with version "2.1", an update tagged "2.2" runs
        // and one tagged "2.1" does not.
        NodeList updates = doc.getElementsByTagName("update");
		try {
			for (int k = 0; k < updates.getLength(); k++) {

		        Node updateTag = updates.item(k);

		        String updateVersion = updateTag.getAttributes().getNamedItem("version").getNodeValue();
		        if (updateVersion.compareTo(version)>0){
		        	System.out.println("version->"+updateVersion );
		            NodeList commands = ((Element)updateTag).getElementsByTagName("commands");
		            for (int j = 0; j < commands.getLength(); j++) {
				        
				        Node listaComandi=commands.item(j);
				        String type=listaComandi.getAttributes().getNamedItem("type").getNodeValue();
				        // SQL steps run the text of each command's first <execute> child on the
				        // restore connection without committing; FILES steps delete paths, and any
				        // other type is ignored.
				        if (type.equals("SQL")) {
				        	NodeList comandiSql=((Element)listaComandi).getElementsByTagName("command");
				            for (int i = 0; i < comandiSql.getLength(); i++) {
				                Node comando=comandiSql.item(i);
				                NodeList execute=((Element)comando).getElementsByTagName("execute");
				                String exCommand=((execute.item(0))).getFirstChild().getNodeValue();
				                System.out.println("execute->" + exCommand);
				                _execute(conn_restore, exCommand,false);				                
				             }

				        }
				        else if (type.equals("FILES")) {
				        	NodeList comandiFiles=((Element)listaComandi).getElementsByTagName("delete");
				            for (int i = 0; i < comandiFiles.getLength(); i++) {
				                Node comando=comandiFiles.item(i);
		                        String delete=(comando).getFirstChild().getNodeValue();
		                        // "{torroviaPath}/x.jar" with install path "/opt/tv/" becomes
		                        // "/opt/tv//x.jar" and then "/opt/tv/x.jar" after the "//"
		                        // collapse.
		                        if (delete.indexOf("{torroviaPath}")!=-1)delete=delete.replace("{torroviaPath}", torroviaPath).replace("//", "/");
		                        File f=new File(delete);
		                        if (f.exists())f.delete();				                
				             }
				        	
				        }
		            }
		        }
	        
		        
			}
			// A single commit covers the SQL of every applied update; the finally block closes the
			// connection even when parsing or a statement fails.
			conn_restore.commit();
		} finally {
			closeConnection(conn_restore);
		}
	}
	/**
	 * With autoCommit false, as in every call here, the statement's work waits for the caller's
	 * commit; the statement is closed even when execute throws.
	 */
	private void _execute(Connection con, String stmt,boolean autoCommit) throws Throwable {
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute(stmt);
			if (autoCommit) con.commit();
		} finally {
			if (st != null)
				st.close();
		}
	}
    /**
     * Accepts null and swallows any error from close.
     */
    public static void closeConnection(Connection con) {

		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties and removes the live db folder, recreates it, and copies in only the files whose
	 * names end in ".data.db", ignoring case. A failed copy throws IOException, and files copied
	 * before it stay in place.
	 */
	private void _restore() throws IOException {
		File dir=new File(torroviaPath,"restore/db");
	    File destDir=new File(torroviaPath,"db");
	    deleteDirectory(destDir,null);
	    if (!destDir.exists())destDir.mkdirs();
        
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.toLowerCase().endsWith(".data.db");
            }
          });
        for (int i=0;i<files.length;i++) {            	
    	    if (!copy(files[i],new File(destDir,files[i].getName()))) throw new IOException("Cannot copy "+files[i]);
        }
	}

	private void _backup() throws IOException {
	    // Folder name pattern is day-month-year then hour.minute, so two backups started within
	    // the same minute share a folder and overwrite each other's files.
	    backupDir=new SimpleDateFormat("dd-MM-yyyy HH.mm").format(new Date());
		File f_bck=new File(new File(torroviaPath,"backup"),backupDir);
		// mkdir creates only the last level; if backup itself is missing this does nothing, and
		// the mkdirs in _backupDb creates the whole path.
		if (!f_bck.exists())f_bck.mkdir();
		_backupDb();
	}

	/**
	 * Copies the live .data.db files into backup/<backupDir>/db with the same filter and failure
	 * rule as _restore.
	 */
	private void _backupDb() throws IOException {
	    File dir=new File(torroviaPath,"db");
	    File destDir=new File(torroviaPath,"backup/"+backupDir+"/db");
	    if (!destDir.exists())destDir.mkdirs();
        
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.toLowerCase().endsWith(".data.db");
            }
          });
        for (int i=0;i<files.length;i++) {            	
    	    if (!copy(files[i],new File(destDir,files[i].getName()))) throw new IOException("Cannot copy "+files[i]);
        }
		
	}

	/**
	 * Returns true only if the path in the text field exists and every zip entry was written
	 * without an exception; otherwise the error is printed and false is returned.
	 */
	private boolean _estrai() {
		boolean ret=false;			
	    File f = new File(textField.getText());
        if (f.exists()) {
        	ZipFile zipFile=null;
	    	try {
	    		
			    File f_restore=new File(torroviaPath,"restore");
			    // The restore folder is cleared first so files from an earlier run cannot mix with
			    // this archive; the extra delete below only logs its result.
			    deleteDirectory(f_restore,null);
			    System.out.println("cancello->"+f_restore.delete());
			    f_restore.mkdirs();
				zipFile = new ZipFile(f);
				Enumeration<?> files = zipFile.entries();
				InputStream eis = null;
				FileOutputStream fos = null;
	            while (files.hasMoreElements()) {
	            	try {
	            	   ZipEntry entry = (ZipEntry) files.nextElement();
	                   eis = zipFile.getInputStream(entry);
	                   byte[] buffer = new byte[1024];
	                   int bytesRead = 0;
	                   File f_restoreDb = new File(f_restore,"db");
	                   f = new File(f_restoreDb,entry.getName());
	                   // An entry such as "../../x" resolves outside restore/db and aborts the
	                   // whole extraction through the outer catch, so ret stays false.
	                   if (!_isInside(f_restoreDb, f)) {
	                       throw new IOException("Invalid zip entry: "+entry.getName());
	                   }
	                   // Assicuriamoci che il file esista
	                   if (entry.isDirectory()) {
	                       f.mkdirs();
	                       continue;
	                   } else {
	                       // Parent folders are created for nested entries even when the zip has
	                       // no directory entry for them.
	                       f.getParentFile().mkdirs();
	                       f.createNewFile();
	                   }
	                   fos = new FileOutputStream(f);
	                   while ((bytesRead = eis.read(buffer)) != -1) {
	                       fos.write(buffer, 0, bytesRead);
	                   }	                   
	            	}
	           		finally {
	            		if (fos != null) {
	            			try {
	            			 	fos.close();
	            			}
	            			catch (IOException e) {
	            				
	            			}
	            		}
	            	   
	            	}
	               }
	            ret=true;
	    	}
	    	catch (Exception ex) {
		    	ex.printStackTrace();
		    	
		    }
	    	finally {
	    		try {
	    			if (zipFile!=null)zipFile.close();
	    			
	    		}
				catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
	    		
	    		
	    	}
		}
        return ret;
	}

	/**
	 * Canonical paths resolve ".." and links. The separator suffix keeps a sibling such as
	 * "/p/restore/db2" from passing for base "/p/restore/db".
	 */
	private static boolean _isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}


	/**
	 * The chooser opens in the install folder and offers only directories and .zip files; choosing
	 * a file only fills the text field, and nothing starts until the restore button is pressed.
	 */
	public void scegli() {
		
	    JFileChooser fc = new JFileChooser(new File(torroviaPath));

	    fc.setAcceptAllFileFilterUsed(false);
	    fc.addChoosableFileFilter(new FileFilter(){
	            public String getDescription(){    return null;}
	            public boolean accept(File f){
	                return    f.isDirectory() || 
	                    f.getName().toLowerCase().endsWith(".zip");
	            }
	        });    
	    int returnVal = fc.showOpenDialog(this); 

		if (fc.getSelectedFile()!=null)textField.setText(fc.getSelectedFile().getAbsolutePath());
        System.out.println("returnVal->"+returnVal+" fc.getSelectedFile()->"+fc.getSelectedFile());  
	}
	public static void main(String[] args) {
  
			// The install folder argument is required; without it this line throws
			// ArrayIndexOutOfBoundsException before any window appears.
			String torroviaPath=args[0];
			new Restore(torroviaPath);
		
	}


	public void loadBundle(String bundleName, String localeName) {
	    // For example, "StringBundle" with locale "en" reads
	    // /torrovia/i18n/StringBundle_en.properties from the classpath; if it is absent,
	    // localStrings stays unchanged.
	    String path = bundleName + "_" + localeName + ".properties";
	    try {

	      InputStream is = getClass().getResourceAsStream("/torrovia/i18n/"+path);
	      if (is != null) localStrings = new PropertyResourceBundle(is);

	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  }
	/**
	 * Reports any failure, including an unopenable source or destination, as false instead of
	 * throwing; an existing destination is overwritten.
	 */
	public static boolean copy(File source, File destination) {
	    try {
	      InputStream f_input = new FileInputStream(source);
	      
	      OutputStream f_output = new FileOutputStream(destination);
	      
	      return copy(f_input, f_output);
	    }
	    catch (Exception e) {
	    	
	    }
	    return false;
	
	}

	/**
	 * Returns true only after the whole input has been copied. Both streams are closed on success
	 * and on failure, close errors are only printed, and a copy failure is rethrown after closing.
	 */
	public static boolean copy(InputStream f_input, OutputStream f_output)
	  throws Exception {

	  boolean result = false;
	  try {
	    byte[] buf = new byte[1024];
	    int len;
	    while ( (len = f_input.read(buf)) > 0) {
	      f_output.write(buf, 0, len);
	    }
	  }
	  catch (Throwable e) {
	    try {
	      f_input.close();
	    }
	    catch (Exception e1) {
	      e1.printStackTrace();
	    }

	    try {
	      f_output.close();
	    }
	    catch (Exception e1) {
	      e1.printStackTrace();
	    }
	    throw e;
	  }
	  try {
	    result = true;
	    f_input.close();
	  }
	  catch (Exception e) {
	    e.printStackTrace();
	  }

	  try {
	    f_output.close();
	  }
	  catch (Exception e) {
	    e.printStackTrace();
	  }
	  return result;
	}
	/**
	 * Static, so one bundle loaded by loadBundle is shared by every caller of getLocalString.
	 */
	private static PropertyResourceBundle localStrings;
	/**
	 * Returns "" when no bundle is loaded, "???" for a key the bundle lacks, and otherwise the
	 * trimmed value.
	 */
	public static String getLocalString(String id) {
	    try {
	      return localStrings == null ? "" : localStrings.getString(id).trim();
	    }
	    catch (MissingResourceException ex) {
	      return "???";
	    }

	  }
	/**
	 * Takes the first line of <path>locale, trimmed, and defaults to "en". An empty file makes
	 * readLine return null; the resulting exception is caught and "en" is kept.
	 */
	private String _getLocale() {
		String f_locale="en";
		File f=new File(torroviaPath,"locale");
		if (f.exists()) {
			try (BufferedReader br=new BufferedReader(new FileReader(f))) {
			f_locale=br.readLine().trim();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return f_locale;
		
	}

    /**
     * Deletes recursively, skipping any entry whose path ends with an excluded suffix. A skipped
     * entry leaves its folder non-empty, so the final delete fails and false is returned; a
     * missing path also gives false.
     */
    public static boolean deleteDirectory(File path,String[] excluded) {
		File[] files=null;
        if(path.exists()) {
           files = path.listFiles();
           for(int i=0; i<files.length; i++) {
               if (excluded==null || !_match(files[i],excluded)) {
	              if(files[i].isDirectory()) {
	                  deleteDirectory(files[i],excluded);
	              }
	              else {
		              System.out.println("cancello file "+files[i]+"->"+files[i].delete());             	  
	              }
               }
           }
       }
       return (path.delete());
    }

	/**
	 * Suffix match on the absolute path, ignoring case; for instance, exclusion "db" also matches
	 * a file named "mydb".
	 */
	private static boolean _match(File f, String[] excludedFile) {
		for (int i=0;i<excludedFile.length;i++) {
			if (f.getAbsolutePath().toLowerCase().endsWith(excludedFile[i].toLowerCase())) return true;
		}
		return false;
	}
}
