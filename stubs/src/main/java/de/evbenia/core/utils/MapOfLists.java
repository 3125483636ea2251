// Stand-in for the platform's MapOfLists: a map from keys to lists of values.
package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapOfLists<K, V> {

  private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  /** The values of the key, or an empty list. */
  public List<V> getElements(K key) {
    List<V> list = map.get(key);
    return list != null ? list : Collections.<V>emptyList();
  }

  public List<V> getList(K key) {
    return getElements(key);
  }

  public void put(K key, List<V> values) {
    map.put(key, values);
  }

  public void addElement(K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
  }

  /** True when any list holds the value. */
  public boolean containsValue(Object value) {
    for (List<V> list : map.values()) {
      if (list.contains(value)) return true;
    }
    return false;
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public void remove(Object key) {
    map.remove(key);
  }

  public void clear() {
    map.clear();
  }
}
