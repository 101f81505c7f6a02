package main;

/**
 * Thread that scrolls the selected label of the list.
 */
final class RefreshThread extends Thread {
    private final ListCanvas canvas;

    RefreshThread(ListCanvas parent) {
        this.canvas = parent;
    }

    public void run() {
        while (ListCanvas.isRunning(canvas)) {
            // If selected label is truncated
            if (ListCanvas.checkSelectedTruncated(canvas)) {
                ListCanvas.scrollLabel(canvas, ListCanvas.nextKeyRepeat(canvas));
                canvas.repaint();
            }
            // Otherwise reset the scrolled label after a pause
            else if (ListCanvas.getKeyRepeatCount(canvas) > 0) {
               
               try
                {
                   Thread.sleep(500);
               } catch (InterruptedException ex0) {}
               
               
                ListCanvas.scrollLabel(canvas, ListCanvas.resetKeyRepeat(canvas));
                canvas.repaint();
               
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {}
        }
    }
}
