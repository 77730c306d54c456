package driven.management.rest.writer.disk.ring;

/**
 * Minimal queue contract; implementations notify the registered listener after each add and
 * remove.
 */
public interface ObjectQueue<T> {

    /** Returns the number of elements in this queue. */
    int size();

    /** Adds an entry to this queue. */
    void add(T entry);

    /** Returns the head of this queue. */
    T peek();

    /** Removes the head of this queue. */
    void remove();

    /** Sets the queue mutation listener. */
    void setListener(Listener<T> listener);

    /** Listens for queue mutation events. */
    interface Listener<T> {
        /** Called when a queue entry is added. */
        void onAdd(ObjectQueue<T> queue, T entry);

        /** Called when a queue entry is removed. */
        void onRemove(ObjectQueue<T> queue);
    }
}
