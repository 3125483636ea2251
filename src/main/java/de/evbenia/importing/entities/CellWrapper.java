/*
 * Holds one cell of an imported line and compares its value with what the model already contains.
 * A cell keeps three layers of value: the imported text, an optional edited text set through
 * setEditedValue, and, for numeric or boolean paths, a converted form of each. The getCurrent
 * methods prefer the edited layer. getOriginal evaluates the cell's path against the model through
 * Evaluator, and the private equals compares the layers with that original to drive isTextChanged,
 * isNotOriginalValue and isNotImportedValue. cascade links the cell to the wrapper of the element
 * it belongs to, and several checks return false while it is null.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

public class CellWrapper {

  /**
   * Separator used when several original values are joined into one text, so values formatted as a
   * and b become "a, b".
   */
  private static final String SEP = ", ";
  public final LineWrapper line;
  public final ColumnMapping cm;
  public final PropertyMapping pm;
  public IElement original;
  public IElement imported;
  /**
   * Read only through the getters, which fall back to imported while this is null.
   */
  public IElement importedConverted;
  private IElement edited;
  private IElement editedConverted;
  /**
   * When set, getOriginal returns this cell's imported value instead of evaluating the model.
   */
  public CellWrapper related;
  public ImportElementWrapper cascade;

  public CellWrapper(LineWrapper line, ColumnMapping cm, PropertyMapping pm, IElement imported) {
    this.line = line;
    this.cm = cm;
    this.pm = pm;
    this.imported = imported;
  }

  public boolean hasMergeCriteria() {
    if (pm != null && !pm.mergeMappings.isEmpty()) { return true; }
    return false;
  }

  public boolean hasDirectMergeCriteria() {
    ImportElementWrapper wrapper = getElementWrapper();
    // True only when the owning wrapper's merge mapping lists this cell's own property mapping.
    if (wrapper != null && wrapper.mm != null && wrapper.mm.mappings.contains(pm)) { return true; }
    return false;
  }

  public ImportElementWrapper getElementWrapper() {
    // A base-type cascade is a plain value, so the element it belongs to is its parent wrapper;
    // otherwise the cascade is itself the element wrapper.
    return (cascade != null && cascade.isBaseType()) ? cascade.parent : cascade;
  }

  public boolean isRelation() {
    // The cell counts as a relation when its cascade hangs under some wrapper other than the
    // line's base wrapper.
    if (cascade != null && cascade.parent != line.base) { return true; }
    return false;
  }

  public IElement getCurrentText() {
    return (edited != null) ? edited : imported;
  }

  public IElement getCurrentConverted() {
    // Each layer falls back to its unconverted text when no conversion was made.
    return (edited != null) ? getConvertedEdited() : getConvertedImported();
  }

  public IElement getConvertedImported() {
    return (importedConverted != null) ? importedConverted : imported;
  }

  private IElement getConvertedEdited() {
    return (editedConverted != null) ? editedConverted : edited;
  }

  public boolean isTextChanged(EvaluationContext ctx) {
    if (cascade != null && !equals(getOriginal(ctx), getCurrentConverted())) { return true; }
    return false;
  }

  public boolean isTextChangedForNew() {

    // Without line.orig there is no other line's cell to compare against.
    if (line.orig == null) { return false; }

    CellWrapper orig = line.orig.getCell(cm);
    if (cascade != null && orig != null && !equals(orig.getCurrentConverted(), getCurrentConverted())) { return true; }
    return false;
  }

  public boolean hasNoOrOtherRelation(EvaluationContext ctx) {
    if (isRelation()) {
      ImportElementWrapper wrapper = getElementWrapper();
      if (wrapper != null && !wrapper.hasElement() && wrapper.isDifferent(ctx)) { return true; }
    }
    return false;
  }

  public boolean isNotOriginalValue(EvaluationContext ctx) {

    // Decides whether the cell's value differs from the model, with separate rules for relation
    // cells matched by their own merge criteria and for all other cells.
    ImportElementWrapper wrapper = getElementWrapper();

    // TODO: check "" by imported.getValue() instead of String value?
    if (isRelation() && hasDirectMergeCriteria()) {
      // An empty original while the line has no element counts as unchanged. Otherwise a change
      // needs both a relation that differs from the existing one and an imported value that
      // differs from the original.
      IElement original = getOriginal(ctx);
      if ("".equals(original.getStringValue()) && !line.hasElement()) { return false; }
      if (wrapper != null && wrapper.isDifferent(ctx) && !equals(original, getConvertedImported())) { return true; }
    } else if ((wrapper == null || wrapper.hasElement()) && (pm == null || !pm.dontImport)) {
      // Only cells without a wrapper, or whose element exists, and whose mapping is imported are
      // checked. The value counts as changed only if it differs from the original in both its
      // current and its imported form, so an edit back to the original reads as unchanged.
      IElement original = getOriginal(ctx);
      if (!equals(original, getCurrentConverted()) && !equals(original, getConvertedImported())) { return true; }
    }
    return false;
  }

  public boolean isNotImportedValue() {
    if (edited != null && !equals(getConvertedEdited(), getConvertedImported())) { return true; }
    return false;
  }

  private boolean equals(IElement original, IElement current) {
    // A null original and a null current value count as equal.
    Object cValue = (current != null) ? current.getValue() : null;

    if (original == null && cValue == null) { return true; }

    // For base types, both sides are rendered by the mapping's formatter, and values that format
    // to the same text are equal. A segment original is first unwrapped to its element.
    TypeDefinition type = (cascade != null) ? cascade.getOperand().getResultingType() : null;
    if (type != null && type.isBaseType()) {
      original = (original instanceof EvaluationResultSegment) ? ((EvaluationResultSegment) original).getElement() : original;
      if (current != null && equalsFormatted(original, current)) { return true; }
      return false;
    }

    // For other types the values are compared by toString, with null taken as empty text, so a
    // missing value equals an empty one.
    Object oValue = (original != null) ? original.getValue() : null;
    oValue = (oValue != null) ? oValue : "";
    cValue = (cValue != null) ? cValue : "";
    return oValue.toString().equals(cValue.toString());
  }

  private boolean equalsFormatted(IElement original, IElement current) {
    IEvalResultFormatter formatter = getFormatter();
    String text1 = formatter.format(original);
    String text2 = formatter.format(current);
    return text1.equals(text2);
  }

  private IEvalResultFormatter getFormatter() {
    return (pm != null) ? pm.getFormatter() : FormatterFactory.DEFAULT;
  }

  public void resetToOriginalValue(EvaluationContext ctx) {
    // The formatted original is stored as edited text, so it passes through the same trimming and
    // conversion as user input.
    setEditedValue(getFormatter().format(getOriginal(ctx)));
  }

  public IElement getOriginal(EvaluationContext ctx) {

    // in case of relation provide possible position for editing as long as in base creation-mode
    if (this.related != null) { return related.imported; }

    // While some segment up the base chain has no element, the element already set on the cascade
    // stands in as the original.
    if (line.base.isNotConnected() && cascade != null && cascade.getElement() != null) { return cascade.getElement(); }

    List<IElement> origs = null;
    if (cascade != null && cascade.isBaseType()) {
      try {
        ImportElementWrapper wrapper = getElementWrapper();
        // Relation cells with merge criteria evaluate the mapping path from the line's base
        // segment, while others evaluate the cascade's operand from the wrapper's segment. An
        // evaluation error leaves origs null, which yields an empty StringElement.
        if (isRelation() && hasMergeCriteria()) {
          origs = Evaluator.evaluateElement(line.base.segment, pm.path, ctx);
        } else if (wrapper != null && wrapper.hasElement()) {
          origs = Evaluator.evaluateElement(wrapper.segment, cascade.segment.operand, ctx);
        }
      } catch (EvaluationException e) {}
    }
    return getJoinedElement(origs, getFormatter());
  }

  /**
   * Unlike getOriginal, this evaluates from the base segment whenever the wrapper has an element.
   * It returns null for non-base types or on an evaluation error.
   */
  public IElement getOriginalFromRoot(EvaluationContext ctx) {
    if (cascade != null && cascade.isBaseType()) {
      try {
        List<IElement> origs = null;
        ImportElementWrapper wrapper = getElementWrapper();
        if (wrapper != null && wrapper.hasElement()) {
          origs = Evaluator.evaluateElement(line.base.segment, pm.path, ctx);
        }
        return getJoinedElement(origs, getFormatter());
      } catch (EvaluationException e) {}
    }

    return null;
  }

  public static IElement getJoinedElement(List<? extends IElement> elements, IEvalResultFormatter formatter) {
    // Null or empty input gives an empty StringElement, and a single element is returned as is
    // without formatting.
    if (elements == null || elements.isEmpty()) {
      return new StringElement("");
    } else if (elements.size() == 1) {
      return elements.get(0);
    } else {
      List<String> texts = FormatterFactory.formatText(elements, formatter);
      return new StringElement(StringUtil.join(texts, SEP));
    }
  }

  public void resetToImportedValue() {
    // Only edited is cleared; a stale editedConverted is never read because the converted getter
    // checks edited first.
    edited = null;
  }

  public void setEditedValue(String value) {
    // Setting exactly the imported text drops the edit. The check uses the untrimmed value while
    // the stored edit is trimmed, so imported "5" with input " 5" keeps an edit of "5".
    if (imported != null && imported.getStringValue().equals(value)) {
      edited = null;
      editedConverted = null;
    } else {
      edited = new StringElement(value.trim());
      editedConverted = null;
      // Only numeric and boolean paths are parsed; a parse or adapt failure leaves editedConverted
      // null, so the edited text itself is compared.
      if (pm != null && (pm.path.isNumericType() || pm.path.isBooleanType())) {
        try {
          editedConverted = (IElement) pm.path.getResultingPropDef().adaptValue(pm.getFormatter().parse(edited.getStringValue()));
          if (editedConverted instanceof DateElement) {
            ((DateElement) editedConverted).formatter = (DateFormatter) pm.getFormatter();
          }
        } catch (Exception e) {}
      }
    }
  }

  @Override
  public String toString() {
    return (cascade != null) ? cascade.toString() : super.toString();
  }
}
