// Stand-in for the platform's BooleanElement: a truth value, e.g. the result of a comparison.
package de.evbenia.model.elements.entities;

public class BooleanElement extends ValueElement {

  public BooleanElement(boolean value) {
    super(value);
  }

  @Override
  public boolean isDefault() {
    return !getBooleanValue();
  }
}
