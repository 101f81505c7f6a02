package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.TpakArchive;

/**
 * MIDlet with a main menu and two forms, one to create a package and one to extract one. The file
 * work runs on a separate thread through run(), which reads mode to pick the job.
 */
public class Main extends MIDlet implements Runnable, CommandListener, ItemCommandListener
{
	/**
	 * 0 means create and 1 means extract. It is set in commandAction just before the worker thread
	 * starts, and run() reads it once at the top.
	 */
	private int mode;
	private Display display;
	//главное меню
	private Command selectCommand = new Command("Select", Command.OK, 0);
	private final String[] menuItems = {
	    "\u0421re\u0430te",
	    "Extr\u0430\u0441t",
	    "Ab\u043eut",
		"Turn",
	    "E\u0445it"};
	private List menuList = new List("TSK Creator", List.IMPLICIT, menuItems, null);
	//распаковка пакета
	private Form extractForm = new Form("Extr\u0430\u0441t");
	private TextField sourcePathField = new TextField("The path of the strip off", null, 256, TextField.ANY);
	private TextField unzipFolderField = new TextField("U\u043fzip the folder", null, 256, TextField.ANY);
	private Command startExtractCommand = new Command("St\u0430rt", Command.SCREEN, 0);
	//создание пакета
	private Form createForm = new Form("Cre\u0430t\u043er");
	private TextField fileNameField = new TextField("File N\u0430me", null, 256, TextField.ANY);
	private TextField saveAsField = new TextField("S\u0430ve as", null, 256, TextField.ANY);
	private TextField fileFolderField = new TextField("File folder for u\u043fp\u0430c\u043aing", null, 256, TextField.ANY);
	private Command startCreateCommand = new Command("St\u0430rt", Command.SCREEN, 0);
	//общие команды
	private Command backCommand = new Command("B\u0430ck", Command.BACK, 0);
	private Command setCommand = new Command("Set", Command.ITEM, 0);
	//общие формы
	private Alert alert = new Alert(null);
	private Form waitForm = new Form("Wait");
	private StringItem progressItem = new StringItem(null, null);
	//"О программе"
	private Form aboutForm = new Form("Ab\u043eut");
	private StringItem aboutItem = new StringItem(null, "P\u0430c\u043aing and un\u0440\u0430\u0441\u043aing s\u043ain as f\u043er\u043c\u0430t TSK for \u0440l\u0430yer TTPod (www.ttpod.com).\n\nId\u0435a and t\u0435sting: Tester-1.\n\nTha\u043fks t\u043e Helper-2 for fur\u043fishing p\u0430c\u043aing for PC.\n\nDeveloper \u00a9 2009 \n\nTranslated by: Translator, 2009 \nhttp://translator.example \n");
	private boolean started = false;
	/**
	 * Loaded once in startApp. Any icon whose image fails to load stays null.
	 */
	public static Image folderIcon, fileIcon, diskIcon;
	public static Main instance;
	//файловые браузеры
	private FileChooser sourcePathBrowser, unzipFolderBrowser, saveAsBrowser, fileFolderBrowser;

