package driven.common.util.collect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is to provide a Map where the iteration order is by order of new added items.
 */
public class PutOrderMap<K, V> extends LinkedHashMap<K, V> {

  public PutOrderMap(
      int initialCapacity,
      float loadFactor) {

    super(initialCapacity, loadFactor);
  }

  public PutOrderMap(
      int initialCapacity) {

    super(initialCapacity);
  }

  public PutOrderMap() {
  }

  public PutOrderMap(
      Map<? extends K, ? extends V> m) {

    super(m);
  }

  /**
   * With accessOrder true, LinkedHashMap also moves entries on get, so iteration is no longer
   * purely by put order.
   */
  public PutOrderMap(
      int initialCapacity,
      float loadFactor,
      boolean accessOrder) {

    super(initialCapacity, loadFactor, accessOrder);
  }

  /**
   * Call LinkedHashMap.remove() and LinkedHashMap.put() to put key and value LAST.
   * if the key already exists in the map.
   *
   * @param key   the key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   * @return the previous value associated with the key, or null
   */
  @Override
  public V put(K key, V value) {

    // Removing first drops the existing entry, so the following put appends the key at the end of
    // the iteration order instead of keeping its old slot.
    final V remove = super.remove(key);
    super.put(key, value);
    return remove;
  }

  /**
   * Call LinkedHashMap.put() only. Which will keep the existing position of the key if the key already exists.
   *
   * @param key   the key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   * @return the previous value associated with the key, or null
   */
  public V putNew(K key, V value) {

    // Keeps an existing key in its original position and only replaces the value.
    return super.put(key, value);
  }

}
