// Stand-in for the platform's data loader: reads a model (types and elements) from a text file
// into the environment's MetaModelManager and KernelManager, and prints the elements in the
// same form. Lines are "key : value" pairs; "#" starts a comment; names may hold spaces.
//   type Part
//     partNo : String
//     due : Date : dd.MM.yyyy      (optional third field: the default format)
//     children : Part*             (* marks a to-many relation)
//   element p1 : Part
//     partNo : 4711
//     children : p2, p3            (relations name element ids; dates are yyyy-MM-dd)
package de.evbenia.persistence.repository;

import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TextModelLoader implements IDataLoader {

  private final MetaModelManager mmm;
  private final ModelKernelManager kernel;

  public TextModelLoader(Environment env) {
    mmm = (MetaModelManager) env.getComponent("MetaModelManager");
    kernel = (ModelKernelManager) env.getComponent("KernelManager");
  }

  @Override
  public void load(Reader reader) throws IOException {
    List<String[]> lines = new ArrayList<String[]>();
    for (String line : new BufferedReader(reader).lines().collect(Collectors.toList())) {
      line = line.replaceAll("#.*", "").trim();
      if (line.isEmpty()) continue;
      String[] fields = (line.endsWith(" :") ? line + " " : line).split(" : ", -1);
      if (fields.length == 1 && line.startsWith("type ")) fields = new String[] { "type", line.substring(5).trim() };
      else if (fields[0].startsWith("element ")) fields = new String[] { "element", fields[0].substring(8).trim(), fields[1].trim() };
      for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
      lines.add(fields);
    }
    // types first, so that properties and elements may name types defined further down
    for (String[] f : lines) {
      if (f[0].equals("type")) mmm.addType(new TypeDefinition(f[1]));
    }
    TypeDefinition td = null;
    TypedElement te = null;
    List<Object[]> relations = new ArrayList<Object[]>();
    for (String[] f : lines) {
      if (f[0].equals("type")) {
        td = mmm.getType(f[1]);
        te = null;
      } else if (f[0].equals("element")) {
        te = kernel.getTypeManager(type(f[2])).newElement();
        te.id = f[1];
        td = null;
      } else if (f.length < 2) {
        throw new IOException("Not a 'key : value' line: " + String.join(" : ", f));
      } else if (td != null) {
        boolean toMany = f[1].endsWith("*");
        PropertyDefinition pd = new PropertyDefinition(f[0], type(toMany ? f[1].substring(0, f[1].length() - 1) : f[1]), toMany);
        if (f.length > 2) pd.defltFormat = f[2];
        td.properties.add(pd);
      } else if (te != null) {
        PropertyDefinition pd = te.getType().getProperty(f[0]);
        if (pd == null) throw new IOException("No property " + f[0] + " in " + te.getType());
        if (pd.getType().isBaseType()) te.getValues(pd).add((IElement) pd.adaptValue(f[1]));
        else relations.add(new Object[] { te, pd, f[1] });
      } else {
        throw new IOException("A property outside a type or element: " + f[0]);
      }
    }
    for (Object[] r : relations) {
      for (String id : ((String) r[2]).split(",")) {
        TypedElement target = kernel.getElement(id.trim());
        if (target == null) throw new IOException("No element " + id.trim());
        ((TypedElement) r[0]).getValues((PropertyDefinition) r[1]).add(target);
      }
    }
    Notifier.notify(ALL_DATA_LOADED);
  }

  private TypeDefinition type(String name) throws IOException {
    TypeDefinition td = mmm.getType(name);
    if (td == null) throw new IOException("No type " + name);
    return td;
  }

  /** The elements of the model in the form that load reads. */
  public String print() {
    StringBuilder sb = new StringBuilder();
    for (TypeDefinition td : mmm.getTypes()) {
      if (td.isBaseType()) continue;
      for (TypedElement te : kernel.getTypeManager(td).getElements()) {
        sb.append("element ").append(te.id).append(" : ").append(td.getName()).append('\n');
        te.values.forEach((pd, values) -> {
          if (values.isEmpty()) return;
          List<String> texts = new ArrayList<String>();
          for (IElement v : values) texts.add(v instanceof TypedElement ? v.getStringValue() : String.valueOf(v.getValue()));
          sb.append("  ").append(pd.name).append(" : ").append(String.join(", ", texts)).append('\n');
        });
      }
    }
    return sb.toString();
  }
}
