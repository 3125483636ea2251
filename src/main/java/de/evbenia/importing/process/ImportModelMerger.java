/*
 * Writes prepared import lines into the model as one background task. applyToModel(List) starts
 * the task, switches the user to the import admin role, opens an import history transaction and
 * hands each root line to applyToModel(LineWrapper), which recurses into child lines. For every
 * column mapping that applies to a line, it creates missing intermediate elements and runs the
 * element cascade evaluator. Problems are gathered in one cover message instead of stopping the
 * run. newElementsCache is cleared per run and shared across lines, so wrappers with equal merge
 * keys reuse one new element; the canceled flag is read between lines.
 */
package de.evbenia.importing.process;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportModelMerger {

  /**
   * Number of root lines between timing printouts when PEFORMANCE_TEST is on.
   */
  public static final int INFO_STEP = 1000;

  public static boolean PEFORMANCE_TEST = false;

  /**
   * Instance field, so listeners must register with this merger's own event; it fires after every
   * run, including cancelled ones.
   */
  public final EventType DATA_MERGED = new EventType();

  /**
   * Links to other components
   */
  private final ImportDataManager dataMgr;

  private final Environment env;

  /**
   * Feedback
   */
  private boolean changesApplied;

  /**
   * For intermediate results, which didn't match every existing element separately.
   */
  private Map<String, TypedElement> newElementsCache = new HashMap<String, TypedElement>();

  /**
   * Non-null while a run is in progress; cleared in the task's finally block so a new run can
   * start.
   */
  private Task mergeTask;

  /**
   * Set by cancelImport and reset at the start of each run; checked before and after each line is
   * processed.
   */
  private boolean canceled;

  protected Message problems;

  public ImportModelMerger(ImportDataManager dataMgr, Environment env) {
    this.dataMgr = dataMgr;
    this.env = env;
  }

  /**
   * Components are looked up in the environment by name on every call rather than held in fields.
   */
  public ModelKernelManager getKernelManager() {
    return (ModelKernelManager) env.getComponent("KernelManager");
  }

  public ElementEditingManager getEditor() {
    return (ElementEditingManager) env.getComponent("ElementEditor");
  }

  public ModelHistoryManager getHistoryManager() {
    return (ModelHistoryManager) env.getComponent("HistoryManager");
  }

  private CurrentUserManager getCurrentUserManager() {
    return (CurrentUserManager) env.getComponent("CurrentUserManager");
  }

  public void cancelImport() {
    canceled = true;
  }

  public void applyToModel(final List<LineWrapper> rootElements) {
    // A second call while a run is active is ignored rather than queued.
    if (mergeTask != null) return;// one import at a time
    canceled = false;

    ExecutionEngine.execute(mergeTask = new Task(I18NKeys.mergeData, true) {
      @Override
      public void execute() {

        long start = System.currentTimeMillis();
        long avg = 0;

        newElementsCache.clear();
        // The total count drives the progress bar; each line visited steps it once, even lines
        // skipped afterwards.
        startProgressTask(I18NKeys.applyChanges, dataMgr.getNumberOfElements(rootElements));

        CurrentUserManager cum = getCurrentUserManager();
        // The previous role is saved so the finally block can restore it after the import ran as
        // admin.
        Role oldRole = cum.currentRole;
        cum.setAdminForImport();
        getHistoryManager().startImportTransaction();

        Message problems = Message.createCoverMessage(ImportModelMerger.this, I18NKeys.problems);
        try {
          changesApplied = true;
          int counter = 0;
          for (LineWrapper line : rootElements) {
            try {
              long time = System.currentTimeMillis();
              applyToModel(line, problems, this);
              // Cancellation undoes the open transaction and stops the loop; the finally block
              // still commits, restores the role and notifies.
              if (ImportModelMerger.this.canceled) {
                getHistoryManager().rollbackCurrentTransaction();
                break;
              }
              time = System.currentTimeMillis() - time;
              avg += time;

              if (PEFORMANCE_TEST) {
                counter++;
                // With INFO_STEP 1000, after 1000 lines avg holds their summed times, so dividing
                // by 1000 gives the per-line mean before avg is reset.
                if (counter % INFO_STEP == 0) {
                  System.out.println(counter + " root lines merged in "
                      + (System.currentTimeMillis() - start) + " ms. line-average:" + (avg / INFO_STEP));
                  avg = 0;
                }
              }
            } catch (Exception e) {
              // An exception in one root line is recorded and the loop moves on to the next line.
              problems.addError(I18NKeys.importError, e);
            }
          }

          if (!problems.isEmpty()) {
            // Severity is raised and the message logged only when some error was collected.
            problems.severity = 1;
            Logger.logMessage(problems);
          }
        } finally {
          getHistoryManager().commitTransaction();
          cum.setCurrentRole(oldRole);

          mergeTask = null;

          if (PEFORMANCE_TEST) System.out.println("elements merged in "
              + (System.currentTimeMillis() - start) + " ms. ");

          Notifier.notify(DATA_MERGED);
        }
      }
    });
  }

  public boolean isChangesApplied() {
    return changesApplied;
  }

  public void applyToModel(LineWrapper line, Message problems, Task task) {
    if (task != null) task.stepProgress();

    // Ignored and suspect lines, lines with unresolved raw candidates, and any line after
    // cancellation are left untouched, children included.
    if (line.ignored) return;
    if (line.suspect) return;
    if (!line.getRawCandidates().isEmpty() || canceled) return;

    if (line.deleted) {// check for removal of relation between existing and ignored candidate
      // A deleted line whose related line sits under the same parent needs no unrelate.
      if (line.related != null && line.related.getParent() == line.getParent()) return;
      // Walks up from this line's base to the parent line's base. If the parent's base is not on
      // that chain, the result is null and the unrelate below fails into problems.
      ImportElementWrapper child = getFirstChildOfParent(line);
      // Unrelate the element related to the first child of the parent (which should either be
      // ignored or have the line
      // as the related element ( <=> where the existing element(s) of this element stand)
      try {
        PropertyHandler.unrelate((TypedElement) child.getElement(), line.base.segment.getPd(),
            line.getActualBaseElement());
      } catch (Exception e) {
        problems.addError(I18NKeys.cannotUnrelate, e);
      }
      return;
    }
    // Lines already removed earlier add nothing further.
    if (line.wasDeleted) return;

    TypeDefinition td = line.getType();
    EvaluationContext ctx = line.base.segment.lineContext;
    ImportElementWrapper wrapper;

    // Passing true creates the base chain even where merge mappings forbid new elements.
    createIntermediateElements(line.base, true);

    PropertyMapping pm;
    for (ColumnMapping cMapping : dataMgr.columns) {
      pm = cMapping.getPropertyMapping(td);
      if (pm == null || !pm.isValidPath()) continue;// this is no relevant mapping for this line
      // Check-only mappings on base-type segments are not written.
      if (pm.path.getSegmentType().isBaseType() && pm.dontImport) continue;
      final CellWrapper cell = line.getCell(cMapping);
      if (cell == null) continue;
      wrapper = cell.getElementWrapper();
      IElement value = cell.getCurrentConverted();
      try {
        // Execute property evaluation instruction
        PropertyDefinition pd = cell.cascade.segment.getPd();
        // A path with no property definition is turned into a WrongPath evaluation error, which
        // the catch below records with the line number.
        if (pd == null) throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath,
            cell.cascade.segment.operand));

        // Non-base wrappers with direct merge criteria are merged through their wrapper; all other
        // cells are evaluated straight from their own cascade.
        if (!wrapper.segment.isLineBase() && cell.hasDirectMergeCriteria()) {
          // To-Many property handling
          boolean after = true;
          EvaluationResultSegment previous = null;
          pd = wrapper.segment.getPd();
          // To-many properties take each valid value in turn: existing or already created elements
          // are evaluated in place, others get a new element.
          if (pd != null && pd.isToMany()) {
            List<IElement> valids = line.getValids(wrapper);
            List<TypedElement> existing = wrapper.getExisting(dataMgr.ctx);// can be changed
            for (IElement te : valids) {
              if (te instanceof TypedElement) {// was existing or newly created
                wrapper.segment.setElement(te);
                Evaluator.executeElementCascade(wrapper.segment, previous, after, false, true, ctx);
              } else {
                if (!wrapper.canCreateNewElements()) continue;// restricted by an mergeMapping
                // possible intermediates of existing element could be missing, so merge like new
                // element with some specialized mergeKey
                wrapper.mergeKey = wrapper.segment.getType().getName() + "," + te.getStringValue()
                    + ",";
                // middle/base object we wanted to import currently must be inserted, so it
                // corresponds to existing object
                wrapper.setAutoAssigned(true);
                // Clearing the element lets createIntermediateElements below attach a new or
                // cached element to this wrapper.
                wrapper.segment.setElement(null);
                cell.cascade.setElement(te);
                createIntermediateElements(wrapper, false);
                Evaluator.executeElementCascade(cell.cascade.segment, previous, after, false, true,
                    ctx);
                // Uses the element now on the wrapper, so removal from existing and the previous
                // chain refer to the created element.
                te = wrapper.segment.getElement();
              }
              // Each handled element is taken out of the wrapper's existing list.
              existing.remove(te);
              // previous carries the last handled element into the next cascade call.
              if (previous == null) previous = new EvaluationResultSegment((TypedElement) te);
                else previous.setElement(te);
              after = true;
            }
          } else {
            // When the wrapper's top element is marked as an empty relation, it was unrelated and
            // nothing is evaluated here.
            if (!unrelateEmptyElements(line, wrapper, problems)) {
              // value conversion has to be made in any case, also if element is assigned!!
              if (pd != null || wrapper == line.base)
                if (createIntermediateElements(wrapper, false)) {
                  // With a merge key, evaluation starts from the cell's cascade holding the
                  // converted value instead of the wrapper.
                  if (wrapper.mergeKey != null) {
                    cell.cascade.setElement(value);
                    wrapper = cell.cascade;
                  }
                  Evaluator
                      .executeElementCascade(wrapper.segment, null, true, false, true, ctx);
                }
            }
          }
        } else {
          cell.cascade.setElement(value);
          if (!unrelateEmptyElements(line, cell.cascade, problems)) {
            if (createIntermediateElements(cell.cascade, false)) Evaluator.executeElementCascade(
                cell.cascade.segment, null, true, false, true, ctx);
          }
        }
      } catch (Exception e) {
        problems.addError(new I18NMessage(I18NKeys.importErrorLine, line.getIndex() + 1, pm.path),
            e);
      }
    }
    // Children are merged after the parent so their intermediates can hang on elements the parent
    // created.
    for (LineWrapper child : line.getChildren()) {
      if (canceled) return;
      applyToModel(child, problems, task);
    }
  }

  private boolean unrelateEmptyElements(LineWrapper line, ImportElementWrapper wrapper,
      Message problems) {
    // Walks up to the wrapper directly below the line's base, e.g. from a cell on fna.code up to
    // the fna wrapper.
    while (wrapper != null && wrapper.parent != null && wrapper.parent != line.base)
      wrapper = wrapper.parent;
    // Only an empty-relation merge key makes this method claim the wrapper; otherwise the caller
    // continues normally.
    if (wrapper == null || !ImportElementWrapper.EMPTY_RELATION.equals(wrapper.mergeKey)) return false;
    // The unrelate runs only when an element is assigned, but true is returned either way so no
    // value is written.
    if (wrapper.getElement() != null) {
      TypedElement first = wrapper.parent != null ? wrapper.parent.segment.getTypedElement() : null;
      TypedElement second = wrapper.segment.getTypedElement();
      PropertyDefinition pd = wrapper.segment.getPd();
      try {
        PropertyHandler.unrelate(first, pd, second);
      } catch (EvaluationException e) {
        problems.addError(I18NKeys.cannotUnrelate, e);
      }
    }
    return true;
  }

  /**
   * Walks up to the root and creates the missing non-base elements. Returns false if an element
   * is still empty or an existing element must not be related.
   */
  private boolean createIntermediateElements(ImportElementWrapper wrapper, boolean isBase) {
    boolean stillEmpty = false;
    for (; wrapper != null; wrapper = wrapper.parent) {
      if (wrapper.getElement() == null) {
        TypeDefinition td = wrapper.segment.getType();
        // Base-type segments hold values, not elements, so nothing is created for them.
        if (td.isBaseType()) continue; // do nothing
        // A restricted wrapper stays empty, but the loop continues so ancestors are still created.
        if (!isBase && !wrapper.canCreateNewElements()) stillEmpty = true;
          else {
            // maybe this element was already inserted for another line
            TypedElement te = null;
            String key = wrapper.mergeKey;
            if (ImportElementWrapper.EMPTY_RELATION.equals(key)) stillEmpty = true;// cant be propagated down
              else {// do not consider newElements for base elements
                // Auto-assign candidates always get their own new element and are never taken from
                // or put into the cache.
                if (!wrapper.isAutoAssignCandidate() && newElementsCache.containsKey(key)) {
                  te = newElementsCache.get(key);
                  wrapper.setElement(te);
                }
                if (te == null) {
                  te = getKernelManager().getTypeManager(td).newElement();
                  // A null key cannot be cached, so each such wrapper gets a fresh element.
                  if (key != null && !wrapper.isAutoAssignCandidate())
                    newElementsCache.put(key, te);
                  wrapper.setNewElement(te);
                }
              }
          }
      } else if (wrapper.parent != null && wrapper.dontRelate) return false;
    }
    return !stillEmpty;
  }

  /**
   * Returns the parent line's base wrapper when it lies on the chain above this line's base,
   * otherwise null.
   */
  private ImportElementWrapper getFirstChildOfParent(LineWrapper line) {
    ImportElementWrapper ref = line.getParent().base;
    ImportElementWrapper stepper = line.base;
    while (stepper != null && stepper != ref)
      stepper = stepper.parent;
    return stepper;
  }

}
