package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of the imported rows, by its letters (e.g. "F"), or "HIER" for the value of the
 * hierarchy columns of the current row.
 */
public class ColumnSegment extends AbstractOperand {

	/** The value found in the hierarchy columns of the row being imported. */
	public static String hierarchyValue = "";

	public final String text;

	public ColumnSegment(String text) {
		this.text = text;
	}

	@Override
	protected String segmentText() {
		return text;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return StringTypeDefinition.INSTANCE;
	}

	/**
	 * Gives the field of the column for each row among the inputs; a column beyond the row gives
	 * "". Inputs that are no rows give nothing.
	 */
	@Override
	public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<IElement>();
		int index = ImportUtil.decodeIndex(text);
		for (IElement input : inputs) {
			if (!(input instanceof ImportedFields)) {
				continue;
			}
			ImportedFields fields = (ImportedFields) input;
			if ("HIER".equals(text)) {
				result.add(new StringElement(hierarchyValue));
			} else {
				result.add(index >= 0 && index < fields.size() ? fields.get(index) : new StringElement(""));
			}
		}
		return result;
	}
}
