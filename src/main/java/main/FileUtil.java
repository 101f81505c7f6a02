package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

public final class FileUtil
{
	//недопустимые символы в имени папки(файла)
	private static final char[] invalidChars = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

	//проверка на корректность имени папки(файла)
	public static boolean isValidName(String name)
	{
		//пустое имя недопустимо
		if(name == null || name.equals(""))
			return false;
		for(int i = 0; i < invalidChars.length; i++)
			if(name.indexOf(invalidChars[i]) >= 0)
				return false;
		return true;
	}

	//открыть файл для чтения
	public static InputStream openFileInput(String path)
	{
		try
		{
			return Connector.openInputStream("file:///"+path);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	//открыть файл на запись
	public static OutputStream openFileOutput(String path)
	{
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path);
			// Deleting and then creating leaves an empty file, so the stream writes from zero
			// length and not over older, longer contents. The FileConnection is closed before a
			// separate stream is opened on the same URL.
			if(fc.exists()) fc.delete();
			fc.create();
			fc.close();
			return Connector.openOutputStream("file:///"+path);
		}
		catch(Throwable e)
		{
			// Any Throwable, whether from delete, create or open, yields null.
			return null;
		}
	}

	//получить размер файла
	public static long getFileSize(String path)
	{
		try
		{
			FileConnection fc = (FileConnection) Connector.open("file:///"+path);
			long size = fc.fileSize();
			fc.close();
			return size;
		}
		catch(IOException e)
		{
			// -1 tells a failure apart from a real empty file, whose size is 0.
			return -1L;
		}
	}

	//получение списка карт и дисков
	public static String[] listRoots()
	{
		Enumeration ee = FileSystemRegistry.listRoots();
		Vector temp = new Vector();
		while(ee.hasMoreElements()) temp.addElement(ee.nextElement());
		String[] list = new String[temp.size()];
		temp.copyInto(list);
		return list;
	}

	//получение списка файлов и папок
	public static String[] listDirectory(String path)
	{
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path, Connector.READ);
			Enumeration fileList = fc.list();
			fc.close();
			// Folder entries end in '/', which isEmptyDirectory depends on.
			Vector temp = new Vector();
			while(fileList.hasMoreElements()) temp.addElement(fileList.nextElement());
			String[] list = new String[temp.size()];
			temp.copyInto(list);
			return list;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	//создание папки
	public static void createDirectory(String path)
	{
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path);
			fc.mkdir();
			fc.close();
		}
		catch(Exception e)
		{
		}
	}

	//проверка на корректность пути до папки
	public static boolean isDirectory(String path)
	{
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path);
			boolean b = fc.isDirectory();
			fc.close();
			return b;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	//проверка на корректность пути до файла
	public static boolean exists(String path)
	{
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path);
			boolean b = fc.exists();
			fc.close();
			return b;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	//проверка, пуста ли папка (вложенные папки не считаются)
	public static boolean isEmptyDirectory(String path)
	{
		// Starts true, so a path that cannot be opened or listed also reports empty. Only an entry
		// without a trailing '/' (a file) clears it, so a folder holding only subfolders counts as
		// empty.
		boolean empty = true;
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///"+path);
			Enumeration list = fc.list();
			while(list.hasMoreElements())
			{
				String current = (String)list.nextElement();
				if(!current.endsWith("/")) empty = false;
			}
			fc.close();
		}
		catch(Exception e)
		{
		}
		return empty;
	}

	//вывод градиента
	static void drawGradient(Graphics g, int y, int width, int height, int color, int alphaStep)
	{
		// maxStep is a divisor, so alphaStep must be at least 2. Each pass paints one full-width
		// horizontal band.
		int dColor, r, gr, b, step = 0, maxStep = alphaStep - 1;
		for(int i = 0; i < alphaStep; i++)
		{
			// Shifts every channel from +64 on the first band to -64 on the last; with alphaStep 5
			// (maxStep 4), steps 0 to 4 give 64, 32, 0, -32 and -64.
			dColor = 64 + step * -128 / maxStep;
			r = (color & 0x000000FF) + dColor;
			gr = ((color & 0x0000FF00) >> 8) + dColor;
			b = ((color & 0x00FF0000) >> 16) + dColor;

			// Each byte is clamped to 0..255 so a shift cannot carry into the next byte when the
			// parts are recombined.
			if(r < 0) r = 0; if(r > 255) r = 255;
			if(gr < 0) gr = 0; if(gr > 255) gr = 255;
			if(b < 0) b = 0; if(b > 255) b = 255;

			g.setColor(r | (gr << 8) | (b << 16));

			// h is the gap to the next scaled edge, so the bands tile the height with no gaps even
			// when it does not divide evenly; height 10 with alphaStep 4 gives tops 0, 2, 5, 7 and
			// heights 2, 3, 2, 3.
			int dy = y + (step * height / alphaStep);
			int h = y + ((step * height + height) / alphaStep) - dy;
			g.fillRect(0, dy, width, h);

			step++;
		}
	}

}
