package main;

import java.util.Stack;

public final class FileChooser extends ListCanvas implements Runnable {
	private String[] entryList;
	private String currentPath;
	/**
	 * Used for remembering user's old path after changing dir.
	 */
	private Stack history = new Stack();
	private Thread loader;
	/**
	 * Set to true when user goes up in dir tree by pressing backspace.
	 */
	private boolean oneLevelUp;
	/**
	 * Used for specifying if user selects only files or folders.
	 */
	private boolean selectFile;

	public FileChooser(boolean selectFile) {
		super(selectFile ? "Select file" : "Select a f\u043elder");
		
		this.selectFile = selectFile;
		emptyMessage = "The folder is empt\u0443";

		currentPath = "/";
		loadList();
		updateSoftKey();
	}

	private void loadList() {
		loader = new Thread(this);
		loader.start();
		try 
		{
			loader.join();
		}
		catch (Exception ignored) {}
	}
	
	private void changeDirectory(String s) {
		// Якщо поточний шлях - корінь (список дисків)
		if (currentPath.equals("/")) {
			currentPath = s;
			oneLevelUp = false;

			return;
		}
		// Якщо треба піднятися на рівень вище
		if (s.equals("..")) {
			int i = currentPath.lastIndexOf('/', currentPath.length() - 2); // -2, щоб повз останнього слеша
			if (i != -1) currentPath = currentPath.substring(0, i + 1);
			else currentPath = "/"; // Корінь

			oneLevelUp = true;
			return;
		}
		currentPath += s;

		oneLevelUp = false;
	}

	public void run() {
		try 
		{
			int oldSel = getSelectedIndex();
			clear();

			// Якщо потрібно показати список дисків
			if ("/".equals(currentPath))
			{
				entryList = FileUtil.listRoots();
				for (int i = 0; i < entryList.length; ++i)
					append(entryList[i], Main.diskIcon);
			}
			else 
			{
				entryList = FileUtil.listDirectory(currentPath);

				// Сперва виводимо папки
				for (int i = 0, folderIndex = 0; entryList != null && i < entryList.length; ++i) 
				{
					String entry = entryList[i];
					if (entry.endsWith("/"))
						insert(folderIndex++, entry, Main.folderIcon);
					else
					{
						/* Є таск. Показуємо. */
						if (selectFile && entry.substring(entry.lastIndexOf('.') + 1).equalsIgnoreCase("tsk"))
						{
							append(entry, Main.fileIcon);
						}
					}
				}
			}

			// Відновлюємо або запам'ятовуємо вибраний елемент списку
			if (oneLevelUp) setSelectedIndex(((Integer) history.pop()).intValue());
			else history.push(new Integer(oldSel));
		}
		catch (Throwable ignored) {} 
	}

	
	/**
	 * @return true if the selected item is a file (not a directory)
	 */
	private boolean isFileSelected() {
		String name = getSelectedLabel();
		return name != null && !name.endsWith("/");
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode); // Scrolling
		
		// Ліва софт-клавіша
		if (keyCode == -6) {
			if (!selectFile && isFolderSelected() || selectFile && isFileSelected())
				Main.instance.handleBrowserResult(currentPath + getSelectedLabel(), this);
		} 
		else if (keyCode == KEY_NUM5 || keyCode == -5) 
		{
			// Якщо вибрано файл, то повертаємо його
			if (isFileSelected())
				Main.instance.handleBrowserResult(currentPath + getSelectedLabel(), this);
			else if (getSelectedLabel() != null) // Спускаємося в каталог
			{
				changeDirectory(getSelectedLabel());
				loadList();
			}
		} 
		else if (keyCode == -11 || keyCode == -3) 
		{
			if (currentPath.equals("/")) Main.instance.handleBrowserResult(null, this);
			else // Піднімаємося на рівень вище
			{
				changeDirectory("..");
				loadList();
			}
		}
		updateSoftKey();
		repaint();
		
		// Cancel browsing
		if (keyCode == -7) Main.instance.handleBrowserResult(null, this);
	}

	public void keyRepeated(int i) {
		if (i == -11 || i == -3 || i == KEY_NUM5 || i == -5) return;
		keyPressed(i);
	}
	
	/**
	 * Чи вибрано папку, яка не є коренем диска (не закінчується на ":/").
	 */
	private boolean isFolderSelected() {
		String label = getSelectedLabel();
		
		char[] tmp;
		if (label == null) return false;
		return ((tmp = label.toCharArray())[tmp.length - 1] == '/') && (tmp[tmp.length - 2] != ':');
	}

	/**
	 * Update appropriate soft key labels, based on application state.
	 */
	private void updateSoftKey() {
		// Вибір файлу
		if (selectFile) 
		{
			if (isFileSelected()) selectLabel = "Choose";
			else selectLabel = ""; // Ще треба спуститись в папку
		}
		// Вибір папки
		else 
		{
			if (isFolderSelected()) selectLabel = "Choose";
			else selectLabel = ""; 
		}
	}
}
