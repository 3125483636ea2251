/*
 * Wraps a list of raw column texts as an IElement. get returns the field at an index as a trimmed
 * StringElement, reading null as empty text. The value, type and number accessors return null or
 * false, and compareTo ranks any two elements equal. The string value joins the untrimmed fields
 * with ", ", so fields "a" and " b" give "a,  b".
 */
package de.evbenia.importing.entities;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

public class ImportedFields implements IElement {

  List<String> fields;

  public ImportedFields(List<String> fields ) {
    this.fields = fields;
  }
  
  public int size() {
    return fields.size();
  }
  
  public IElement get(int index) {
    String text = fields.get(index);
    return new StringElement(text != null ? text.trim() : "");
  }

  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public int compareTo(IElement o) {
    return 0;
  }

  public TypeDefinition getType() {
    return null;
  }

  @Override
  public boolean getBooleanValue() {
    return false;
  }

  public Number getNumberValue() {
    return null;
  }

  @Override
  public String getStringValue() {
    return toString();
  }

  public boolean isIntegerType() {
    return false;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public String toString() {
    return StringUtil.join(fields, ", ");
  }
}
