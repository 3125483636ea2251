// Stand-in for the platform's NodeDefinition: maps one XML element to a class, its attributes to
// fields and its child element groups to List fields.
package de.evbenia.core.xml;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Describes how one XML element maps to an object; the tree is built in {@link XMLMemento#init()}. */
public class NodeDefinition {

  final String elementName;
  final Class<?> type;
  final String listField; // List field of the parent object holding these elements; null for the root
  final String valueAttribute; // for string nodes the attribute giving the list entry; else null
  final List<String[]> attributes = new ArrayList<>(); // {xmlName, fieldName} in declaration order
  final List<NodeDefinition> children = new ArrayList<>();

  public NodeDefinition(String elementName, Class<?> type) {
    this(elementName, type, null, null);
  }

  private NodeDefinition(String elementName, Class<?> type, String listField, String valueAttribute) {
    this.elementName = elementName;
    this.type = type;
    this.listField = listField;
    this.valueAttribute = valueAttribute;
  }

  /** Maps the attribute to the field of the same name. */
  public void addAttribute(String name) {
    addAttribute(name, name);
  }

  /** Maps the attribute xmlName to the field, getter or setter named after fieldName. */
  public void addAttribute(String xmlName, String fieldName) {
    attributes.add(new String[] {xmlName, fieldName});
  }

  /** Adds a group of child elements kept in the List field listFieldName; returns its definition. */
  public NodeDefinition addNode(String elementName, String listFieldName) {
    NodeDefinition child = new NodeDefinition(elementName, elementType(listFieldName), listFieldName, null);
    children.add(child);
    return child;
  }

  /** Adds a group of child elements whose attribute attributeName gives one entry of a {@code List<String>}. */
  public void addNode(String elementName, String attributeName, String listFieldName) {
    children.add(new NodeDefinition(elementName, String.class, listFieldName, attributeName));
  }

  NodeDefinition child(String name) {
    return children.stream().filter(child -> child.elementName.equals(name)).findFirst().orElse(null);
  }

  private Class<?> elementType(String listFieldName) {
    Field field = XMLMemento.findField(type, listFieldName);
    if (field != null && List.class.isAssignableFrom(field.getType())
        && field.getGenericType() instanceof ParameterizedType) {
      Type arg = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
      if (arg instanceof Class) return (Class<?>) arg;
    }
    throw new IllegalArgumentException("No List<T> field " + listFieldName + " in " + type.getName());
  }
}
