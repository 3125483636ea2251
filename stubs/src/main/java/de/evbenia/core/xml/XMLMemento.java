// Stand-in for the platform's XMLMemento: saves an object tree as XML and loads it back by
// reflection, driven by the NodeDefinition tree returned from init().
package de.evbenia.core.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base class of XML mementos; subclasses describe the mapping in {@link #init()}. */
public abstract class XMLMemento {

  private static final String NL = "\r\n";
  private static final String CHARS = "\"><&'+";
  private static final List<String> ENTITIES = List.of("quot", "gt", "lt", "amp", "apos", "plus");
  private static final String NAME = "[\\w.:-]+";
  /** Groups: 1 end tag name; 2 start tag name, 3 its attributes, 4 "/" if self-closing. */
  private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<\\?.*?\\?>|</(" + NAME + ")\\s*>|<(" + NAME
      + ")((?:\\s+" + NAME + "\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>", Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("(" + NAME + ")\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
  private NodeDefinition rootDefinition;

  /** Returns the definition of the root element; called once per memento. */
  protected abstract NodeDefinition init();

  /** Called after loading with the parsed root tag and the created root object. */
  protected void afterLoad(Tag rootTag, Object root) {}

  private synchronized NodeDefinition definition() {
    if (rootDefinition == null) rootDefinition = init();
    return rootDefinition;
  }

  /** Reads the XML from the reader, closes it and returns the created root object. */
  public Object loadAndInstantiate(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    try (Reader in = reader) {
      char[] buffer = new char[8192];
      for (int n; (n = in.read(buffer)) >= 0;) text.append(buffer, 0, n);
    }
    NodeDefinition def = definition();
    Tag rootTag = parse(text.toString());
    if (!rootTag.name.equals(def.elementName)) {
      throw new IOException("Expected root element <" + def.elementName + "> but found <" + rootTag.name + ">");
    }
    Object root;
    try {
      root = instantiate(def, rootTag);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IOException("Cannot load <" + def.elementName + ">: " + e, e);
    }
    afterLoad(rootTag, root);
    return root;
  }

  /** Writes the root object as XML to the writer and closes it. */
  public void save(Object root, Writer writer) throws IOException {
    try (Writer out = writer) {
      out.write(marshal(root));
    }
  }

  /** Returns the root object as XML text. */
  public String marshal(Object root) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(NL);
    try {
      write(sb, root, definition(), "");
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Cannot save " + root + ": " + e, e);
    }
    return sb.toString();
  }

  private static void write(StringBuilder sb, Object obj, NodeDefinition def, String indent)
      throws ReflectiveOperationException {
    sb.append(indent).append('<').append(def.elementName);
    for (String[] attribute : def.attributes) appendAttribute(sb, attribute[0], read(obj, attribute[1]));
    boolean open = false;
    for (NodeDefinition child : def.children) {
      Object list = read(obj, child.listField);
      for (Object item : (list != null) ? (Iterable<?>) list : List.of()) {
        if (item == null) continue;
        if (!open) sb.append('>').append(NL);
        open = true;
        if (child.valueAttribute == null) {
          write(sb, item, child, indent + "  ");
        } else {
          sb.append(indent).append("  <").append(child.elementName);
          appendAttribute(sb, child.valueAttribute, item);
          sb.append("/>").append(NL);
        }
      }
    }
    sb.append(open ? indent + "</" + def.elementName + ">" : "/>").append(NL);
  }

  /** Appends name="value" unless the value is null, false or empty. */
  private static void appendAttribute(StringBuilder sb, String name, Object value) {
    if (value == null || Boolean.FALSE.equals(value) || value.toString().isEmpty()) return;
    sb.append(' ').append(name).append("=\"");
    for (char c : value.toString().toCharArray()) {
      int i = CHARS.indexOf(c);
      if (i < 0) sb.append(c);
      else sb.append('&').append(ENTITIES.get(i)).append(';');
    }
    sb.append('"');
  }

  /** Gets the value by getter getXxx/isXxx if one exists, else by field; null if neither exists. */
  private static Object read(Object obj, String name) throws ReflectiveOperationException {
    Method getter = findMethod(obj.getClass(), "get" + capitalize(name));
    if (getter == null || getter.getReturnType() == void.class) {
      getter = findMethod(obj.getClass(), "is" + capitalize(name));
      Class<?> type = (getter != null) ? getter.getReturnType() : null;
      if (type != boolean.class && type != Boolean.class) getter = null;
    }
    if (getter != null) {
      getter.setAccessible(true);
      return getter.invoke(obj);
    }
    Field field = findField(obj.getClass(), name);
    if (field == null) return null;
    field.setAccessible(true);
    return field.get(obj);
  }

  private static Object instantiate(NodeDefinition def, Tag tag) throws ReflectiveOperationException {
    Constructor<?> constructor = def.type.getDeclaredConstructor();
    constructor.setAccessible(true);
    Object obj = constructor.newInstance();
    for (String[] attribute : def.attributes) {
      String value = tag.attributes.get(attribute[0]);
      if (value != null) assign(obj, attribute[1], value);
    }
    for (Tag childTag : tag.children) {
      NodeDefinition child = def.child(childTag.name);
      if (child == null) continue;
      if (child.valueAttribute == null) {
        list(obj, child.listField).add(instantiate(child, childTag));
      } else if (childTag.attributes.containsKey(child.valueAttribute)) {
        list(obj, child.listField).add(childTag.attributes.get(child.valueAttribute));
      }
    }
    return obj;
  }

  /** Sets the field of that name, else calls a setter setXxx(String); ignores the value if neither exists. */
  private static void assign(Object obj, String name, String value) throws ReflectiveOperationException {
    Field field = findField(obj.getClass(), name);
    Method setter = (field == null) ? findMethod(obj.getClass(), "set" + capitalize(name), String.class) : null;
    if (field != null) {
      field.setAccessible(true);
      field.set(obj, convert(value, field.getType()));
    } else if (setter != null) {
      setter.setAccessible(true);
      setter.invoke(obj, value);
    }
  }

  private static Object convert(String value, Class<?> type) {
    if (type == String.class) return value;
    if (type == int.class || type == Integer.class) return Integer.valueOf(value.trim());
    if (type == long.class || type == Long.class) return Long.valueOf(value.trim());
    if (type == double.class || type == Double.class) return Double.valueOf(value.trim());
    if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value.trim());
    throw new IllegalArgumentException("Unsupported field type " + type.getName());
  }

  /** Returns the List field of that name, creating the list when it is null. */
  @SuppressWarnings("unchecked")
  private static List<Object> list(Object obj, String name) throws ReflectiveOperationException {
    Field field = findField(obj.getClass(), name);
    if (field == null) throw new NoSuchFieldException(name);
    field.setAccessible(true);
    if (field.get(obj) == null) field.set(obj, new ArrayList<>());
    return (List<Object>) field.get(obj);
  }

  static Field findField(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getName().equals(name)) return field;
      }
    }
    return null;
  }

  private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredMethod(name, parameters);
      } catch (NoSuchMethodException e) {}
    }
    return null;
  }

  private static String capitalize(String name) {
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  /** Parses the text into tags; skips the prolog, comments and text, and checks the nesting. */
  private static Tag parse(String text) throws IOException {
    Deque<Tag> open = new ArrayDeque<>();
    Tag root = null;
    Matcher m = TOKEN.matcher(text);
    for (int pos = 0, lt; pos < text.length(); pos = m.end()) {
      lt = text.indexOf('<', pos);
      if (open.isEmpty() && !text.substring(pos, (lt < 0) ? text.length() : lt).isBlank()) {
        throw error(pos, "text outside the root element");
      }
      if (lt < 0) break;
      if (!m.region(lt, text.length()).lookingAt()) throw error(lt, "bad syntax");
      if (m.group(1) != null) {
        if (open.isEmpty() || !open.peek().name.equals(m.group(1))) throw error(lt, "unexpected </" + m.group(1) + ">");
        open.pop();
      } else if (m.group(2) != null) {
        if (root != null && open.isEmpty()) throw error(lt, "second root element");
        Tag tag = new Tag(m.group(2));
        for (Matcher a = ATTRIBUTE.matcher(m.group(3)); a.find();) {
          tag.attributes.put(a.group(1), decode((a.group(2) != null) ? a.group(2) : a.group(3)));
        }
        if (open.isEmpty()) root = tag;
        else open.peek().children.add(tag);
        if (m.group(4).isEmpty()) open.push(tag);
      }
    }
    if (!open.isEmpty()) throw new IOException("XML error: element <" + open.peek().name + "> is not closed");
    if (root == null) throw new IOException("XML error: no root element");
    return root;
  }

  /** Replaces the six named entities and numeric character references. */
  private static String decode(String text) throws IOException {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '&') {
        sb.append(text.charAt(i));
        continue;
      }
      int end = text.indexOf(';', i);
      String entity = (end > i) ? text.substring(i + 1, end) : "";
      try {
        if (ENTITIES.contains(entity)) sb.append(CHARS.charAt(ENTITIES.indexOf(entity)));
        else if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
        else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
        else throw new IllegalArgumentException();
      } catch (IllegalArgumentException e) {
        throw new IOException("XML error: bad entity in \"" + text + "\"");
      }
      i = end;
    }
    return sb.toString();
  }

  private static IOException error(int offset, String message) {
    return new IOException("XML error at offset " + offset + ": " + message);
  }
}
