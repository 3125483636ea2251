package de.evbenia.importing.entities;

import de.evbenia.core.utils.MapOfLists;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One import row in a tree of rows. A row built with a non-null parent appends itself to that
 * parent's children, so the parent's order of construction is the order of its children.
 */
public class LineWrapper {

	private final LineWrapper parent;
	private List<LineWrapper> children = new ArrayList<LineWrapper>();
	private final int index;

	/**
	 * The {@link CellWrapper} objects related to this row, i.e. to the
	 * corresponding {@link ImportedFields}.
	 */
	private Map<ColumnMapping, CellWrapper> cells = new HashMap<ColumnMapping, CellWrapper>();

	/**
	 * Resulting valid row candidates per merge mapping.
	 */
	public MapOfLists<MergeMapping, IElement> valid = new MapOfLists<>();
	
	/**
	 * As {@link #valid}, but unrestricted.
	 */
	public MapOfLists<MergeMapping, IElement> validRaw = new MapOfLists<>();

	/**
	 * {@link MergeMapping} objects for which the associated instance can not be
	 * found.
	 */
	public List<MergeMapping> unassigned = new ArrayList<MergeMapping>();

	/**
	 * If <code>true</code>, this LineWrapper is seen as 'deleted'.
	 */
	public boolean deleted;
	/**
	 * Keeps the deleted flag given at construction, while deleted itself may be changed later.
	 */
	public final boolean wasDeleted;

	/**
	 * If <code>true</code>, the assignment was not correct.
	 */
	public boolean suspect;

	/**
	 * If <code>true</code>, this row is not imported.
	 */
	public boolean ignored;

	/** Indictaes a mismatch of the filter for the selected type. */
	public boolean typeFilterDoesNotMatch;

	/** Related {@link LineWrapper} for row merges. */
	public transient LineWrapper related;

	/** Related type definition. */
	private TypeDefinition td;

	/** The element path for child rows. */
	public NavigationSegment childPath;

	/** The element wrapper this row is based on. */
	public ImportElementWrapper base;

	/**
	 * The original {@link LineWrapper} if the object is a copy.
	 */
	public LineWrapper orig;

	public LineWrapper(LineWrapper parent, int index) {
		this(parent, false, index);
	}

	public LineWrapper(LineWrapper parent, boolean deleted) {
		this(parent, deleted, -1);
	}

	/**
	 * Rows built through the deleted-flag constructor get index -1.
	 */
	private LineWrapper(LineWrapper parent, boolean deleted, int index) {
		this.parent = parent;
		this.index = index;
		if (parent != null) {
			parent.children.add(this);
		}
		this.deleted = deleted;
		this.wasDeleted = deleted;
	}

	public LineWrapper getParent() {
		return parent;
	}

	/**
	 * Returns the base of the nearest earlier sibling that is not deleted, ignored or suspect.
	 * Returns null for a root row, for the first child, when every earlier sibling is skipped, or
	 * when this row is not in its parent's list (indexOf gives -1).
	 */
	public ImportElementWrapper getPredecessor() {
		if (parent != null) {
			List<LineWrapper> list = parent.children;
			int pos = list.indexOf(this);
			for (; pos > 0; pos--) {
				LineWrapper preceding = list.get(pos - 1);
				if (preceding.deleted || preceding.ignored || preceding.suspect) {
					continue;
				}
				return preceding.base;
			}
			return null;
		} else {
			return null;
		}
	}

	public List<LineWrapper> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void removeChild(LineWrapper child) {
		children.remove(child);
	}

	public int getIndex() {
		return index;
	}

	public TypeDefinition getType() {
		return td;
	}

	public void setType(TypeDefinition td) {
		this.td = td;
	}

	public boolean hasElement() {
		if (base != null && base.hasElement()) {
			return true;
		}
		return false;
	}

	/**
	 * A row counts as changed when it has a merge mapping but no element yet, or when any cell's
	 * relation differs. A text change counts only for cells whose property mapping is imported.
	 */
	public boolean isChanged(EvaluationContext ctx) {
		if (!hasElement() && base != null && base.mm != null) {
			return true;
		}
		for (CellWrapper cell : cells.values()) {
			if (cell.hasNoOrOtherRelation(ctx) || (!cell.pm.dontImport && cell.isTextChanged(ctx))) {
				return true;
			}
		}
		return false;
	}

	public TypedElement getActualBaseElement() {
		return base != null ? base.segment.getTypedElement() : null;
	}

	/**
	 * Clears the flag on base, on each cell's cascade chain up to but not including base, and then
	 * on all child rows recursively. Each cell's cascade must be non-null, because the do-while
	 * touches it before any check.
	 */
	public void resetExisitingChecked() {
		if (base == null) {
			return;
		}

		base.existingChecked = false;
		for (CellWrapper cell : cells.values()) {
			ImportElementWrapper stepper = cell.cascade;
			do {
				stepper.existingChecked = false;
				stepper = stepper.parent;
			} while (stepper != null && stepper != base);
		}

		for (LineWrapper child : children) {
			child.resetExisitingChecked();
		}
	}

