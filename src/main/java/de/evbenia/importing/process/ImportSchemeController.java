package de.evbenia.importing.process;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.ClipboardArray;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.ImportScheme;
import de.evbenia.importing.entities.MergeMapping;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.Parser;

/**
 * Joins the parts of the import: loads and resolves a scheme, imports pasted rows into the
 * preview of the {@link ImportDataManager} and applies the preview with the
 * {@link ImportModelMerger}.
 */
public class ImportSchemeController {

	private final ImportSchemeManager schemeMgr;
	private final ImportDataManager dataMgr;
	private final ImportModelMerger merger;

	/**
	 * @param schemeMgr the scheme manager, already initialised by the environment
	 */
	public ImportSchemeController(ImportSchemeManager schemeMgr) {
		this.schemeMgr = schemeMgr;
		this.dataMgr = new ImportDataManager(schemeMgr);
		this.merger = new ImportModelMerger(dataMgr, schemeMgr.env);
	}

	public ImportDataManager getDataManager() {
		return dataMgr;
	}

	public ImportModelMerger getMerger() {
		return merger;
	}

	/**
	 * Loads the scheme file and turns the rule texts of the scheme into the objects that the
	 * import reads: types, conditions, column rules, paths, merge mappings, child paths and the
	 * hierarchy columns.
	 */
	public void loadScheme(String file) {
		schemeMgr.loadScheme(file);
		ImportScheme scheme = schemeMgr.scheme;
		ValidationContext vCtx = schemeMgr.getVarMgr().globalContext.validationCtx;

		for (TypeMapping tm : scheme.typeMappings) {
			tm.td = schemeMgr.getMmm().getType(tm.tdName);
			ImportNavRuleManager rules = new ImportNavRuleManager(tm.td, vCtx);
			tm.condition = isBlank(tm.conditionString) ? null : rules.parseAndTest(tm.conditionString);
			for (PropertyMapping pm : tm.mappings) {
				pm.tMapping = tm;
				pm.columnRule = isBlank(pm.cRuleString) ? null : rules.parseAndTest(pm.cRuleString).getCorrectPath();
				pm.path = parsePath(vCtx, tm.td, pm.pathRule);
			}
		}

		for (MergeMapping mm : scheme.mergeMappings) {
			mm.path = parsePath(vCtx, null, mm.pathRule);
			mm.mappings.clear();
			for (String id : mm.mappingString.split(",")) {
				for (TypeMapping tm : scheme.typeMappings) {
					for (PropertyMapping pm : tm.mappings) {
						if (id.trim().equals(String.valueOf(pm.id))) {
							mm.mappings.add(pm);
						}
					}
				}
			}
		}

		scheme.childPaths.clear();
		for (String rule : scheme.cRules) {
			IOperand path = parsePath(vCtx, null, rule);
			if (path != null) {
				scheme.childPaths.add(path);
			}
		}

		// "A - D" gives the columns 0 to 3, "C" gives 2 to 2, "" leaves -1.
		String[] bounds = scheme.hierarchyColumns.split("-");
		schemeMgr.hierarchyStart = ImportUtil.decodeIndex(bounds[0].trim());
		schemeMgr.hierarchyEnd = bounds.length > 1 ? ImportUtil.decodeIndex(bounds[1].trim()) : schemeMgr.hierarchyStart;

		schemeMgr.refresh();
	}

	private static IOperand parsePath(ValidationContext vCtx, TypeDefinition td, String rule) {
		return isBlank(rule) ? null : new Parser(vCtx, td).parseAndTest(rule).getCorrectPath();
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Imports the pasted rows into the preview, split at the scheme's column separator ("" or
	 * "TAB" mean a tab). Nothing happens before all data of the model is loaded.
	 */
	public void importData(String rows) {
		if (!schemeMgr.isImportEnabled()) {
			return;
		}
		if (isBlank(rows)) {
			Logger.showMessage(new I18NMessage(I18NKeys.noData));
			return;
		}
		String separator = schemeMgr.scheme.colSeparator;
		if ("".equals(separator) || ImportScheme.DEFAULT_COLUMN_SEPARATOR.equals(separator)) {
			separator = "\t";
		}
		final ClipboardArray cb = new ClipboardArray(rows, separator);
		ExecutionEngine.execute(new Task(I18NKeys.copyFromClipboard, true) {
			@Override
			public void execute() {
				try {
					dataMgr.importData(cb, this);
				} catch (EvaluationException e) {
					Logger.showMessage(new I18NMessage(I18NKeys.importFailed, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Applies the preview to the model.
	 */
	public void applyChanges() {
		merger.applyToModel(dataMgr.getRootElements());
	}
}
