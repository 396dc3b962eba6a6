/*
 * A StringWriter that copies every write into a Swing JTextArea or an AWT TextArea and keeps both
 * within a size limit. After each write, rotateBuffer cuts SHIFT_SIZE characters from the front of
 * both the buffer and the component once the buffer reaches maxSize.
 */
package torrovia.client;

import java.awt.Component;
import java.awt.TextArea;
import java.io.StringWriter;

import javax.swing.JTextArea;

public class LimitedStringWriter extends StringWriter
{
	/**
	 * With maxSize 5000, a buffer that reaches 5000 characters is cut to 4000.
	 */
	public static final int SHIFT_SIZE = 1000;
	public int maxSize;
	private Component txtConsole;

	public LimitedStringWriter(JTextArea txtConsole, int maxSize)
	{
		this.txtConsole = txtConsole;
		this.maxSize    = maxSize;
	}

	public LimitedStringWriter(TextArea txtConsole, int maxSize)
	{
		this.txtConsole = txtConsole;
		this.maxSize    = maxSize;
	}

	public void rotateBuffer()
	{
		StringBuffer b = getBuffer();
		// The cut happens once per write. A single write longer than SHIFT_SIZE can therefore
		// leave the buffer above maxSize.
		if( b.length() >= maxSize)
		{
			b.delete(0, SHIFT_SIZE);
			if (txtConsole instanceof JTextArea)
			{
				((JTextArea)txtConsole).replaceRange("", 0, SHIFT_SIZE);
			}
			else if (txtConsole instanceof TextArea)
			{
				((TextArea)txtConsole).replaceRange("", 0, SHIFT_SIZE);
			}
		}
	}

	private void appendText(String s)
	{
		if (txtConsole instanceof JTextArea)
		{
			((JTextArea)txtConsole).append(s);
		}
		else if (txtConsole instanceof TextArea)
		{
			((TextArea)txtConsole).append(s);
		}
	}

	/**
	 * The component and the buffer get the same text, so the offsets cut in rotateBuffer match in
	 * both.
	 */
	public void write(int c)
	{
		appendText(Character.toString((char)c));
		super.write(c);
		rotateBuffer();
	}

	public void write(char[] cbuf, int off, int len)
	{
		appendText(new String(cbuf, off, len));
		super.write(cbuf, off, len);
		rotateBuffer();
	}

	public void write(String str)
	{
		appendText(str);
		super.write(str);
		rotateBuffer();
	}

	public void write(String str, int off, int len)
	{
		appendText(str.substring(off, off + len));
		super.write(str, off, len);
		rotateBuffer();
	}
}