	public CellWrapper getCell(ColumnMapping mapping) {
		return cells.get(mapping);
	}

	public Collection<CellWrapper> getAllCellWrappers() {
		return cells.values();
	}

	public void addCell(ColumnMapping mapping, CellWrapper cell) {
		cells.put(mapping, cell);
	}

	public IElement getCurrentText(ColumnMapping key) {
		CellWrapper cell = getCell(key);
		return cell != null ? cell.getCurrentText() : null;
	}

	public IElement getCurrentConverted(ColumnMapping key) {
		CellWrapper cell = getCell(key);
		return cell != null ? cell.getCurrentConverted() : null;
	}

	/**
	 * Sets the original imported value to the field having the given column
	 * mapping.
	 * 
	 * @param mapping
	 *            the column mapping
	 * @param ctx
	 *            the evaluation context
	 */
	public void resetToOriginalValue(ColumnMapping mapping, EvaluationContext ctx) {
		CellWrapper cell = getCell(mapping);
		if (cell != null) {
			cell.resetToOriginalValue(ctx);
			if (cell.hasDirectMergeCriteria()) {
				cell.getElementWrapper().setAutoAssigned(false);
			}
		}
	}

	/**
	 * Sets the original imported value to the field having the given column
	 * mapping, independly of the parsing status.
	 * 
	 * @param mapping
	 *            the column mapping
	 */
	public void resetToImportedValue(ColumnMapping mapping) {
		CellWrapper cell = getCell(mapping);
		if (cell != null) {
			cell.resetToImportedValue();
		}
	}

	/**
	 * Checks if there are non-filtered candidates for the given column mapping.
	 * 
	 * @param wrapper
	 *            the mapping for the column
	 * @return <code>true</code> if candidates were found
	 */
	public boolean hasValids(ImportElementWrapper wrapper) {
		return valid.containsKey(wrapper.mm);
	}

	/**
	 * Filters existing elements out.
	 * 
	 * @param wrapper
	 *            the mapping for the column
	 * @param ctx
	 *            the evaluation context
	 * @return list of candidates
	 */
	public List<IElement> getValidCandidates(ImportElementWrapper wrapper, EvaluationContext ctx) {
		// The result is empty when wrapper is null or already has an element. Otherwise it holds
		// the valid candidates minus those already existing.
		List<IElement> result = new ArrayList<IElement>();
		if (wrapper != null && !wrapper.hasElement()) {
			List<IElement> va = getValids(wrapper);
			List<TypedElement> ex = wrapper.getExisting(ctx);
			for (IElement te : va) {
				if (ex != null && ex.contains(te)) {
					continue;
				}
				result.add(te);
			}
			return result;
		}
		return result;
	}

	public List<IElement> getValidsIfNotUnassigned(ImportElementWrapper wrapper) {
		// The result is empty when the type filter failed or the wrapper's merge mapping is marked
		// unassigned.
		if (wrapper == null || typeFilterDoesNotMatch || unassigned.contains(wrapper.mm)) {
			return Collections.emptyList();
		} else {
			return getValids(wrapper);
		}
	}

	public List<IElement> getValids(ImportElementWrapper wrapper) {
		// A null wrapper looks up the null key.
		return valid.getElements(wrapper != null ? wrapper.mm : null);
	}
	
	public List<IElement> getRawCandidates() {
		MergeMapping mm = base != null ? base.mm : null;
		// The result is empty without a base merge mapping or when that mapping is unassigned.
		if (mm == null || unassigned.contains(mm)) {
			return Collections.emptyList();
		}
		return validRaw.getElements(mm);
	}

	/**
	 * The current element stays valid if it is among the valid candidates, passes the operand's
	 * filter over the existing elements, or passes a filter function that is the next segment. An
	 * evaluation error in a check counts as no match.
	 */
	public boolean checkStillValid(ImportElementWrapper wrapper, EvaluationContext ctx) {
		Object element = wrapper.getElement();
		if (element != null) {
			List<IElement> va = getValids(wrapper);
			if (va != null && va.contains(element)) {
				return true;
			}
			if (wrapper.getOperand().hasFilter()) {
				try {
					List<IElement> list = new ArrayList<>();
					list.addAll(wrapper.getExisting(ctx));
					List<IElement> result = wrapper.getOperand().getFilter().evaluate(list, ctx);
					if (result.contains(element)) {
						return true;
					}
				} catch (EvaluationException e) {
				}
			}
			if (wrapper.getOperand().getNextSegment() instanceof IFilterFunction) {
				try {
					List<IElement> list = new ArrayList<>();
					list.addAll(wrapper.getExisting(ctx));
					List<IElement> result = ((IFilterFunction) wrapper.getOperand().getNextSegment()).evaluate(list, ctx);
					if (result.contains(element)) {
						return true;
					}
					return false;
				} catch (EvaluationException e) {
				}
			}
		}
		return false;
	}
}
