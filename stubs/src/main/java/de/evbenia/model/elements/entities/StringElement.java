// Stand-in for the platform's StringElement: a text value.
package de.evbenia.model.elements.entities;

public class StringElement extends ValueElement {

  public StringElement(String value) {
    super(value != null ? value : "");
  }

  @Override
  public boolean isDefault() {
    return "".equals(value);
  }
}
