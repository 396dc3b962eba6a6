/*
 * Tests the maintenance programs end to end. Each one runs in a child JVM whose working folder is
 * a fresh install folder, and the test then checks its output, its exit code and the files and H2
 * database it leaves. Helpers build that folder: settings, a database with a marker row and two
 * duplicate readings, scripts under update, and zipped backups. Restore runs under UserDriver,
 * which prints each dialog's text as "message:" lines for the assertions.
 */
package torrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import centrosistemi.db.DBUtils;

/** CheckFreePort, Update and Restore, each run as a program in its own JVM. */
public class ToolsTest
{
	/**
	 * Gives every test its own folders, removed afterwards, so installs and backups never mix
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Merged output of the last program run, set by run and read by the assertions that follow it.
	 */
	String output;

	/** Starts a program in its own JVM in the folder, classpath first. */
	static Process start(File dir, String classpath, String mainClass, String... args) throws Exception
	{
		// Four fixed slots (java, -cp, the classpath and the main class), followed by the program
		// arguments.
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		// The extra classpath is joined with no separator, so a caller that passes one ends it
		// with File.pathSeparator; an empty string leaves the test classpath as it is.
		command[2] = classpath + System.getProperty("java.class.path");
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		// The working folder is the install folder, so relative paths resolve there; error output
		// is merged so that one stream drains both.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs a program in its own JVM in the folder, classpath first; returns its exit code. */
	int run(File dir, String classpath, String mainClass, String... args) throws Exception
	{
		Process p = start(dir, classpath, mainClass, args);
		// Reads until the child closes its output before waiting for it, so a child that writes
		// more than the pipe holds cannot block with nobody reading.
		byte[] out = p.getInputStream().readAllBytes();
		// Fails instead of hanging when the program has not ended within 90 seconds after its
		// output closed.
		assertTrue(mainClass + " ended", p.waitFor(90, TimeUnit.SECONDS));
		output = new String(out, StandardCharsets.UTF_8);
		return p.exitValue();
	}

	static Connection open(File db) throws Exception
	{
		Class.forName("org.h2.Driver");
		return DriverManager.getConnection("jdbc:h2:" + db.getPath() + "/torrovia", "sa", "");
	}

	/** An H2 1.1 database torrovia in the folder with its cs_option rows. */
	static void database(File db, String version, String utente, String marker) throws Exception
	{
		Connection con = open(db);
		Statement st = con.createStatement();
		st.execute("create table cs_option(opt_name varchar(50) primary key, opt_value varchar(200))");
		st.execute("insert into cs_option values('version', '" + version + "'), ('UTENTE', '" + utente + "'), ('marker', '" + marker + "')");
		st.execute("create table t_paziente(id_paziente int primary key)");
		st.execute("create table t_esame(id_esame int primary key, id_paziente int, dt_esame timestamp, risultato varchar(20))");
		st.execute("insert into t_paziente values(1)");
		// Two readings of patient 1, ids 1 and 2, equal in time and result; the update test
		// expects the copy to keep one of them and the installed database to keep both.
		st.execute("insert into t_esame values(1, 1, '2024-12-03 08:15:00', '105'), (2, 1, '2024-12-03 08:15:00', '105')");
		con.close();
	}

	static Object value(File db, String sql) throws Exception
	{
		Connection con = open(db);
		try
		{
			return DBUtils.getSingleValue(con, sql, 1);
		}
		finally
		{
			// Closed every time, so the test holds no connection to a database that a later
			// program run opens.
			con.close();
		}
	}

	/** An install folder with its settings and a database. */
	File install(String version) throws Exception
	{
		File dir = tmp.newFolder();
		Files.write(new File(dir, "torrovia.properties").toPath(), ("server.tipo=Standalone\ntorrovia.path=" + dir.getPath() + "\n").getBytes());
		// The installed database has marker installed, so later checks can tell it apart from a
		// restored backup, whose marker is backup.
		database(new File(dir, "db"), version, "STUDIO", "installed");
		return dir;
	}

	void sql(File dir, String name, String text) throws Exception
	{
		new File(dir, "update").mkdirs();
		Files.write(new File(dir, "update/" + name).toPath(), text.getBytes());
	}

	@Test
	public void checkFreePortWritesTheServerPortIntoTheWrapperConf() throws Exception
	{
		File dir = tmp.newFolder();
		File conf = new File(dir, "wrapper/conf/torrovia.conf");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "wrapper.java.additional.1=-Dport=$SERVERPORT\nother=1\n".getBytes());
		// Port 0 takes any free loopback port, and keeping the socket open holds that port busy
		// during the run.
		try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1})))
		{
			int port = busy.getLocalPort();
			// Server mode with the busy port and the install folder; the program prints the port
			// it picked.
			assertEquals(0, run(dir, "", "torrovia.CheckFreePort", "server", "" + port, dir.getPath()));
			int free = Integer.parseInt(output.trim());
			// The busy port is refused, so the port found lies above it.
			assertTrue(free > port);
			// The placeholder is replaced by that port, the other line stays as it was, and the
			// earlier text is kept as .orig.
			assertEquals("wrapper.java.additional.1=-Dport=" + free + "\nother=1\n", new String(Files.readAllBytes(conf.toPath())));
			assertTrue(new File(dir, "wrapper/conf/torrovia.conf.orig").exists());

			// Print mode with no folder only prints a port above the busy one and writes no new
			// conf file.
			assertEquals(0, run(dir, "", "torrovia.CheckFreePort", "print", "" + port));
			assertTrue(Integer.parseInt(output.trim()) > port);
			assertFalse(new File(dir, "wrapper/conf/torrovia.conf.new").exists());
		}
	}

	@Test
	public void updateRunsTheNewerScriptsInOrderOnTheCopy() throws Exception
	{
		// The database is at 1.01.00, so only scripts named after higher versions count as newer.
		File dir = install("1.01.00");
		sql(dir, "1_01_00.sql", "create table old_script(x int);");
		// Written before the script that creates table news, so it can only succeed if scripts run
		// in version order rather than in the order the files were made.
		sql(dir, "1_03_00.sql", "insert into news values(2, 'second');\ncommit;\n");
		// The quoted semicolon and doubled quote check how statements are split: the value must
		// come back as a;'b, not cut at the semicolon. The last statement has no closing
		// semicolon.
		sql(dir, "1_02_00.sql", "create table news(id int, txt varchar(20));\ninsert into news values(1, 'a;''b');\ncommit;\n"
				+ "update cs_option set opt_value='1.03.00' where opt_name='version'");
		// Exit code 1 when newer scripts were applied.
		assertEquals(1, run(dir, "", "torrovia.Update", dir.getPath()));
		File copy = new File(dir, "update/db");
		assertEquals("a;'b", value(copy, "select txt from news where id=1"));
		assertEquals("second", value(copy, "select txt from news where id=2"));
		// The copy in update/db keeps one of the two duplicate readings while the installed
		// database still has both, so the work happens on the copy only.
		assertEquals(1L, ((Number) value(copy, "select count(*) from t_esame")).longValue());
		assertEquals(2L, ((Number) value(new File(dir, "db"), "select count(*) from t_esame")).longValue());

		// cancelUpdate runs in this JVM and takes the install path from the static field, so the
		// field is set first; afterwards the whole update folder is gone.
		Update.torrovia_path = dir.getPath();
		Update.cancelUpdate();
		assertFalse(new File(dir, "update").exists());
	}

	@Test
	public void updateExitCodes() throws Exception
	{
		File dir = install("1.02.00");
		sql(dir, "1_01_00.sql", "create table old_script(x int);");
		// A script no newer than 1.02.00 is skipped, and with nothing to run the exit code is 0.
		assertEquals("nothing newer", 0, run(dir, "", "torrovia.Update", dir.getPath()));
		sql(dir, "1_03_00.sql", "create table a(x int);");
		sql(dir, "1_04_00.sql", "create table b(x int);");
		// A parent sees only the low eight bits of an exit code, so -2 arrives as 254; patch mode
		// with two newer scripts ends with it.
		assertEquals("patch with two scripts", -2 & 0xFF, run(dir, "", "torrovia.Update", dir.getPath(), "patch"));
		sql(dir, "1_04_00.sql", "create table a(x int);");
		// 1_04_00 now creates table a again after 1_03_00 already did, so the second script fails
		// and the run ends with -1, read as 255.
		assertEquals("failing script", -1 & 0xFF, run(dir, "", "torrovia.Update", dir.getPath()));
	}

	/** A zipped backup of a database, as Restore reads it. */
	File backup(String version, String utente) throws Exception
	{
		File db = tmp.newFolder();
		database(db, version, utente, "backup");
		File zip = new File(tmp.newFolder(), "backup.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File f : db.listFiles())
			{
				zos.putNextEntry(new ZipEntry(f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
			}
		}
		return zip;
	}

	String restore(File dir, File zip, String classpath) throws Exception
	{
		// The exit code is not checked; the result is the dialog messages that UserDriver printed.
		run(dir, classpath, "torrovia.UserDriver", dir.getPath(), zip.getPath());
		return output;
	}

	@Test
	public void restoreReplacesTheDatabaseOfTheSameUserAndVersion() throws Exception
	{
		File dir = install("1.02.00");
		// Same user and version: the database takes the backup's marker, the old database is kept
		// in a single folder under backup, and torrovia.restore.ok is written.
		assertTrue(restore(dir, backup("1.02.00", "STUDIO"), "").contains("message: Restore complete."));
		assertEquals("backup", value(new File(dir, "db"), "select opt_value from cs_option where opt_name='marker'"));
		File[] backups = new File(dir, "backup").listFiles();
		assertEquals(1, backups.length);
		assertTrue(new File(backups[0], "db/torrovia.data.db").exists());
		assertTrue(new File(dir, "torrovia.restore.ok").exists());
	}

	@Test
	public void restoreRefusesAnotherUserOrAVersionItCannotRaise() throws Exception
	{
		File dir = install("1.02.00");
		String incompatible = "message: The backup does not match this installation and cannot be restored.";
		// A backup of user OTHER is refused, and so is a 1.01.00 backup when no update.xml is on
		// the classpath to raise it.
		assertTrue(restore(dir, backup("1.02.00", "OTHER"), "").contains(incompatible));
		assertTrue(restore(dir, backup("1.01.00", "STUDIO"), "").contains(incompatible));
		assertEquals("installed", value(new File(dir, "db"), "select opt_value from cs_option where opt_name='marker'"));
		// A refusal leaves the installed database as it was and creates no backup folder.
		assertFalse(new File(dir, "backup").exists());
	}

	@Test
	public void restoreRaisesAnOlderBackupWithTheUpdatesOfUpdateXml() throws Exception
	{
		File dir = install("1.02.00");
		File obsolete = new File(dir, "obsolete.txt");
		Files.write(obsolete.toPath(), "x".getBytes());
		File xml = tmp.newFolder();
		// One update to 1.02.00 with an SQL step that sets the version and a files step that
		// deletes a path under {torroviaPath}; obsolete.txt goes only if that placeholder resolves
		// to the install folder.
		Files.write(new File(xml, "update.xml").toPath(), ("<updates><update version=\"1.02.00\">"
				+ "<commands type=\"SQL\"><command><execute>update cs_option set opt_value='1.02.00' where opt_name='version'</execute></command></commands>"
				+ "<commands type=\"FILES\"><delete>{torroviaPath}/obsolete.txt</delete></commands>"
				+ "</update></updates>").getBytes());
		// The folder holding update.xml goes first on the child's classpath, and the trailing
		// separator joins it to the test classpath.
		assertTrue(restore(dir, backup("1.01.00", "STUDIO"), xml.getPath() + File.pathSeparator).contains("message: Restore complete."));
		assertEquals("1.02.00", value(new File(dir, "db"), "select opt_value from cs_option where opt_name='version'"));
		assertFalse(obsolete.exists());
	}

	@Test
	public void restoreLeavesTheDatabaseWhenItsBackupFails() throws Exception
	{
		File dir = install("1.02.00");
		// a file where the folder of the backups goes
		Files.write(new File(dir, "backup").toPath(), new byte[0]);
		// Started rather than run, since the program may not end after the failure; its log is
		// polled instead.
		Process p = start(dir, "", "torrovia.UserDriver", dir.getPath(), backup("1.02.00", "STUDIO").getPath());
		File log = new File(dir, "restore_err.log");
		try
		{
			// Polls every 100 ms for up to 90 seconds, stopping early once the log names the
			// failed copy or the program has ended.
			for (long end = System.currentTimeMillis() + 90000; p.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100))
				if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Cannot copy")) break;
		}
		finally
		{
			p.destroy();
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Cannot copy"));
		// The database stays untouched when its backup copy could not be made.
		assertEquals("installed", value(new File(dir, "db"), "select opt_value from cs_option where opt_name='marker'"));
	}
}
