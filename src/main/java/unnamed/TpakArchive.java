package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import main.FileUtil;

/**
 * Utility class for dealing with TPAK archives.
 */
public final class TpakArchive {
	private Hashtable entryIndex = null;
	private String    archivePath;

	// Reads archive contents into a hashtable for later references
	public TpakArchive(String name) throws IOException {
		archivePath = name;
		readIndex(FileUtil.openFileInput(archivePath));
	}

	// Returns list of archive contents
	public String[] listNames() {
		String[] names = new String[entryIndex.size()];
		Enumeration e = entryIndex.keys();
		for (int k = 0; e.hasMoreElements(); ++k) names[k] = (String) e.nextElement();
		return names;
	}

	// Reads archive main namespace
	private void readIndex(InputStream input) throws IOException {
		/*
		 * 0x00h  "TPAK"   (4b)   ([RU] Общий заголовок архива)
		 * 0x04h  Version  (4b)   (Обычно 0x01 00 00 00 h)
		 * 0x08h  0  ... (8b)
		 * 0x10h  Namespace size  (4b)
		 * 0x14h  Archive name length  (4b)
		 * 0x18h  Archive name ... (variable)
		 */
		byte[] buffer = new byte[16784];
		int length = 0, count;
		while (length < buffer.length && (count = input.read(buffer, length, buffer.length - length)) > 0)
			length += count;
		// Get all necessary pieces of information:
		if (buffer[0] == 'T' && buffer[1] == 'P' && buffer[2] == 'A' && buffer[3] == 'K') {
			int pos = readInt(buffer, 0x10); // Current position in namespace
			// Archive name (read but unused)
			readString(buffer, 0x18, readInt(buffer, 0x14));
			pos += 20; 
			// The index and name records end where the first entry's data begins: read the rest of them
			int headerEnd = readInt(buffer, pos + 8);
			if (headerEnd > length) {
				byte[] header = new byte[headerEnd];
				System.arraycopy(buffer, 0, header, 0, length);
				new DataInputStream(input).readFully(header, length, headerEnd - length);
				buffer = header;
			}
			// Read the index
			int[] table = new int[readInt(buffer, pos) >> 2];
			pos += 4;
			for (int k = 0; k < table.length; ++k, pos += 4)
				table[k] = readInt(buffer, pos);
			// Read filenames into the hash
			entryIndex = new Hashtable();
			for (int k = 0; k < table.length - 2; k += 2) {
				int recordSize      = table[k + 2] - table[k];
                                /* Sizes[0] is the offset of this entry data
                                 * Sizes[1] is the size (offset of the next entry - offset of the current)
                                 */
				int[] sizes         = { table[k + 1], table[k + 3] - table[k + 1] };
				int nameLength;
				// Get entry filename length and create a String
				if ((nameLength = readInt(buffer, pos)) <= 256) {
					String filename = readString(buffer, pos + 4, nameLength);
					// Register entry filename and its position & size
					if (filename != null) entryIndex.put(filename.toLowerCase(), sizes);
				}
				pos += recordSize;
			}
		}
		input.close();
	}

	public void extractTo(String directory, String[] filenames) throws IOException {
		// What file we'll be extracting to
		String outputName;
		// Trim last trailing slash
		directory = directory.substring(0, directory.length() - 1);

		for (int k = 0; k < filenames.length; ++k) {
			String destination = directory;
			StringBuffer parentFolder = new StringBuffer(destination);
			int previousIndex = 0, currentIndex = 0;
			String filename = filenames[k];
			if (hasParentSegment(filename))
				throw new IOException("Invalid entry name: " + filename);
			// Determine if you must create some directories first
			while (currentIndex >= 0 && (currentIndex = filename.indexOf('/', previousIndex + 1)) >= 0) {
				// Add the directory to path
				parentFolder.append(filename.substring(previousIndex, currentIndex));
				// Then create this directory
				if (!FileUtil.exists(destination = parentFolder.toString()))
					FileUtil.createDirectory(destination);
				previousIndex = currentIndex;
			}
			// Read the file table
			int[] tableEntry = (int[]) entryIndex.get(filenames[k]);
			// Open output file
			outputName = directory + filenames[k];

                        DataInputStream input = new DataInputStream(FileUtil.openFileInput(archivePath));
			byte[] buffer = new byte[MAX_BUFFER_SIZE];

			// Skip to the required position
			int progress = tableEntry[0];
			for (int chunk; progress > 0; progress -= chunk)
				input.readFully(buffer, 0, chunk = (progress > MAX_BUFFER_SIZE) ? MAX_BUFFER_SIZE : progress);

			// Read all bytes of the file
			byte[] binaryData = new byte[tableEntry[1]];
			input.readFully(binaryData);
			// Close input stream
			input.close();


			OutputStream output = FileUtil.openFileOutput(outputName);
			// Write the file in memory to the physical output file
			output.write(binaryData);
			// Close output stream
			output.close();
		}
	}

