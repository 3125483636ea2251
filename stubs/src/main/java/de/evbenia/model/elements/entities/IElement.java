// Stand-in for the platform's IElement: a value or model element that rules evaluate to.
package de.evbenia.model.elements.entities;

public interface IElement extends Comparable<IElement> {

  Object getValue();

  boolean getBooleanValue();

  String getStringValue();

  /** True for the default value of the element's type ("", 0, false, the default date). */
  boolean isDefault();
}
