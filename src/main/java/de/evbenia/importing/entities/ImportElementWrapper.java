/*
 * Wraps one evaluation result segment of an import line, the element that the line creates or
 * matches, and records per-line decisions about it. Wrappers form a tree through parent, which the
 * type-only constructor leaves null for a root. fillValue and getExisting evaluate the wrapper's
 * operand from the parent segment to read model values. The assignToNew state and the
 * doAllowNewRelation flag record how a relation may point to new elements, and canUnassign,
 * canCreateNewElements and isDifferent combine them with the merge mapping and the mergeKey
 * markers.
 */
package de.evbenia.importing.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class ImportElementWrapper {

  /**
   * Values of assignToNew; 0 is the field's default, so a new wrapper starts with no assignment to
   * a new element.
   */
  private static final int NO_ASSIGN_TO_NEW = 0;
  private static final int ASSIGN_CANDIDATE = 1;
  private static final int DO_ASSIGN_TO_NEW = 2;

  /**
   * Marker values for mergeKey. canUnassign refuses when either is set, and isDifferent treats
   * EMPTY_RELATION as differing from any existing relation.
   */
  public static final String EMPTY_RELATION = "EMPTY_RELATION";
  public static final String WAS_EMPTY_RELATION = "WAS_EMPTY_RELATION";

  public boolean existingChecked; // for copying line: preceding existing checked

  public final ImportElementWrapper parent; // != null for filters and relations
  public final EvaluationResultSegment segment;
  public String mergeKey; // TODO: extra Object with predefined values
  private boolean doAllowNewRelation = true;

  // for relations (enables create new data as well as relating to new)
  private int assignToNew; // do assign to new element or assignment candidate
  private boolean autoAssigned; // no change by user -> adapt assignment if data changed
  public boolean keepMissing; // do not delete resulting relations although not being in imported lines
  public MergeMapping mm;
  public boolean dontRelate;

  public ImportElementWrapper(ImportElementWrapper parent, EvaluationResultSegment segment) {
    this.parent = parent;
    this.segment = segment;
  }

  public ImportElementWrapper(TypeDefinition td) {
    this.parent = null;
    this.segment = new EvaluationResultSegment(null, td);
  }

  public IOperand getOperand() {
    return segment.operand;
  }

  public boolean isBaseType() {
    return segment.getType().isBaseType();
  }

  public boolean hasFilter() {
    return getOperand().hasFilter() || getOperand().getNextSegment() instanceof IFilterFunction;
  }

  public boolean hasElement() {
    return (getElement() != null);
  }

  public IElement getElement() {
    return segment.getElement();
  }

  public boolean setElement(IElement te) {
    return segment.setElement(te);
  }

  public boolean setNewElement(IElement te) {
    // The new-value flag is set and multipleCandidates cleared only when the segment accepted the
    // element.
    boolean success = segment.setElement(te);
    if (success) {
      segment.hasNewValue = true;
      segment.multipleCandidates = false;
    }

    return success;
  }

  public void unsetElement() {
    segment.setElement(null);
  }

  // no element set in this segment or any of its parents
  public boolean isNotConnected() {
    // The walk starts at this wrapper's own segment, so a missing element here already counts.
    for (EvaluationResultSegment walker = segment; walker != null; walker = walker.getParent()) {
      if (walker.getElement() == null) { return true; }
    }

    return false;
  }

  public void fillValue(EvaluationContext ctx) {
    // Only base-type wrappers under a parent that has an element are filled. The first result is
    // taken, and an empty result or an error leaves the element unchanged. Under a parent without
    // an element, a value taken from the element that parent had before is dropped.
    if (isBaseType() && parent != null && !parent.hasElement()) {
      unsetElement();
    }
    if (isBaseType() && parent != null && parent.hasElement()) {
      try {
        List<IElement> result = Evaluator.evaluateElement(parent.segment, getOperand(), ctx);
        if (!result.isEmpty()) {
          setElement(result.get(0));
        }
      } catch (EvaluationException e1) {}
    }
  }

  public List<TypedElement> getExisting(EvaluationContext ctx) {
    List<TypedElement> result = new ArrayList<TypedElement>();
    try {
      List<IElement> list = new ArrayList<IElement>();
      // A root wrapper evaluates its operand on an empty input list. Results that are not
      // segments, or that carry no typed element, are skipped, and an evaluation error returns an
      // empty list.
      if (parent != null) {
        list.add(parent.segment);
      }
      List<IElement> existing = getOperand().evaluateSegment(list, ctx);
      for (IElement tew : existing) {
        if (!(tew instanceof EvaluationResultSegment)) { continue; }
        TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
        if (te != null) {
          result.add(te);
        }
      }

      return result;
    } catch (EvaluationException e) {}

    return result;
  }

  public boolean canCreateNewElements() {

    // New elements are blocked by the toggle, or when any mapping of the merge mapping is marked
    // dontImport.
    if (!doAllowNewRelation) { return false; }

    if (mm != null) {
      for (PropertyMapping pm : mm.mappings) {
        if (pm.dontImport) { return false; }
      }
    }

    return true;
  }

  public void allowNewRelation() {
    this.doAllowNewRelation = true;
  }

  public boolean switchNoNewRelationState() {
    // Returns true only when new relations have just been disallowed while an element is still
    // set.
    doAllowNewRelation = !doAllowNewRelation;

    if (!doAllowNewRelation && hasElement()) { return true; }

    return false;
  }

  public boolean isAssignToNewCandidate() {
    return assignToNew == ASSIGN_CANDIDATE;
  }

  public boolean isAssignToNew() {
    return assignToNew == DO_ASSIGN_TO_NEW;
  }

  public boolean isAutoAssigned() {
    return autoAssigned;
  }

  public boolean isAutoAssignCandidate() {
    return assignToNew == ASSIGN_CANDIDATE;
  }

  public void setAssignedToNew(boolean doit) {
    // Passing false gives the candidate state, not state 0; only unsetAssignedToNew returns to
    // state 0.
    this.assignToNew = doit ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
  }

  public void unsetAssignedToNew() {
    this.assignToNew = NO_ASSIGN_TO_NEW;
  }

  public void setAutoAssigned(boolean value) {
    this.autoAssigned = value;
  }

  public boolean canUnassign() {
    // Requires a merge mapping and permission to create, and then either an assigned element whose
    // mergeKey is neither marker, or an assignment to new. The && groups bind before ||.
    return mm != null && canCreateNewElements() && (hasElement() && !EMPTY_RELATION.equals(mergeKey) && !WAS_EMPTY_RELATION.equals(mergeKey) || isAssignToNew());
  }

  public boolean switchAssignedToNewState() {
    // Flips between candidate and assign-to-new once a state is set; in state 0 it changes nothing
    // and returns false.
    if (assignToNew != NO_ASSIGN_TO_NEW) {
      assignToNew = assignToNew == ASSIGN_CANDIDATE ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
      return true;
    }

    return false;
  }

  public Object getTypeName() {
    return segment.getType().getName();
  }

  @Override
  public String toString() {
    return segment.toString();
  }

  public boolean isDifferent(EvaluationContext ctx) {
    IElement element = getElement();
    List<TypedElement> existing = getExisting(ctx);
    // True when the set element is not among the existing model elements or is marked
    // EMPTY_RELATION, or when no element is set but the model has any. For example, no element and
    // one existing gives true.
    return (element != null && (!existing.contains(element) || EMPTY_RELATION.equals(mergeKey)) || element == null && !existing.isEmpty());
  }
}
