package driven.management.rest.writer.disk.ring;

/**
 * Callback the ring queue consults before resizing its backing file; the returned length becomes
 * the file's new size.
 */
public interface FileSizeListener {

    /**
     * called when the ring queue needs to change the size of its file
     * @param currentLength the current length of the file
     * @param minNewLength the smaller length the ring queue could change the size to
     * @param maxNewLength the larger length the ring queue could change the size to
     * @return the new length of the file
     */
    int onSizeChange(int currentLength, int minNewLength, int maxNewLength);

}
