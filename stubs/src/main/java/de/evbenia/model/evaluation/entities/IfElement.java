// Stand-in for the platform's IfElement: the chosen branch of a conditional result. The
// stand-in rule language has no conditionals, so the evaluator never produces one.
package de.evbenia.model.evaluation.entities;

import de.evbenia.model.elements.entities.IElement;

public class IfElement implements IElement {

  private final IElement element;

  public IfElement(IElement element) {
    this.element = element;
  }

  public IElement getElement() {
    return element;
  }

  @Override
  public Object getValue() {
    return element.getValue();
  }

  @Override
  public boolean getBooleanValue() {
    return element.getBooleanValue();
  }

  @Override
  public String getStringValue() {
    return element.getStringValue();
  }

  @Override
  public boolean isDefault() {
    return element.isDefault();
  }

  @Override
  public int compareTo(IElement o) {
    return element.compareTo(o);
  }
}
