// Stand-in for the platform's Tag: one parsed XML element with its attributes and child elements.
package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A parsed XML element: its name, its attributes in document order and its child elements. */
public class Tag {

  public final String name;
  public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
  public final List<Tag> children = new ArrayList<>();

  public Tag(String name) {
    this.name = name;
  }
}
