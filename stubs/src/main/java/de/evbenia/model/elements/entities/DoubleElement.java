// Stand-in for the platform's DoubleElement: a decimal number.
package de.evbenia.model.elements.entities;

public class DoubleElement extends ValueElement {

  public DoubleElement(double value) {
    super(value);
  }

  @Override
  public boolean isDefault() {
    return (Double) value == 0;
  }
}
