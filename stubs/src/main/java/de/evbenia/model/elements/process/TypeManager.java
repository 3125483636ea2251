// Stand-in for the platform's type manager: the elements of one model type.
package de.evbenia.model.elements.process;

import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {

  private final ModelKernelManager kernel;
  public final TypeDefinition td;
  public final List<TypedElement> elements = new ArrayList<TypedElement>();

  TypeManager(ModelKernelManager kernel, TypeDefinition td) {
    this.kernel = kernel;
    this.td = td;
  }

  public List<TypedElement> getElements() {
    return elements;
  }

  /** Creates an element of the type with a new id and adds it to the model. */
  public TypedElement newElement() {
    TypedElement te = new TypedElement(td, kernel.newId());
    elements.add(te);
    return te;
  }
}
