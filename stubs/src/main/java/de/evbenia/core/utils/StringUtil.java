// Stand-in for the platform's StringUtil: joins texts with a separator.
package de.evbenia.core.utils;

import java.util.Arrays;
import java.util.List;

public class StringUtil {

  public static String join(List<String> texts, String separator) {
    return String.join(separator, texts);
  }

  public static String join(String[] texts, String separator) {
    return join(Arrays.asList(texts), separator);
  }
}
