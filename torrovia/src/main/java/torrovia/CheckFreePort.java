/*
 * Finds the first port that can be bound on the loopback address, starting from a number given on
 * the command line, and prints it. In "server" mode it also rewrites a configuration file so that
 * the $SERVERPORT placeholder takes that port. main reads the start port from argv[1] and calls
 * _checkFirstFreePort, which probes each candidate through _checkPort. Only then does main edit
 * the file under the directory given in argv[2].
 */
package torrovia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CheckFreePort
{
	public static void main(String[] argv)
	{
		CheckFreePort cfp = new CheckFreePort();
		// If none of the 5000 candidates binds, -1 is the value written to the file and printed.
		int firstFreePort = cfp._checkFirstFreePort(Integer.parseInt(argv[1]));
		if (argv[0].equalsIgnoreCase("server"))
		{
			cfp._changeServerPort(argv[2], firstFreePort);
		}
		System.out.print(firstFreePort);
	}
	
	public void _changeServerPort(String filesPath, int firstFreePort)
	{
		BufferedReader br = null;
		BufferedWriter bw = null;
		// Backslashes become forward slashes so that a Windows-style argument can be joined with
		// the platform separator.
		filesPath = filesPath.replace('\\','/');
    String fs = System.getProperty("file.separator");
		try
		{
			String wrapper_path = filesPath + fs + "wrapper" + fs + "conf";
			File f_out = new File(wrapper_path, "torrovia.conf.new");
			File f_in  = new File(wrapper_path, "torrovia.conf");
			bw = new BufferedWriter(new FileWriter(f_out));
			br = new BufferedReader(new FileReader(f_in));
			String line = "";
			while((line=br.readLine())!=null)
			{
				// The pattern spans the whole line, so replaceFirst rewrites one placeholder per
				// line, the last one because the first group is greedy; "port=$SERVERPORT" with
				// 8080 becomes "port=8080", and lines without it pass through unchanged.
				line = line.replaceFirst("(.*)(\\$SERVERPORT)(.*)","$1" + firstFreePort + "$3");
				bw.write(line);
				bw.newLine();
			}
			br.close();
			bw.close();
			// Both streams are closed first so that the files can be renamed; the old file is kept
			// as torrovia.conf.orig and the new one takes its name.
			f_in.renameTo(new File(wrapper_path, "torrovia.conf.orig"));
			f_out.renameTo(f_in);
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				if (br!=null)
					br.close();
			}
			catch(Exception ex)
			{
			}
			try
			{
				if (bw!=null)
					bw.close();
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	public int _checkFirstFreePort(int firstFreePort)
	{
		// Tries at most 5000 consecutive ports; a start of 8080 probes 8080 through 13079.
		for (int i=0; i<5000; i++)
		{
			if (_checkPort(firstFreePort))
				return firstFreePort;
			else
				firstFreePort++;
		}
		return -1;
	}
	
	public boolean _checkPort(int port)
	{
		ServerSocket ss = null;
		try
		{
			ss = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] { (byte)127, (byte)0, (byte)0, (byte)1}));
			return true;
		}
		catch(java.net.BindException ex)
		{
			return false;
		}
		catch(Throwable t)
		{
			return false;
		}
		finally
		{
			try
			{
				if (ss!=null)
					ss.close();
			}
			catch(Exception ex)
			{
			}
		}
	}
}
