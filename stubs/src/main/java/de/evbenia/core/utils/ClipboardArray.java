// Stand-in for the platform's ClipboardArray: pasted text split into lines and fields.
package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ClipboardArray {

  private final List<List<String>> lines = new ArrayList<List<String>>();

  /** Splits the text at line ends and each line at the separator; blank lines are left out. */
  public ClipboardArray(String text, String separator) {
    for (String line : text.split("\r?\n")) {
      if (!line.isBlank()) lines.add(new ArrayList<String>(Arrays.asList(line.split(Pattern.quote(separator), -1))));
    }
  }

  public List<List<String>> getLines() {
    return lines;
  }
}
