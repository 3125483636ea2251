package de.evbenia.importing.entities;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class MergeMapping {

	public String pathRule = "";
	public String mappingString = "";

	public transient IOperand path;
	public transient List<PropertyMapping> mappings = new ArrayList<PropertyMapping>();

	/** The cached flag whether filters are considered. */
	public Boolean considerFilters;

	public TypeDefinition getMergeType() {
		return path != null ? path.getResultingType() : null;
	}

	/**
	 * Checks if the element path object <code>wrapper</code> is compatible with
	 * this merge mapping.
	 * 
	 * @param wrapper
	 *            the element path object
	 * @return <code>true</code> if compatible, <code>false</code> otherwise
	 */
	public boolean matches(ImportElementWrapper wrapper) {
		// Segments are compared from the last path segment backwards against the wrapper's parent
		// chain. Comparison stops when either side runs out, so a shorter chain on either side
		// still matches.
		if (isPathMatchingRequired()) {
			IOperand pStepper = getLastSegment(path);
			ImportElementWrapper estepper = wrapper;
			while (estepper != null && pStepper != null) {
				if (!pStepper.equalsSegment(estepper.getOperand())) {
					return false;
				}
				estepper = estepper.parent;
				pStepper = pStepper.getParent();
			}
			return true;
		} else {
			// Without path matching, only the segment type has to be the identical merge type
			// object.
			if (wrapper.segment.getType() == getMergeType()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Checks if the operand <code>estepper</code> is compatible with this
	 * merge mapping.
	 * 
	 * @param estepper
	 *            the operand
	 * @return <code>true</code> if compatible, <code>false</code> otherwise
	 */
	public boolean matches(IOperand estepper) {
		if (isPathMatchingRequired()) {
			IOperand pStepper = getLastSegment(path);
			while (estepper != null && pStepper != null) {
				// This variant compares operands with equals, not equalsSegment.
				if (!pStepper.equals(estepper)) {
					return false;
				}
				estepper = estepper.getParent();
				pStepper = pStepper.getParent();
			}
			return true;
		} else {
			if (estepper.getSegmentType() == getMergeType()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * True only when a path is set and its last regular segment is not a type segment.
	 */
	public boolean isPathMatchingRequired() {
		if (path != null && !getLastSegment(path).isTypeSegment()) {
			return true;
		}
		return false;
	}

	/**
	 * Follows getNextRegularSegment to its end; a null path gives null.
	 */
	private IOperand getLastSegment(IOperand path) {
		if (path == null) {
			return null;
		}
		IOperand next = path.getNextRegularSegment();
		while (next != null) {
			path = next;
			next = path.getNextRegularSegment();
		}
		return path;
	}

	public String getMappingString() {
		String[] ids = new String[mappings.size()];
		for (int i = 0; i < mappings.size(); i++) {
			// Joins the mapping ids, e.g. ids 3 and 7 give "3, 7".
			ids[i] = mappings.get(i).id + "";
		}
		return StringUtil.join(ids, ", ");
	}
}
