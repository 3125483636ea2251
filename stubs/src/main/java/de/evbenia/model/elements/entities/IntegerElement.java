// Stand-in for the platform's IntegerElement: a whole number.
package de.evbenia.model.elements.entities;

public class IntegerElement extends ValueElement {

  public IntegerElement(int value) {
    super(value);
  }

  @Override
  public boolean isDefault() {
    return (Integer) value == 0;
  }
}