    /**
     *  Size of the buffer used for skipping to entry data
     */
    private static final int MAX_BUFFER_SIZE = 16384;


	/*
	 * Convenience functions
	 */
	private static boolean hasParentSegment(String name) {
		int start = 0;
		while (start <= name.length()) {
			int end = name.indexOf('/', start);
			if (end < 0) end = name.length();
			if (name.substring(start, end).equals("..")) return true;
			start = end + 1;
		}
		return false;
	}

	private static int readInt(byte[] input, int offset) {
		return (input[offset]     & 0x000000ff) | (input[offset + 1] & 0x000000ff) << 8 | (input[offset + 2] & 0x000000ff) << 16 | (input[offset + 3] & 0x000000ff) << 24;
	}

	private static String readString(byte[] input, int offset, int length) {
		int end = offset + length, c, j = 0;
		char[] charBuffer = new char[end];
		// While we haven't reached end of string
		while (offset < end) {
			// Get current byte
			c = input[offset++] & 0x000000ff;
			if ((c >> 5) == 0x06 && offset < end) // two-byte sequence of UTF8
				charBuffer[j++] = (char) ((c & 0x1f) << 6 | (input[offset++] & 0x3f));
			else if ((c >> 4) == 0x0e && offset < end - 1) // three-byte sequence of UTF8
				charBuffer[j++] = (char) ((c & 0x0f) << 12 | (input[offset++] & 0x3f) << 6 | input[offset++] & 0x3f);
			else // one-byte sequence of UTF8
				charBuffer[j++] = (char) c;
		}
		// Now the string can now be created
		return new String(charBuffer, 0, j);
	}

    public TpakArchive() {}


