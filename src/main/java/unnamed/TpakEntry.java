package unnamed;

public final class TpakEntry {
    /**
     * UTF-8 bytes of the entry path inside the archive
     */
    byte[] nameBytes;
    /**
     * the size of the file
     */
    int dataSize;
    /**
     * 4 - (length of name) mod 4
     */
    int padding;

}
