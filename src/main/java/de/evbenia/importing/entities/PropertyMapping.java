/*
 * Maps one import source onto a model property: columnRule picks or computes the value from an
 * ImportedFields row, and path names the target property and drives formatting. The validity
 * checks compare each parsed operand with its stored string, so the string forms and the parsed
 * operands are expected to agree. A formatter is built lazily from the explicit format, or else
 * the property's default format, and is cached until setFormat changes the pattern. For each merge
 * mapping, a raw and a full search path are cached in a two-slot array that reset clears.
 */
package de.evbenia.importing.entities;

import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyMapping {

	public int id;

	/** The import field adaptation rule string. */
	public String cRuleString;

	/** The element path string representation. */
	public String pathRule = "";

	/** If <code>true</code>, this mapping is not imported. */
	public boolean dontImport;

	private String format = "";

	/**
	 * The rule for importing data, e.g., index position, a date pattern or a
	 * text pattern.
	 */
	public IOperand columnRule;

	/** The path from parent TypeMapping. */
	public transient IOperand path;

	private Map<MergeMapping, IOperand[]> searchPaths = new HashMap<MergeMapping, IOperand[]>();

	/** All MergeMappings where this mapping appears. */
	public transient Set<MergeMapping> mergeMappings = new HashSet<MergeMapping>();

	/** The ColumnMapping corresponding to cRuleString. */
	public transient ColumnMapping column;

	/** The TypeMapping containing this mapping. */
	public TypeMapping tMapping;

	private IEvalResultFormatter formatter;

	private void setAdaptationRuleString(String txt) {
		this.cRuleString = txt;
	}

	public boolean isValidRule() {
		if (columnRule == null) {
			if (cRuleString == null || "".equals(cRuleString.trim())) {
				return true;
			} else {
				return false;
			}
		} else {
			// A parsed rule is valid only if its string form reproduces cRuleString exactly; with
			// no parsed rule, only a null or blank rule string is valid.
			return columnRule.toString().equals(cRuleString);
		}
	}

	public boolean isColumnRule() {
		if (columnRule instanceof ColumnSegment || columnRule instanceof NumberOperand) {
			return true;
		}
		return false;
	}

	/**
	 * Tests if a concrete value is used for the import (i.e., no index position
	 * or parameterized adaptation rule).
	 * 
	 * @return <code>true</code> if a concrete value is used, <code>false</code>
	 *         otherwise
	 */
	public boolean isHardcoded() {
		if (columnRule == null || columnRule instanceof TextOperand) {
			return true;
		}
		return false;
	}

	public IElement getImportFieldElement(ImportedFields fields, EvaluationContext ctx) {
		IElement o = null;

		if (columnRule instanceof NumberOperand) {
			// Number rules are one-based, so a rule of 3 reads fields.get(2). If the index is out
			// of range or the field is null, an IntegerElement holding the zero-based index is
			// returned instead, for example 2 for a rule of 3 on a two-field row.
			int index = ((NumberOperand) columnRule).getIntValue() - 1;
			if (index >= 0 && index < fields.size()) {
				o = fields.get(index);
			}
			if (o == null) {
				o = new IntegerElement(index);
			}
		} else {
			try {
				// Any other rule is evaluated against the whole row and only its first result is
				// kept; an empty result or an exception leaves null.
				List<IElement> list = Evaluator.evaluateElement(fields, columnRule, ctx);
				o = !list.isEmpty() ? list.get(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return o;
	}

	/**
	 * If this PropertyMapping uses a ColumnSegment, its index is returned.
	 * Otherwise, -1 is returned.
	 * 
	 * @return the zero-based index or -1
	 */
	public int getColumnIndex() {
		if (columnRule instanceof ColumnSegment) {
			// For a column segment, the index is decoded from cRuleString rather than read from
			// the parsed operand.
			return ImportUtil.decodeIndex(cRuleString);
		} else if (columnRule instanceof NumberOperand) {
			return ((NumberOperand) columnRule).getIntValue() - 1;
		} else {
			return -1;
		}
	}

	public boolean isValidPath() {
		if (path == null) {
			if (pathRule == null || "".equals(pathRule.trim())) {
				return true;
			} else {
				return false;
			}
		} else {
			// A parsed path is valid only if it resolves to a property definition.
			if (path.getResultingPropDef() != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isEmpty() {
		if (path == null) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized so that the lazy creation and caching of the formatter run under this object's
	 * lock.
	 */
	public synchronized IEvalResultFormatter getFormatter() {
		if (this.formatter == null) {
			if (format != null && !"".equals(format.trim())) {
				try {
					// Both this branch and the fallback below dereference path, so a formatter can
					// only be obtained when path is set.
					if (path.isDateType()) {
						this.formatter = new DateFormatter(getFormatPattern(), false);
					} else if (path.isNumericType()) {
						this.formatter = new NumberFormatter(getFormatPattern(),
								path.getResultingType() instanceof IntegerTypeDefinition, true);
					}
				} catch (Exception e) {
					// invalid pattern saved in mapping
				}
			}
			if (this.formatter == null) { // fallback if error occurred above or no format specified
				formatter = FormatterFactory.getFormatter(path);
			}
		}
		return formatter;
	}

	public String getFormatPattern() {
		// An explicit format wins; otherwise the target property's default format is used, and a
		// null default becomes "".
		if (!"".equals(format)) {
			return format;
		} else {
			String mmFormat = getMMFormat();
			return mmFormat == null ? "" : mmFormat;
		}
	}

	public String getMMFormat() {
		PropertyDefinition pd = null;
		try {
			// Any failure while resolving the property definition is swallowed and yields "".
			pd = path.getResultingPropDef();
		} catch (Exception e) {
		}
		return pd == null ? "" : pd.defltFormat;
	}

	public void setFormat(String format) {
		// The new value is compared with the effective pattern. Setting the property's default
		// format while no explicit one exists therefore leaves format empty and keeps the cached
		// formatter, while any real change clears the cache so it is rebuilt.
		if (!getFormatPattern().equals(format)) {
			this.format = format;
			formatter = null;
		}
	}

	public void reset() {
		searchPaths.clear();
	}

	public IOperand getRawPath(MergeMapping mm) {
		// Slot 0 of the array for each merge mapping holds the raw path and slot 1 the full path;
		// passing null to either setter leaves the entry untouched.
		IOperand[] paths = searchPaths.get(mm);
		return paths != null ? paths[0] : null;
	}

	public void setRawPath(MergeMapping mm, IOperand path) {
		if (path != null) {
			IOperand[] paths = searchPaths.get(mm);
			if (paths == null) {
				paths = new IOperand[2];
				searchPaths.put(mm, paths);
			}
			paths[0] = path;
		}
	}

	public IOperand getFullPath(MergeMapping mm) {
		IOperand[] paths = searchPaths.get(mm);
		return paths != null ? paths[1] : null;
	}

	public IOperand setFullPath(MergeMapping mm, IOperand path) {
		if (path != null) {
			IOperand[] paths = searchPaths.get(mm);
			if (paths == null) {
				paths = new IOperand[2];
				searchPaths.put(mm, paths);
			}
			paths[1] = path;
		}
		// Returns the given path, null included, whether or not it was stored.
		return path;
	}

	@Override
	public String toString() {
		return "PropertyMapping[" + id + ": " + path + "]";
	}
}
