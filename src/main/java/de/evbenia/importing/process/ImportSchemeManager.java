package de.evbenia.importing.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportScheme;
import de.evbenia.importing.entities.MergeMapping;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportSchemeMemento;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.IDataLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class holds the import scheme and provides some
 * convenient methods to access its contents.
 *
 */
public class ImportSchemeManager implements IApplicationComponent, IOperandsContainer {

	public Environment env;
	public ImportScheme scheme;

	private boolean importEnabled;
	private MetaModelManager mmm;
	private VariablesManager varMgr;

	/**
	 * Index for the first column to contain a hierarchy property.
	 */
	public transient int hierarchyStart = -1;
	
	/**
	 * Index for the last column to contain a hierarchy property.
	 */
	public transient int hierarchyEnd = -1;

	/**
	 * List of all columns to be imported.
	 * The list depends on the scheme configured before,
	 * i.e. specified with {@link #refresh()}.
	 */
	private List<ColumnMapping> columns = new ArrayList<>();

	/**
	 * Public no args constructor.
	 */
	public ImportSchemeManager() {
		// New schemes start with joinUnique and keepMissing on; a loaded scheme replaces this
		// object and its flags.
		scheme = new ImportScheme();
		scheme.joinUnique = true;
		scheme.keepMissing = true;
	}


	@Override
	public String getId() {
		return "ImportManager";
	}

	@Override
	public double getPriorityLevel() {
		return 13;
	}

	@Override
	public void initialize(final Environment env) {
		this.env = env;
		hookListeners();
	}

	@Override
	public void start() {}

	@Override
	public void dispose() {}