	public void startApp()
	{
		
		// startApp is called again when the MIDlet resumes after pauseApp. Without this guard
		// every item and command would be appended a second time.
		if(!started)
		{
			instance = this;
			display = Display.getDisplay(this);
			//загрузка иконок
			try
			{
				// A missing image is ignored here. ListCanvas.paint catches the failed drawImage
				// and just draws no icon.
				folderIcon = Image.createImage("/Folder.png");
				fileIcon = Image.createImage("/File.png");
				diskIcon = Image.createImage("/Disk.png");
			}
			catch(Exception e)
			{
			}
			//инициализация списка главного меню
			menuList.setCommandListener(this);
			// Choosing a row fires selectCommand, and commandAction then dispatches on the
			// selected index.
			menuList.setSelectCommand(selectCommand);
			//инициализация формы распаковки пакета
			extractForm.append(sourcePathField);
			extractForm.append(unzipFolderField);
			extractForm.addCommand(startExtractCommand);
			extractForm.addCommand(backCommand);
			extractForm.setCommandListener(this);
			//инициализация формы создания пакета
			createForm.append(fileNameField);
			createForm.append(saveAsField);
			createForm.append(fileFolderField);
			createForm.addCommand(startCreateCommand);
			createForm.addCommand(backCommand);
			createForm.setCommandListener(this);
			//инициализация тревоги
			alert.addCommand(Alert.DISMISS_COMMAND);
			// With FOREVER the user must dismiss the alert. Display then shows the screen passed
			// as the second argument of setCurrent.
			alert.setTimeout(Alert.FOREVER);
			//инициализация полей ввода
			sourcePathField.addCommand(setCommand);
			sourcePathField.setItemCommandListener(this);
			unzipFolderField.addCommand(setCommand);
			unzipFolderField.setItemCommandListener(this);
			saveAsField.addCommand(setCommand);
			// run() joins this text directly to the file name with no separator, so the path needs
			// a trailing "/".
			saveAsField.setString("e:/ttpod/skin/");
			saveAsField.setItemCommandListener(this);
			fileFolderField.addCommand(setCommand);
			fileFolderField.setItemCommandListener(this);
			//инициализация формы ожидания
			waitForm.append(progressItem);
			//инициализация формы "О программе"
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			//запуск списка главного меню
			display.setCurrent(menuList);
			started = true;
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		//если выбран пункт главного меню
		if(c.equals(selectCommand))
		{
			// The case numbers follow the order of menuItems. Reordering the array means
			// renumbering these cases.
			switch(menuList.getSelectedIndex())
			{
				//если выбран пункт "Упаковать"
				case 0:
				{
					display.setCurrent(createForm);
					break;
				}
				//если выбран пункт "Распаковать"
				case 1:
				{
					display.setCurrent(extractForm);
					break;
				}
				//"О программе"
				case 2:
				{
					//внимание! не убирать deleteAll()!
					aboutForm.deleteAll();
					// An Item may belong to only one Form. Appending aboutItem again while it is
					// still in aboutForm would throw IllegalStateException, so it is removed
					// first.
					aboutForm.append(aboutItem);
					display.setCurrent(aboutForm);
					break;
				}
				//пункт "Turn"
				case 3:
				{
					//свернуть
					display.setCurrent(null);
					break;
				}
				//пункт "Exit"
				case 4:
				{
					//выход
					notifyDestroyed();
					break;
				}
			}
		}
		//если нажата кнопка "Упаковать"
		else if(c.equals(startCreateCommand))
		{
			//режим: упаковка
			mode = 0;
			(new Thread(this)).start();
		}
		//если нажата кнопка "Распаковать"
		else if(c.equals(startExtractCommand))
		{
			//режим: распаковка
			mode = 1;
			(new Thread(this)).start();
		}
		else if(c.equals(backCommand))
		{
			display.setCurrent(menuList);
		}
	}

	/**
	 * Each Set command opens its own FileChooser. The chooser is built on the first press and the
	 * same instance is shown on later presses.
	 */
	public void commandAction(Command c, Item item)
	{
		//если нажата кнопка "Set" рядом с путём до пакета
		if(item.equals(sourcePathField))
		{
			if(sourcePathBrowser == null)
				sourcePathBrowser = new FileChooser(true);
			display.setCurrent(sourcePathBrowser);
		}
		//если нажата кнопка "Set" рядом с папкой для распаковки
		else if(item.equals(unzipFolderField))
		{
			if(unzipFolderBrowser == null)
				unzipFolderBrowser = new FileChooser(false);
			display.setCurrent(unzipFolderBrowser);
		}
		//если нажата кнопка "Set" рядом с папкой для сохранения
		else if(item.equals(saveAsField))
		{
			if(saveAsBrowser == null)
				saveAsBrowser = new FileChooser(false);
			display.setCurrent(saveAsBrowser);
		}
		//если нажата кнопка "Set" рядом с папкой с файлами для упаковки
		else if(item.equals(fileFolderField))
		{
			if(fileFolderBrowser == null)
				fileFolderBrowser = new FileChooser(false);
			display.setCurrent(fileFolderBrowser);
		}
	}

	/**
	 * A null result leaves the field text as it was. Either way the form that owns the field is
	 * shown again.
	 */
	public final void handleBrowserResult(String result, FileChooser sender)
	{
		//установка пути до пакета
		if(sender.equals(sourcePathBrowser))
		{
			if(result != null)
				sourcePathField.setString(result);
			display.setCurrent(extractForm);
		}
		//установка папки для распаковки
		else if(sender.equals(unzipFolderBrowser))
		{
			if(result != null)
				unzipFolderField.setString(result);
			display.setCurrent(extractForm);
		}
		//установка пути до папки для сохранения
		else if(sender.equals(saveAsBrowser))
		{
			if(result != null)
				saveAsField.setString(result);
			display.setCurrent(createForm);
		}
		//установка папки с файлами для упаковки
		else if(sender.equals(fileFolderBrowser))
		{
			if(result != null)
				fileFolderField.setString(result);
			display.setCurrent(createForm);
		}
	}

	/**
	 * Runs on the worker thread. Inputs are checked in order, and the first failure shows an error
	 * alert that returns to the same form. Otherwise the wait screen is shown during the work, and
	 * any exception is reported by an alert that returns to the main menu.
	 */
	public void run()
	{
		//режим: упаковка
		if(mode == 0)
		{
			//если имена файлов пусты либо содержат запрещённые знаки
			if(!FileUtil.isValidName(fileNameField.getString()))
			{
				alert.setType(AlertType.ERROR);
				alert.setString("File n\u0430me \u0441\u043entains i\u043fvalid \u0441haracters");
				display.setCurrent(alert, createForm);
			}
			//если некорректный путь до папки для сохранения
			else if(!FileUtil.isDirectory(saveAsField.getString()))
			{
				alert.setType(AlertType.ERROR);
				alert.setString("Inc\u043errect nam\u0435 \u043ef th\u0435 folder to save the");
				display.setCurrent(alert, createForm);
			}
			//если некорректный путь до папки с файлами для упаковки
			else if(!FileUtil.isDirectory(fileFolderField.getString()))
			{
				alert.setType(AlertType.ERROR);
				alert.setString("Inc\u043errect nam\u0435 \u043ef th\u0435 file folder");
				display.setCurrent(alert, createForm);
			}
			//если указана пустая папка с файлами для упаковки
			else if(FileUtil.isEmptyDirectory(fileFolderField.getString()))
			{
				// Reached when the folder holds no files. A folder that contains only subfolders
				// also counts as empty here.
				alert.setType(AlertType.ERROR);
				alert.setString("Specif\u0443 \u0430\u043f empty folder");
				display.setCurrent(alert, createForm);
			}
			else
			{
				progressItem.setLabel("P\u0430c\u043aing...");
				display.setCurrent(waitForm);
				try
				{
					// Target path is the plain concatenation of the two fields, e.g.
					// "e:/ttpod/skin/" + "a.tsk" gives "e:/ttpod/skin/a.tsk".
					TpakArchive.createArchive(fileFolderField.getString(), saveAsField.getString() + fileNameField.getString());
				}
				catch(Exception e)
				{
					alert.setType(AlertType.ERROR);
					// Shows the exception's toString(), which includes its class name.
					alert.setString("" + e);
					display.setCurrent(alert, menuList);
					// Returning here skips the success alert below.
					return;
				}
				alert.setType(AlertType.INFO);
				alert.setString("Is p\u0430c\u043aed!");
				display.setCurrent(alert, menuList);
			}
		}
		//режим: распаковка
		else
		{
			//если некорректный путь до пакета
			if(!FileUtil.exists(sourcePathField.getString()))
			{
				alert.setType(AlertType.ERROR);
				alert.setString("Invalid path to the tent");
				display.setCurrent(alert, extractForm);
			}
			//если некорректный путь до папки для распаковки
			else if(!FileUtil.isDirectory(unzipFolderField.getString()))
			{
				alert.setType(AlertType.ERROR);
				alert.setString("Inc\u043errect nam\u0435 \u043ef th\u0435 folder t\u043e unzip the");
				display.setCurrent(alert, extractForm);
			}
			else
			{
				progressItem.setLabel("Un\u0440\u0430\u0441\u043aing...");
				display.setCurrent(waitForm);
				// Declared outside the try so the success message can use the count. If the try
				// fails, the catch returns before either variable is read.
				String[] tracksList;
				TpakArchive archive;
				try
				{
					//открытие архива
					archive = new TpakArchive(sourcePathField.getString());
					//получение списка файлов
					tracksList = archive.listNames();
					//распаковка файлов
					archive.extractTo(unzipFolderField.getString(), tracksList);
				}
				catch(Exception e)
				{
					//вывод ошибки в случае её возникновения
					alert.setType(AlertType.ERROR);
					alert.setString("" + e);
					display.setCurrent(alert, menuList);
					return;
				}
				alert.setType(AlertType.INFO);
				// The count is the number of names from listNames, and all of them were passed to
				// extractTo.
				alert.setString("Suc\u0441\u0435ssfully un\u0440\u0430\u0441\u043aed " + tracksList.length + " files!");
				display.setCurrent(alert, menuList);
			}
		}
    }

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

}