    public static void createArchive(String selPath, String tskPath) throws IOException {
            String fileName = tskPath.substring(tskPath.lastIndexOf('/') + 1);
            int dotIndex;
            if ((dotIndex = fileName.lastIndexOf('.')) >= 0)
            {
                if (fileName.substring(dotIndex).equalsIgnoreCase(".tsk") == false)
                {
                    tskPath += ".tsk";
                }
                else
                {
                    fileName = fileName.substring(0, dotIndex);
                }
            }
            else
                tskPath += ".tsk";
            // Open the output stream
            BufferedOutput archive = new BufferedOutput(FileUtil.openFileOutput(tskPath));
            // Write TPAK signature
            archive.write("TPAK".getBytes());

            /*
             * Version 1
             */
            archive.write(intToBytes(1));
            /*
             * Write 8 spare empty bytes
             */
            archive.write(intToBytes(0));
            archive.write(intToBytes(0));


            /*
             * Namespace size: name length field + name + padding to 4 bytes
             */
            byte[] nameBytes = fileName.getBytes("UTF8");
            int nameBytesLength = nameBytes.length;
            int fullSize = nameBytesLength + 8 - nameBytesLength % 4;

            /*
             * Write namespace size
             */
            archive.write(intToBytes(fullSize));
            /*
             * Write archive name size
             */
            archive.write(intToBytes(nameBytesLength));

            /*
             * Write archive name
             */
            archive.write(nameBytes);
            /*
             * Write empty bytes to align full namespace length
             */
            archive.write(new byte[4 - nameBytesLength % 4]);

            /*
             * Get the contents of selPath
             */

            Vector listOfEntries = new Vector();
            String[] list = FileUtil.listDirectory(selPath);
            for (int k = 0; k < list.length; ++k)
            {
                addEntries(list[k], listOfEntries, "/", selPath);
            }

            /*
             * Create a dummy "End of archive" entry
             * (The last entry size is to be subtracted, thats why we need it)
             */
            TpakEntry dummy = new TpakEntry();
            dummy.dataSize = 0;
            dummy.nameBytes = new byte[0];
            dummy.padding = 0;
            listOfEntries.addElement(dummy);

            /*
             * Build the file index: for each entry the offset of its name record
             * and the offset of its data.
             */
            int[] index = new int[listOfEntries.size() << 1];
            archive.write(intToBytes(index.length << 2));

            /*
             * Calculate the position of the first name record:
             *      16-byte header + namespace size field + fullSize + index size field + index
             */

            int position = fullSize + 8 + 16 + (index.length << 2);
            for (int k = 0, length = listOfEntries.size(); k < length; ++k)
            {
                index[k << 1] = position;
                position += ((TpakEntry) listOfEntries.elementAt(k)).nameBytes.length + 4
                        + ((TpakEntry) listOfEntries.elementAt(k)).padding;
            }
            /*
             * Data offsets follow the name records
             */
            for (int k = 0, length = listOfEntries.size(); k < length; ++k)
            {
                index[(k << 1) + 1] = position;
                position += ((TpakEntry) listOfEntries.elementAt(k)).dataSize;
            }

            /*
             * Now write the index to the archive
             */
            for (int k = 0; k < index.length; ++k)
                archive.write(intToBytes(index[k]));

            /*
             * Write name records: length, name and padding
             */
            for(int k = 0, length = listOfEntries.size(); k < length; ++k) {
                archive.write(intToBytes(((TpakEntry) listOfEntries.elementAt(k)).nameBytes.length));
                archive.write(((TpakEntry) listOfEntries.elementAt(k)).nameBytes);
                // Write (padding) bytes to align to 32-bit word
                archive.write(new byte[((TpakEntry) listOfEntries.elementAt(k)).padding]);

            }

            /*
             * Read and dump the data component of the files
             */

            // We must subtract dummy "End of archive" entry
            for (int k = 0, buffSize, size = listOfEntries.size() - 1; k < size; ++k) {
                byte[] buffer = new byte[16784];
                InputStream input = FileUtil.openFileInput(selPath + new String(((TpakEntry) listOfEntries.elementAt(k)).nameBytes, "UTF8"));
                while ( (buffSize = input.read(buffer)) > 0) {
                    // Write preloaded data to io stream
                    archive.writeCount(buffer, buffSize);
                }
                input.close();
            }

            archive.finish();
            System.gc();
    }

    /**
     * Turns 32-bit integer into array of 4 bytes.
     * The reverse is: (x[3] << 24 | x[2] << 16 | x[1] << 8 | x[0]).
     * @param  x an integer
     * @return an array of 4 bytes
     */
    private static byte[] intToBytes(int x) {
        return new byte[] { (byte) x, (byte) (x >> 8), (byte) (x >> 16), (byte) (x >> 24) };
    }
    private static void addEntries (String entry, Vector listOfEntries, String folder, String selPath)
    {
        if (entry.endsWith("/"))
        {
            String subfolder = folder + entry;
            String[] listOfFiles = FileUtil.listDirectory(selPath + subfolder);
            for (int k = 0; k < listOfFiles.length; ++k)
            {
                addEntries(listOfFiles[k], listOfEntries, subfolder, selPath);
            }
        }
        else
        {
            try {
                TpakEntry curEntry = new TpakEntry();
                curEntry.nameBytes = (folder + entry).getBytes("UTF8");
                curEntry.padding = 4 - curEntry.nameBytes.length % 4;
                curEntry.dataSize = (int) FileUtil.getFileSize(selPath + folder + entry);
                listOfEntries.addElement(curEntry);
            }
            catch (Exception ex0) {}
        }
    }
}
