package torrovia;

import centrosistemi.db.DBUtils;
import centrosistemi.lang.CSString;
import centrosistemi.utility.CSUtility;

import torrovia.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class Update {
	public static Connection con;
	public static String oldVersion;
	public static TreeSet listSqlFiles;
	public static Splash splash;
	public static Properties props;
	public static String installedType;
	public static String torrovia_path;
    /**
     * Exit codes: 0 when no script is pending, 1 after all scripts ran, -1 on any exception, and
     * -2 in patch mode with more than one pending script.
     */
    public static void checkUpdate(String[] args) {
    	boolean patching=false;
    	String path=args[0];
        if (args.length>1 && args[1].equalsIgnoreCase("patch"))patching=true;
        
        // Backslashes become "/" and one trailing "/" is dropped, so "C:\tv\" becomes "C:/tv"
        // before "/splash.gif" and "/torrovia.properties" are appended.
        path=path.replace('\\', '/');
        if (path.endsWith("/"))path=path.substring(0, path.length()-1);
    	splash=new Splash(path+"/splash.gif");
        
        boolean error=false;
        
        try {
        	
        	props = new Properties();
        	try (FileInputStream fis = new FileInputStream(path+"/torrovia.properties")) {
        		props.load(fis);
        	}
        	installedType=CSString.trim(props.getProperty("server.tipo"));

        	torrovia_path=CSString.trim(props.getProperty("torrovia.path"));
        	torrovia_path=torrovia_path.replace('\\', '/');
            if (torrovia_path.endsWith("/"))torrovia_path=torrovia_path.substring(0, torrovia_path.length()-1);
            // An empty torrovia.path falls back to the default install folder.
            if (torrovia_path.length()==0)torrovia_path="c:/torrovia";

        	System.out.println("Checking Version Installed");

        	openConnection("");
            oldVersion=CSString.trim(DBUtils.getSingleValue(con,"select opt_value from cs_option where opt_name='version'",1));
            // Dots become underscores so that a stored "1.02.00" compares against script names
            // such as "1_02_00.sql".
            oldVersion=oldVersion.replace('.', '_');
        	closeConnection();

        	System.out.println("Reading SQL Files");
            getSqlFile();
            // Patch mode stops before copying anything if more than one script is pending.
            if (patching && listSqlFiles.size()>1)System.exit(-2);
            
            if (listSqlFiles.size()>0) {
            	System.out.println("Copying Database");
	        	copyDB();
	        	System.out.println("Execute SQL Commands");
	        	openConnection("/update");
	        	update();

            }
            else System.exit(0);
        }
        catch (Exception e) {
        	e.printStackTrace();
        	error=true;
        }
        finally {
        	closeConnection();
        }
        if (error)System.exit(-1);
        else System.exit(1);
    	
    }
    
    /**
     * The TreeSet orders scripts by lowercase name, so they run in lexical order, and two names
     * that differ only in case count as one. With oldVersion "1_01_00", "1_02_00.sql" is kept and
     * "1_01_00.sql" is dropped. A missing update folder leaves the set empty, which ends the run
     * with exit code 0.
     */
    public static void getSqlFile() throws Exception {
        listSqlFiles=new TreeSet(new Comparator() {
        	public int compare(Object o1,Object o2) {
        		return ((File)o1).getName().toLowerCase().compareTo(((File)o2).getName().toLowerCase());
        	}
        });

        File dir=new File(torrovia_path+"/update");
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.toLowerCase().endsWith(".sql");
            }
          });
        if (files==null)return;
        for (int i=0;i<files.length;i++) {                  
            if (files[i].getName().toLowerCase().endsWith(".sql") && 
                files[i].getName().toLowerCase().compareTo(oldVersion+".sql")>0)  {
                    listSqlFiles.add(files[i]);
                }
            
        }
        
    }
    /**
     * Only the .data.db files are copied; mkdir creates just the last folder level, which suffices
     * because update already holds the pending scripts.
     */
    public static void copyDB() throws Exception {
    	File destDir=new File(torrovia_path+"/update/db");
    	if (!destDir.exists())destDir.mkdir();
        File dir=new File(torrovia_path+"/db");
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.toLowerCase().endsWith(".data.db");
            }
          });
        for (int i=0;i<files.length;i++) {            	
    	    CSUtility.copy(files[i],new File(destDir,files[i].getName()));
        }
    
    }
        
    
    /**
     * Each script is committed on its own inside executeSqlCommands, so a failing script leaves
     * the earlier ones applied on the copy.
     */
    public static void update() throws Exception {
    	Iterator it=listSqlFiles.iterator();
    	while (it.hasNext()){
    		File f=(File)it.next();
    		// The compaction pass runs on the copy before the 1_02_00 script itself.
    		if (f.getName().toLowerCase().endsWith("1_02_00.sql")) {
    			_compattaDb();
    		}
            try (FileInputStream is = new FileInputStream(f)) {
                executeSqlCommands(is);
            }
    	}
    }
    /**
     * Calls Utility.compattaPaziente for every id_paziente in t_paziente; any exception ends the
     * pass silently and the update carries on.
     */
    private static void _compattaDb() {
    	ResultSet rs=null;
    	Statement st=null;
    	try {
    	  st=con.createStatement();
    	  rs=st.executeQuery("select * from t_paziente");
    	  while (rs.next()) {
    		  Utility.compattaPaziente(con, rs.getInt("id_paziente"));    		  
    	  }
    	}
    	catch (Exception ex) {
    		return;
    	}
    	finally {
    		CSUtility.close(rs, st);
    	}
	}


	/**
	 * Removes the whole update folder, including the copied database and the scripts.
	 */
	public static void cancelUpdate() {

    	try {
    		File f=new File(torrovia_path+"/update");
    	   	deleteDirectory(f);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

    
    public static boolean deleteDirectory(File path) {
       if(path.exists()) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
              if(files[i].isDirectory()) {
                  deleteDirectory(files[i]);
              }
              else {
                  files[i].delete();
             }
          }
      }
      return( path.delete() );
    }
    
    /**
     * Reads the script one byte at a time, each byte taken as a char. A single quote toggles the
     * in-literal state; outside literals, line breaks and tabs become spaces and ';' ends a
     * statement. Statements containing "commit" anywhere, ignoring case, are skipped, and one
     * commit closes the script. For instance, "insert into t values('a;b');\ncommit;" executes
     * "insert into t values('a;b')" and skips " commit". Trailing text without ';' still runs if
     * it is not blank.
     */
    static void executeSqlCommands(FileInputStream is) throws Exception {

        boolean isSeparator=true;
        String command="";
        int i;
        while ((i=is.read())!=-1) {
            char c=(char)i;
            if (c=='\'')isSeparator=!isSeparator;
            if (isSeparator && (c=='\n' || c=='\r' || c=='\t'))c=' ';
            if (c==';' && isSeparator) {
                if (command.toLowerCase().indexOf("commit")==-1)DBUtils.execute(con, command,false);
                command="";
                continue;
            }
            command+=c;
        }
        if (CSString.trim(command).length()>0 && command.toLowerCase().indexOf("commit")==-1)
        	DBUtils.execute(con, command,false);
        con.commit();

    }
    
    /**
     * Replaces the static con: "" opens <path>/db/torrovia, and "/update" opens
     * <path>/update/db/torrovia.
     */
    public static void openConnection(String db) throws Exception {
		Class.forName("org.h2.Driver");
        con = DriverManager.getConnection("jdbc:h2:" + torrovia_path + db+"/db/" + "torrovia;LOCK_MODE=0", "sa", "");
	}

	/**
	 * Accepts a null con and swallows any error from close.
	 */
	public static void closeConnection() {

		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
		}
	}

	public static void main(String[] args) {
		
		checkUpdate(args);
		
	}

}
