// Stand-in for the platform's value elements: a base-type value, equal to another of the same
// class and value.
package de.evbenia.model.elements.entities;

import java.util.Objects;

public abstract class ValueElement implements IElement {

  protected final Object value;

  protected ValueElement(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public boolean getBooleanValue() {
    return Boolean.TRUE.equals(value);
  }

  @Override
  public String getStringValue() {
    return String.valueOf(value);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public int compareTo(IElement o) {
    if (o != null && o.getClass() == getClass()) return ((Comparable) value).compareTo(o.getValue());
    return getStringValue().compareTo(o != null ? o.getStringValue() : "");
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && Objects.equals(value, ((ValueElement) obj).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return getStringValue();
  }
}
