/*
 * Full-screen list drawn by hand: a title bar, rows of icon plus text, a scroll bar and soft-key
 * labels. Items live in five parallel Vectors indexed together: full labels, width-fitted display
 * labels, icons, fonts and colors. selectedIndex, firstVisibleIndex and lastVisibleIndex form a
 * window that the key handlers move and paint reads. The constructor starts a RefreshThread
 * alongside. The static helpers at the end let package code read the running flag, work the
 * key-repeat counter and shift the selected label's visible text.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListCanvas extends Canvas
{
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String title;
	public String selectLabel = "Select";
	private String backLabel = "B\u0430ck";
	private int highlightColor = 0xE9EFF8,
				borderColor = 0xB8BEE7,
				backgroundColor = 0xFFFFFF,
				separatorColor = 0x026AFE,
				textColor = 0xFFFFFF,
				scrollTrackColor = 0xAAAAAA,
				scrollThumbColor = 0xBAD0FC,
				softKeyColor = 0xEEEEEE,
				headerHeight = mediumFont.getHeight() + 1;
	public String emptyMessage = "";
	private int selectedIndex = 0,
				firstVisibleIndex = 0,
				visibleCount, canvasWidth, canvasHeight,
				keyRepeatCount, listAreaHeight, iconWidth, lastVisibleIndex;
	//высота строки
	private int itemRowHeight = smallFont.getHeight() + 1;
	private int scrollBarWidth = 4;
	/**
	 * All five Vectors must stay the same length and index-aligned; append, insert and clear each
	 * change all of them.
	 */
	private Vector labels = new Vector(), displayLabels = new Vector();
	private Vector icons = new Vector(), fonts = new Vector(), colors = new Vector();
	private Thread scrollThread;
	/**
	 * volatile so that a read from another thread, such as through isRunning, sees the value set
	 * here.
	 */
	private volatile boolean running = false;

	public ListCanvas(String title)
	{
		//установка полноэкранного режима
		setFullScreenMode(true);
		//получение высоты и ширины экрана
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		//вычисление размеров списка
		if(itemRowHeight < 16) itemRowHeight = 16;
		this.title = (title == null) ? "" : title;
		// Two header heights are taken off, one for the title bar and one for the soft-key bar; a
		// 320 px screen with 17 px headers leaves 286 px, which at 16 px rows gives visibleCount
		// 17.
		listAreaHeight = canvasHeight - (headerHeight << 1);
		visibleCount = listAreaHeight / itemRowHeight;
		// paint draws through lastVisibleIndex inclusive, so rows past the window are drawn lower
		// down and the footer gradient, painted afterwards, covers what lands on it.
		lastVisibleIndex = visibleCount + 1;
		//запуск потока
		running = true;
		scrollThread = new RefreshThread(this);
		scrollThread.start();
	}

	/**
	 * If the label is wider than the row width left after the icon and scroll bar, characters are
	 * cut from the end until it fits that width minus the width of "...", and then "..." is
	 * appended. fonts and icons must already hold an entry at index, and iconWidth is overwritten
	 * as a side effect.
	 */
	private String truncateLabel(String source, int index)
	{
		Font font = (Font)fonts.elementAt(index);
		updateIconWidth(index);
		if(canvasWidth - iconWidth - scrollBarWidth < font.stringWidth(source))
		{
			int i = source.length();
			int postfixWidth = font.stringWidth("...");
			int limit = canvasWidth - iconWidth - postfixWidth - scrollBarWidth;
			while(limit < font.stringWidth(source))
			{
				source = source.substring(0, --i);
			}
			source = source+"...";
		}
		return source;
	}

	/**
	 * A null or missing icon throws and falls back to 2, so text starts 2 px right of the icon or
	 * at 2 px.
	 */
	private void updateIconWidth(int index)
	{
		try
		{
			iconWidth = ((Image)icons.elementAt(index)).getWidth() + 2;
		}
		catch(Exception e)
		{
			iconWidth = 2;
		}
	}

	public void paint(Graphics g)
	{
		int itemCount = displayLabels.size(), j = 0, y = 0;
		//очистка фона
		g.setColor(backgroundColor);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		//установка границы текущей строки
		if(!isEmpty())
		{
			g.setColor(highlightColor);
			g.fillRect(1, selectedRowY() + 1, canvasWidth - scrollBarWidth, itemRowHeight - 1);
			g.setColor(borderColor);
			g.drawRoundRect(0, selectedRowY(), canvasWidth - scrollBarWidth - 1, itemRowHeight - 1, 4, 4);
		}
		//вывод текста на экран
		int drawCount = (lastVisibleIndex < itemCount) ? lastVisibleIndex + 1 : itemCount;
		for(int i = firstVisibleIndex; i < drawCount; i++)
		{
			if(i == selectedIndex)
				g.setColor(0x000000);
			else
				g.setColor(((Integer)colors.elementAt(i)).intValue());
			g.setFont((Font)fonts.elementAt(i));
			updateIconWidth(i);
			y = headerHeight + (j++) * itemRowHeight;
			g.drawString((String)displayLabels.elementAt(i), iconWidth, y, 0);
			//если нужно, вывод иконки
			try
			{
				g.drawImage((Image)icons.elementAt(i), 1, y + (itemRowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
			}
			catch(Exception e)
			{
			}
		}
		//вывод полосы прокрутки
		g.setColor(scrollTrackColor);
		g.fillRect(canvasWidth - scrollBarWidth, headerHeight, scrollBarWidth, listAreaHeight);
		if(itemCount > visibleCount)
		{
			// The thumb shows the visible share of the whole list: a 160 px area, 16 px rows and
			// 20 items give 160*160/320-1 = 79 px, and firstVisibleIndex 5 puts it 160*5/20 = 40
			// px below the header.
			int thumbHeight = (listAreaHeight * listAreaHeight) / (itemCount * itemRowHeight) - 1;
			int thumbY = headerHeight + ((listAreaHeight * firstVisibleIndex) / itemCount);
			g.setColor(scrollThumbColor);
			g.fillRect(canvasWidth - scrollBarWidth, thumbY, scrollBarWidth - 1, thumbHeight);
		}
		//вывод разделителей
		FileUtil.drawGradient(g, 0, canvasWidth, headerHeight, separatorColor, headerHeight);
		FileUtil.drawGradient(g, canvasHeight - headerHeight, canvasWidth, headerHeight, separatorColor, headerHeight);
		//вывод надписей на софт-клавишах
		g.setFont(boldSmallFont);
		g.setColor(softKeyColor);
		g.drawString(selectLabel, 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(backLabel, canvasWidth - 1, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		//вывод заголовка
		g.setFont(mediumFont);
		g.setColor(textColor);
		g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT);
		if(isEmpty())
		{
			//если список не содержит ни одного элемента - вывод сообщения "пустой"
			g.setColor(0x000000);
			g.drawString(emptyMessage, (canvasWidth >> 1), (canvasHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		}
	}

	private int selectedRowY()
	{
		return headerHeight + ((selectedIndex - firstVisibleIndex) * itemRowHeight);
	}

	private boolean isSelectedTruncated()
	{
		String str;
		try{str = (String)displayLabels.elementAt(selectedIndex);}catch(Exception e){return false;}
		return str.endsWith("...");
	}

	private void scrollSelectedLabel(int start)
	{
		// Shows the full label from character start onward, fitted again to the row. start 0
		// restores the normal text, and a start past the end leaves the display unchanged.
		try{displayLabels.setElementAt(truncateLabel(((String)labels.elementAt(selectedIndex)).substring(start), selectedIndex), selectedIndex);}catch(Exception e){return;}
	}

	private void moveSelectionDown()
	{
		int itemCount = displayLabels.size();
		if(itemCount == 0)
			return;
		if(selectedIndex >= itemCount - 1)
		{
			selectedIndex = 0;
			lastVisibleIndex = visibleCount;
			firstVisibleIndex = 0;
		}
		else
		{
			// The window scrolls only when the selection is deeper than visibleCount-3 rows and is
			// not among the last two items; with visibleCount 10, moving down from offset 8 shifts
			// the window, so the selection stays at offset 8.
			if(selectedIndex < itemCount - 2 && selectedIndex - firstVisibleIndex > visibleCount - 3)
			{
				firstVisibleIndex++;
				lastVisibleIndex++;
			}
			selectedIndex++;
		}
	}

    public final void append(String label, Image icon)
	{
		labels.addElement(label);
		fonts.addElement(smallFont);
		icons.addElement(icon);
		// truncateLabel reads fonts and icons at this index, so both are added first.
		displayLabels.addElement(truncateLabel(label, labels.size() - 1));
		colors.addElement(new Integer(0x000000));
	}

    public final void clear()
	{
		labels.removeAllElements();
		displayLabels.removeAllElements();
		fonts.removeAllElements();
		icons.removeAllElements();
        colors.removeAllElements();
		selectedIndex = 0;
		firstVisibleIndex = 0;
	}

    public final int getSelectedIndex()
	{
		return selectedIndex;
	}

    public final String getSelectedLabel()
	{
		if(isEmpty())
			return null;
		return (String)labels.elementAt(selectedIndex);
	}

    public final void insert(int index, String label, Image icon)
	{
		labels.insertElementAt(label, index);
		fonts.insertElementAt(smallFont, index);
		icons.insertElementAt(icon, index);
		displayLabels.insertElementAt(truncateLabel(label, index), index);
		colors.insertElementAt(new Integer(0x000000), index);
	}

    public final void setSelectedIndex(int index)
	{
		if(index < 0 || index >= labels.size())
			return;
		// Steps down one item at a time so the window follows; a target above the current item is
		// reached by wrapping past the end. The range check keeps the loop finite.
		while(selectedIndex != index)
			moveSelectionDown();
	}

    private boolean isEmpty()
	{
		return labels.isEmpty();
	}

	public void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
			//вверх: джойстик или клавиша 2
			case -1:
			case KEY_NUM2:{
				keyRepeatCount = 0;
				// Restores the old selection's normal text before the selection moves.
				scrollSelectedLabel(0);
				int itemCount = displayLabels.size();
				if(itemCount == 0) break;
				if(selectedIndex <= 0)
				{
					// Wrapping upward shows the last page; 25 items with visibleCount 10 give
					// firstVisibleIndex 15.
					selectedIndex = itemCount - 1;
					lastVisibleIndex = (itemCount > visibleCount) ? itemCount : visibleCount;
					firstVisibleIndex = (itemCount > visibleCount) ? itemCount - visibleCount : 0;
				}
				else
				{
					// The window scrolls up only while the selection is within its top two rows.
					if(firstVisibleIndex > 0 && selectedIndex - firstVisibleIndex < 2)
					{
						firstVisibleIndex--;
						lastVisibleIndex--;
					}
					selectedIndex--;
				}
				break;}
			//вниз: джойстик или клавиша 8
			case -2:
			case KEY_NUM8:{
				keyRepeatCount = 0;
				scrollSelectedLabel(0);
				moveSelectionDown();
				break;}
			default:
				break;
		}
		repaint();
    }

	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	static boolean isRunning(ListCanvas self)
	{
		return self.running;
	}

	static boolean checkSelectedTruncated(ListCanvas self)
	{
		return self.isSelectedTruncated();
	}

	static int nextKeyRepeat(ListCanvas self)
	{
		return self.keyRepeatCount++;
	}
	
	static void scrollLabel(ListCanvas self, int start)
	{
		self.scrollSelectedLabel(start);
	}

	static int getKeyRepeatCount(ListCanvas self)
	{
		return self.keyRepeatCount;
	}

	static int resetKeyRepeat(ListCanvas self)
	{
		return self.keyRepeatCount = 0;
	}

}