	public boolean isImportEnabled() {
		return importEnabled;
	}

	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}

	/**
	 * Looked up once and cached; getKernelManager above queries the environment on every call.
	 */
	public MetaModelManager getMmm() {
		if (mmm == null)
			mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		return mmm;
	}

	public VariablesManager getVarMgr() {
		if (varMgr == null)
			varMgr = (VariablesManager) env.getComponent("VariablesManager");
		return varMgr;
	}

	/**
	 * Back-references are cleared first so that rebuilding from scheme.mergeMappings adds each
	 * merge mapping once. Null entries in a merge mapping are skipped.
	 */
	public void refresh() {
		for (PropertyMapping pm : getAllPMappings())
			pm.mergeMappings.clear();

		for (MergeMapping mMapping : scheme.mergeMappings) {
			for (PropertyMapping pm : mMapping.mappings) {
				if (pm != null)
					pm.mergeMappings.add(mMapping);
			}
		}

		updateColumnMappings();
	}

	/**
	 * Store all special column settings in the scheme.
	 */
	public void updateSpecialColumns() {

		// Columns are rebuilt first so that specialColumns reflects the current mappings, not an
		// earlier layout.
		updateColumnMappings();

		scheme.specialColumns.clear();
		for (ColumnMapping column : columns) {

			for (PropertyMapping pm : column.pMappings.values()) {
				if (!pm.isColumnRule()) {
					scheme.specialColumns.add(column);
					column.mappingIndex = pm.id;
				}
			}
		}
	}

	/**
	 * The serialization keeps all {@link ColumnMapping}s which have set unique rules
	 * in an internal container. Within this method we merge all this cached preferences
	 * with the current import scheme settings.
	 */
	public void updateColumnMappings() {

		columns.clear();

		List<PropertyMapping> mappings = new ArrayList<PropertyMapping>(); //those automatically located on imported columns
		List<PropertyMapping> specialMappings = new ArrayList<PropertyMapping>(); //those specified in external columns

		for (PropertyMapping pm : getAllPMappings()) {
			if (pm.isColumnRule())
				mappings.add(pm);
			else
				specialMappings.add(pm);
		}
		// A column rule that can match no column index (HIER without hierarchy columns, or 0) gets
		// no column, so the loop below ends.
		mappings.removeIf(pm -> pm.getColumnIndex() < 0
				&& !("HIER".equals(pm.cRuleString) && hierarchyEnd >= Math.max(hierarchyStart, 0)));

		/*
		 * If there are already settings for special columns (i.e. after loading
		 * an import scheme), take them.
		 */
		MapOfLists<Integer, ColumnMapping> specialColumns = new MapOfLists<Integer, ColumnMapping>();
		// Stored special columns are matched to mappings only by id, so ids must be assigned
		// before saving or the match is lost on reload.
		for (ColumnMapping column : scheme.specialColumns) {
			for (PropertyMapping pm : specialMappings) {
				if (pm.id == column.mappingIndex) {
					specialColumns.addElement(column.index, column);
					column.pMappings.put(pm.tMapping.td, pm);
					pm.column = column;
				}
			}
		}

		/*
		 * For all property mappings without a stored column mapping
		 * create new settings.
		 *
		 * We distinguish fixed column mappings (without parameter)
		 * and dynamic mappings (relying on parameter values).
		 * For cascading columns (with parameter) we can immediately
		 * setup its position, for the others we have to wait until
		 * all default columns are processed (at the end of this method).
		 */
		List<ColumnMapping> fixColumns = new ArrayList<ColumnMapping>();
		for (PropertyMapping pm : specialMappings) {
			// Only mappings not already placed from stored settings get a new column.
			if (!specialColumns.containsValue(pm.column)) {

				IOperand entry = pm.columnRule;
				if (entry instanceof PatternFunction) {
					ColumnMapping column = new ColumnMapping();
					// A pattern rule carries its column position as the first operand, decoded
					// from its string form.
					column.index = ImportUtil.decodeIndex(((PatternFunction) entry).operands.get(0).toString());
					column.mappingIndex = pm.id;
					specialColumns.addElement(column.index, column);
					column.pMappings.put(pm.tMapping.td, pm);
					pm.column = column;
				}
				else {
					ColumnMapping column = new ColumnMapping();
					fixColumns.add(column);
					column.pMappings.put(pm.tMapping.td, pm);
					pm.column = column;
				}
			}
		}

		int counter = 0;
		// Counter walks column indexes upward; it stops once every column-rule mapping has been
		// placed and every special-column position emitted. Every column-rule mapping must
		// therefore match some counter value.
		while (!mappings.isEmpty() || !specialColumns.isEmpty()) {

			// With the default bounds of -1 this is never true for counter 0 or above.
			boolean isHier = (hierarchyStart <= counter) && (counter <= hierarchyEnd);

			/*
			 * The columns created for the current column index.
			 */
			List<ColumnMapping> rowColumns = new ArrayList<ColumnMapping>();

			if (!mappings.isEmpty()) {
				Iterator<PropertyMapping> it = mappings.iterator();
				while (it.hasNext()) {
					PropertyMapping pm = it.next();

					// Reads as (isHier && HIER) || index match. Since matches are removed, all
					// HIER mappings land at the first hierarchy index, e.g. hierarchyStart 2 puts
					// them all in column 2.
					if (isHier && ("HIER".equals(pm.cRuleString)) || (counter == pm.getColumnIndex())) {
						it.remove();

						ColumnMapping column = null;
						/*
						 * Reuse a column of this index which has
						 * no mapping for the type yet.
						 */
						if (!rowColumns.isEmpty()) {
							// A column holds at most one mapping per type definition; a second
							// mapping of the same type at this index gets its own column with the
							// same index.
							for (ColumnMapping cm : rowColumns) {
								if (!cm.pMappings.containsKey(pm.tMapping.td)) {
									column = cm;
									break;
								}
							}
						}

						/*
						 * If we may not use any of the current columns
						 * of the row, create a new one.
						 */
						if (column == null) {
							column = new ColumnMapping();
							column.index = counter;

							rowColumns.add(column);

							columns.add(column);
						}

						/*
						 * Finally use the column by adding the current property mapping.
						 */
						column.pMappings.put(pm.tMapping.td, pm);
						pm.column = column;

					}
				}
			}

			/*
			 * Add the cascading column at the appropriate position.
			 */
			if (specialColumns.containsKey(counter)) {
				// Special columns follow the regular columns of the same index; the contains check
				// keeps a column from being added twice.
				for (ColumnMapping scolumn : specialColumns.getList(counter)) {
					if (!columns.contains(scolumn))
						columns.add(scolumn);
				}
				specialColumns.remove(counter);
			}

			counter++;
		}


		/*
		 * Finally adjust the fixed standard columns. We may assume to have the highest
		 * position available.
		 */
		columns.addAll(fixColumns);
	}

	/**
	 * Assign unique identifiers for later parsing a saved scheme.
	 */
	private void assignIds() {

		// Existing nonzero ids are kept; zero ids get the smallest unused positive values in list
		// order. Example: existing ids 1 and 3 leave 2 and 4 for two new mappings.
		List<PropertyMapping> list = getAllPMappings();

		Set<Integer> ids = new HashSet<Integer>();
		for (PropertyMapping pMapping : list) {
			if (pMapping.id != 0)
				ids.add(pMapping.id);
		}

		int id = 1;
		for (PropertyMapping pMapping : list) {
			while (pMapping.id == 0) {
				if (!ids.contains(id)) {
					ids.add(id);
					pMapping.id = id++;
					break;
				}
				else
					id++;
			}
		}
	}

	private List<PropertyMapping> getAllPMappings() {
		List<PropertyMapping> mappings = new ArrayList<PropertyMapping>();
		for (TypeMapping tMapping : scheme.typeMappings)
			mappings.addAll(tMapping.mappings);
		return mappings;
	}

	@Override
	public List<IOperand> getPaths() {

		List<IOperand> paths = new ArrayList<IOperand>();
		for (TypeMapping tMapping : scheme.typeMappings) {

			ParsedRule rule = tMapping.condition;
			IOperand path = rule != null ? rule.getCorrectPath() : null;
			if (path != null)
				paths.add(path);

			for (PropertyMapping pMapping : tMapping.mappings) {
				if (pMapping.columnRule != null)
					paths.add(pMapping.columnRule);
				if (pMapping.path != null)
					paths.add(pMapping.path);
			}
		}

		for (ColumnMapping cMapping : scheme.specialColumns) {

			for (PropertyMapping pMapping : cMapping.pMappings.values()) {
				if (pMapping.columnRule != null)
					paths.add(pMapping.columnRule);
				if (pMapping.path != null)
					paths.add(pMapping.path);
			}
		}


		for (MergeMapping mMapping : scheme.mergeMappings) {
			if (mMapping.path != null)
				paths.add(mMapping.path);
		}

		return paths;
	}

	/**
	 * Checks if the entered width reaches both the first
	 * and the last column of the hierarchy.
	 *
	 * @param cbWidth The width to check.
	 * @return Whether the width is not below the hierarchy start and end.
	 */
	public boolean isHierarchyInRange(int cbWidth) {
		// Width must reach both bounds, e.g. start 2, end 5 and width 4 gives false. With the
		// defaults of -1 every non-negative width passes.
		if (cbWidth < hierarchyStart || cbWidth < hierarchyEnd)
			return false;
		return true;
	}

	/**
	 * Create a title for the column from the rules of
	 * its first property mapping.
	 *
	 * @param mapping
	 * @return The title headline for the column.
	 */
	public String getColumnHeadline(ColumnMapping mapping) {

		// The first type mapping in scheme order that has a mapping in this column decides the
		// title; column rules are shown in parentheses before the path rule.
		for (TypeMapping tm : scheme.typeMappings) {
			PropertyMapping pm = mapping.getPropertyMapping(tm.td);
			if (pm == null)
				continue;

			String rule = pm.pathRule;
			if (pm.isColumnRule())
				return "(" + pm.columnRule + ") " + rule;
			else
				return rule;
		}
		return "";
	}

	/**
	 * @return A collection of all non-empty column mappings.
	 */
	public List<ColumnMapping> getNonEmptyMappings() {
		List<ColumnMapping> result = new ArrayList<ColumnMapping>();
		for (ColumnMapping mapping : columns) {
			if (!mapping.isEmpty())
				result.add(mapping);
		}
		return result;
	}


	public boolean isJoinUnique() {
		return scheme.joinUnique;
	}

	public boolean isReuseLineElement() {
		return scheme.reuseLineElement;
	}

	public boolean isKeepMissing() {
		return scheme.keepMissing;
	}

	public List<TypeMapping> getTypeMappings() {
		return scheme.typeMappings;
	}

	public boolean hasCascadingChildRule() {
		for (IOperand path : scheme.childPaths)
			if (path.getSegmentType() == path.getResultingType())
				return true;
		return false;
	}

	public Set<TypeDefinition> getChildBaseTypes(TypeDefinition td) {

		Set<TypeDefinition> list = new HashSet<TypeDefinition>();
		for (IOperand path : scheme.childPaths)
			if (path.getResultingType() == td)
				list.add(path.getSegmentType());
		return list;
	}

	public List<IOperand> getChildPaths(TypeDefinition td) {
		List<IOperand> result = new ArrayList<IOperand>();
		for (IOperand path : scheme.childPaths)
			if (path.getSegmentType() == td)
				result.add(path);
		return result;
	}

	public Set<MergeMapping> getMergeMappings(TypeDefinition baseTd) {
		Set<MergeMapping> result = new HashSet<MergeMapping>();
		for (MergeMapping mapping : scheme.mergeMappings)
			for (PropertyMapping pm : mapping.mappings) {
				if (pm.tMapping != null && pm.tMapping.td == baseTd)
					result.add(mapping);
		}
		return result;
	}

	public void loadScheme(String fileName) {

		if (fileName == null || "".equals(fileName))
			return;

		try {

			// Columns stay empty after loading until refresh or updateColumnMappings runs.
			columns.clear();
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			ImportScheme loaded = ImportSchemeMemento.getDefault().loadAndInstantiate(reader);

			if (loaded == null)
				throw new IOException("The xml does not represent a valid scheme.");
			scheme = loaded;

		} catch (FileNotFoundException e) {
			Logger.showMessage(
					new I18NMessage(I18NKeys.schemeFileNotFound, new Object[] { fileName })
			);
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.schemeXMLProblem, e);
		}
	}

	public void saveScheme(String fileName) {

		if (fileName == null || "".equals(fileName))
			return;

		try {
			// Ids come before updateSpecialColumns because each special column copies its
			// mapping's id into mappingIndex.
			assignIds();
			updateSpecialColumns();
			Writer writer = new FileWriter(fileName);
			ImportSchemeMemento.getDefault().save(scheme, writer);

		} catch (IOException e) {
			Logger.showError(this, I18NKeys.schemeSaveProblem, e);
		}
	}

	private void hookListeners() {
		// Import is enabled once all data has loaded; nothing shown sets it back to false.
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 2) {
			@Override
			public void handleEvent(Notifier.Notification notification) {
				importEnabled = true;
			}
		});
	}

}
