/*
 * Collects written bytes in a fixed array and passes them to the wrapped stream in blocks, when
 * the array is full or when finish is called; finish must come last, to send the final partial
 * block and close the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutput {
    private byte[] buffer;
    private int count = 0;
    private OutputStream out;
    /**
     * How much can this buffer hold.
     */
    private int bufferSize = 16784;

    public BufferedOutput(OutputStream out) {
        buffer = new byte[bufferSize];
        this.out = out;
    }
    /**
     * Writes the buffer to OutputStream, then closes this stream.
     */
    public void finish() throws IOException {
        flushBuffer();
        out.close();
    }

    private void flushBuffer() throws IOException {
        try {
            out.write(buffer, 0, count);
        } catch (NullPointerException ex) {ex.printStackTrace();}
        count = 0;
    }

    public void write(byte[] b) throws IOException {
        writeCount(b, b.length);
    }
    
    public void writeCount(byte[] b, int size) throws IOException {
        
        int counter = 0;
        int chunk;
            // Example: with 16780 of 16784 bytes held, writing 10 bytes copies 4, flushes the full
            // array, then copies 6; a write that exactly fills the array stays held until the next
            // write or finish.
            for (int remaining = size; remaining > 0; remaining -= chunk)
            {
                if (count >= bufferSize)
                    flushBuffer();
                chunk = remaining;
                if (remaining > bufferSize - count)
                    chunk = bufferSize - count;
                System.arraycopy(b, counter, buffer, count, chunk);
                counter += chunk;
                count += chunk;
        }
    }
}
