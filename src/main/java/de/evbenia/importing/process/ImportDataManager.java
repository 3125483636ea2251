package de.evbenia.importing.process;

import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.ClipboardArray;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeMapping;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.IfElement;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class handles the complete process of merging imported data into the
 * metamodel and shows preview lines. Consequently this class is rather complex.
 */
public class ImportDataManager {

	public final ImportSchemeManager schemeMgr;

	// list of the top level elements
	private List<LineWrapper> rootElements = new ArrayList<LineWrapper>();

	// list of the latest line element in each hierarchy
	private List<LineWrapper> hierarchy = new ArrayList<LineWrapper>();

	// map of the latest line element of given superclasses (used if child rules
	// are used instead of the hierarchy)
	private Map<TypeDefinition, LineWrapper> hierarchyMap = new HashMap<TypeDefinition, LineWrapper>();

	// a basic FIFO implementation to evaluate the most recent use of a
	// superclass
	private List<TypeDefinition> hierarchyFifo = new ArrayList<TypeDefinition>();

	// level of the first line
	private int baseLevel = -1;

	// non-empty columns
	public List<ColumnMapping> columns;

	// cache of all elements that are assigned to a new imported element
	private Map<String, ImportElementWrapper> newElementsCache = new HashMap<String, ImportElementWrapper>();

	// cache of the first assigning line for the possible imported elements
	private Map<String, LineWrapper> newLineCache = new HashMap<String, LineWrapper>();

	// cache of possible new elements in the current line
	private Set<String> lineNewElementsCache = new HashSet<String>();

	private boolean canceled;

	/**
	 * The {@link EvaluationContext} is used to store parametric filter values
	 * and user choices concerning overwriting if merging is used
	 */
	public EvaluationContext ctx;

	/**
	 * This constructor only stores the corresponding {@link ImportSchemeManager}
	 * 
	 * @param schemeMgr the corresponding scheme manager
	 */
	public ImportDataManager(ImportSchemeManager schemeMgr) {
		this.schemeMgr = schemeMgr;
	}

	/**
	 * Convenience method to get the kernel manager
	 * 
	 * @return the current {@link ModelKernelManager}
	 */
	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) schemeMgr.env.getComponent("KernelManager");
	}

	/**
	 * This method imports the given data by merging it into the existing model
	 * 
	 * @param cb the clipboard content as a two dimensional list of {@link String}s
	 * @param task the {@link Task} that encapsulates the state of the import
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	public void importData(ClipboardArray cb, Task task)
			throws EvaluationException {
		canceled = false;
		// The context is created once and kept, so filter values and overwrite choices carry over
		// to later imports with this manager.
		if (ctx == null) {
			VariablesManager varMgr = (VariablesManager) schemeMgr.env
					.getComponent("VariablesManager");
			this.ctx = new EvaluationContext(varMgr.globalContext,
					new ValidationContext(varMgr.globalContext.validationCtx));
		}

		if (!initializeParametricFilters()) {
			return;
		}

		// The steps below depend on each other: cells come from step 1, candidates from step 2,
		// and base wrappers from step 3.1.
		columns = schemeMgr.getNonEmptyMappings();

		/* 1 step create Line Structure */
		createStructure(cb, task);
		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("Structure created after "
					+ (System.currentTimeMillis() - start) + " ms. ");
		}
		task.resetProgress();

		/* 2 step find found elements */
		findAllValidElements(task);
		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("valid elements found after "
					+ (System.currentTimeMillis() - start) + " ms. ");
		}
		task.resetProgress();

		/* 3.1 step map elements */
		assignAllElements(task, true);
		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("root elements assigned after "
					+ (System.currentTimeMillis() - start) + " ms. ");
		}
		task.resetProgress();

		/* 3.2 step find existing references */
		findAllExistingRelatedElements(task);

		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("existing related elements found after "
					+ (System.currentTimeMillis() - start) + " ms. ");
		}
	}

	/**
	 * This method sets an internal flag to cancel the import
	 */
	public void cancelImport() {
		this.canceled = true;
	}

	/**
	 * This method returns the top level elements of the import
	 * 
	 * @return returns the list of the first level elements
	 */
	public List<LineWrapper> getRootElements() {
		return rootElements;
	}

	/* steps */

	/* initialize */

	/**
	 * This method requests the filter values of the parametric filters
	 * 
	 * @return returns whether the requesting was successful (if false than
	 *         canceled)
	 */
	private boolean initializeParametricFilters() {
		ParametricFilterCollector filterCollector = new ParametricFilterCollector(
				schemeMgr);
		// get used parametric filters
		filterCollector.initialize(ctx);
		// request filter values
		return filterCollector.requestFilterValues();
	}

	/* 1 step create Line Structure */

	public static long start;

	/**
	 * Creates the root and child {@link LineWrapper}s
	 * 
	 * @param cb the clipboard array
	 * @param task the corresponding {@link Task}
	 */
	private void createStructure(ClipboardArray cb, Task task) {
		task.startProgressTask(I18NKeys.copyFromClipboard, cb.getLines().size());

		rootElements.clear();
		// Each import builds its hierarchy anew, so no line hangs below a line of an earlier one.
		hierarchy.clear();
		hierarchyMap.clear();
		hierarchyFifo.clear();
		baseLevel = -1;
		List<List<String>> cbArray = cb.getLines();

		for (int i = 0; i < cbArray.size(); i++) {
			if (canceled) {
				return;
			}
			task.stepProgress();
			// row-wise new imported fields are generated. These are used in the
			// expressions to access the imported values using source column names
			List<String> strings = cbArray.get(i);
			ImportedFields fields = new ImportedFields(strings);

			// the line type are calulated matching the filter expressions in the
			// type mapping
			Object[] result = findLineType(fields);
			TypeDefinition td = (TypeDefinition) result[0];
			LineWrapper line = null;
			LineWrapper parent = null;
			if (schemeMgr.hasCascadingChildRule()) {
				// get level of the line
				int level = getLevel(strings);

				try {
					/*
					 * sets the parent line (may be the same as before or one level higher)
					 * or null (if the line is the same level as the first or higher)
					 */
					if (level <= schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart
							- baseLevel || schemeMgr.hierarchyEnd == schemeMgr.hierarchyStart) {
						// If the level skips past the deepest level recorded so far, get throws
						// and parent stays null. Slots padded with null also give a null parent.
						// Such a line is marked as suspect and shown as a root below.
						parent = level > 0 ? hierarchy.get(level - 1) : null;
					}
				} catch (IndexOutOfBoundsException e) {
					/*
					 * in this case the level is higher than the line before without a
					 * parent in between in this case the line is marked as suspect
					 */
				}

				// create line and associate parent
				line = new LineWrapper(parent, i);

				/*
				 * this mark the two cases above after all the following paring uses two
				 * "if"s
				 */
				if (level > schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart
						- baseLevel && schemeMgr.hierarchyEnd != schemeMgr.hierarchyStart) {
					line.suspect = true;
					// reset hierarchy value for correct evaluation
					ColumnSegment.hierarchyValue = "";
				}

				// if no parent is found (always so for level null), than add this line as root
				// element; below the first level such a line is suspect
				if (parent == null) {
					if (level > 0) {
						line.suspect = true;
					}
					rootElements.add(line);
				}
				// if a type is found and the filter is fully satisfied
				if (td != null && result[1] == null) {
					// fill hierarchy if level <= array size
					for (int j = hierarchy.size(); j <= level; j++) {
						hierarchy.add(null);
					}
					// sets this line as latest in its level
					hierarchy.set(level, line);
					// the deeper lines belong to the lines before
					hierarchy.subList(level + 1, hierarchy.size()).clear();
				}
			} else {
				/*
				 * In this case child rules are used to determine the most suitable
				 * parent
				 */
				parent = getParentFromChildRules(td);

				// create line and associate parent
				line = new LineWrapper(parent, i);

				// if the line has no parent add as root element
				if (parent == null) {
					rootElements.add(line);
				}
				// if a type is found and the filter is fully satisfied
				if (td != null && result[1] == null) {
					// map the new found element for its type
					hierarchyMap.put(td, line);

					// update the fifo stack
					hierarchyFifo.remove(td);
					// Move td to the front so getParentFromChildRules treats it as the most recent
					// type.
					hierarchyFifo.add(0, td);
				}
			}
			// if a type is found than associate it
			if (td != null) {
				line.setType(td);
				if (result[1] != null) {
					line.typeFilterDoesNotMatch = true;
				}
			} else {
				// if no type is found than mark as suspect
				line.suspect = true;
			}
			// create the cells
			populateFields(line, fields);
		}
	}

	/**
	 * Calculates the hierarchy, compared to the hierarchy range and the base level
	 * 
	 * @param fields the value's in the line
	 * @return returns the hierarchy level of the line
	 */
	private int getLevel(List<String> fields) {
		// With a column range, the level is the number of empty columns before the first non-empty
		// one, and that value becomes ColumnSegment.hierarchyValue. Example for range 2..4 and
		// fields ["a","b","","x"]: column 2 is empty and column 3 holds "x", so the level is 1. If
		// all columns are empty the level is end - start + 1.
		int level = 0;
		int hierarchyStart = schemeMgr.hierarchyStart;
		int hierarchyEnd = schemeMgr.hierarchyEnd;
		if (hierarchyStart == -1) {
			return 0;
		}
		if (hierarchyStart != hierarchyEnd) {
			for (int i = hierarchyStart; i <= hierarchyEnd; i++) {
				if (i < fields.size() && !"".equals(fields.get(i))) {
					ColumnSegment.hierarchyValue = fields.get(i);
					break;
				}
				level++;
			}
		} else {
			try {
				// With a single level column, the number in that column is the level itself. A
				// non-numeric or missing value counts as 0.
				level = Integer.parseInt(fields.get(hierarchyStart));
			} catch (NumberFormatException e) {
				level = 0;
			} catch (IndexOutOfBoundsException e) {
				level = 0;
			}
		}

		// The first evaluated line fixes baseLevel, and every later level is relative to it.
		// Example: if the first line has level 2 and a later line has level 3, the later line gets
		// level 1. A line shallower than the first is clamped to 0 and becomes a root.
		if (baseLevel < 0) {
			baseLevel = level;
		}
		level -= baseLevel;

		return level >= 0 ? level : 0;
	}

	/**
	 * Calculates the most fitting parent
	 * 
	 * @param td the type definition that has to be mapped to the line
	 * @return returns the parent line wrapper
	 */
	private LineWrapper getParentFromChildRules(TypeDefinition td) {
		TypeDefinition closestParentType = null;
		int index = -1;
		// goes through all child types defined by child rules
		for (TypeDefinition baseType : schemeMgr.getChildBaseTypes(td)) {
			int i = 0;
			// search for the most recent define line of this type
			for (TypeDefinition stepper : hierarchyFifo) {
				if (stepper != baseType) {
					i++;
					continue;
				}
				if (index == -1 || i < index) {
					// found
					index = i;
					closestParentType = baseType;
				}
				break;
			}
			// A type that has never been seen is only a placeholder. Any later type found in the
			// FIFO replaces it, because index is still -1.
			if (closestParentType == null) {
				closestParentType = baseType;
			}
		}
		// hierarchyMap and hierarchyFifo are updated together, so a type missing from the FIFO has
		// no map entry. The result is null and the line becomes a root.
		return hierarchyMap.get(closestParentType);
	}

	/**
	 * Evaluates the given fields to find an associated line type
	 * 
	 * @param fields the current line fields
	 * @return an array containing the matching type and whether it does match the
	 *         filter
	 */
	private Object[] findLineType(ImportedFields fields) {
		Object[] result = new Object[2];
		boolean firstTime = true;
		List<TypeMapping> tMappings = schemeMgr.getTypeMappings();
		for (TypeMapping tm : tMappings) {
			if (tm == null) {
				// next mapping if null (is possible)
				continue;
			}
			// The first mapping without a condition is only a fallback. Any later mapping whose
			// condition evaluates to true returns at once and overrides it.
			if (tm.condition == null) {
				// if no condition exists than use this but check each condition before
				if (firstTime) {
					result[0] = tm.td;
					firstTime = false;
				}
			} else {
				IOperand path = tm.condition.getCorrectPath();
				if (path != null) {
					try {
						List<IElement> results = Evaluator.evaluateElement(fields,
								path, ctx);
						for (IElement good : results) {
							if (good.getBooleanValue()) {
								// satisfied all conditions
								result[0] = tm.td;
								return result;
							} else {
								// Only with exactly one mapping (null entries count) does a false
								// condition still assign the type. result[1] then flags it as
								// typeFilterDoesNotMatch.
								if (tMappings.size() == 1) {
									// if no other mapping matches, that this context does not
									// satisfy the type filter
									result[0] = tm.td;
									result[1] = false;
								}
							}
						}
					} catch (EvaluationException e) {
						// errors of a type filter are ignored
					}
				}
			}
		}
		// result[0] == null means no type was found, and createStructure marks the line suspect.
		return result;
	}

	// end 1 step

	/**
	 * Populate a new line wrapper with value cells
	 * 
	 * @param line the line
	 * @param fields the imported fields of the line
	 */
	public void populateFields(LineWrapper line, ImportedFields fields) {
		TypeDefinition td = line.getType();
		for (ColumnMapping cm : columns) {
			PropertyMapping pm = cm.getPropertyMapping(td);
			if (pm != null) {
				if (pm.path == null) {
					continue;
				}
				IElement imported = pm.getImportFieldElement(fields, ctx);
				CellWrapper cell = new CellWrapper(line, cm, pm, imported);
				line.addCell(cm, cell);
				// To-many relation values are not converted here. findValidCandidates splits them
				// at commas and converts each part separately.
				if (!pm.path.isToManyRelationPath())
					cell.importedConverted = adaptImported(cell.imported, pm);
			}
		}
	}

	/**
	 * convert the imported {@link StringElement} to the correct data type
	 * 
	 * @param imported the imported {@link StringElement}
	 * @return adapted {@link IElement}
	 */
	IElement adaptImported(IElement imported, PropertyMapping pm) {
		// The result stays null unless an IfElement was unwrapped or a numeric or boolean
		// conversion succeeded. Callers treat null as "use the imported value as is".
		IElement converted = null;
		if (imported instanceof IfElement) {
			converted = ((IfElement) imported).getElement();
			imported = converted;
		}
		if (imported instanceof StringElement && (pm.path.isNumericType()
				|| pm.path.isBooleanType())) {
			try {
				Object value = pm.getFormatter().parse(imported.getStringValue());
				PropertyDefinition pd = pm.path.getResultingPropDef();
				if (pd != null) {
					converted = (IElement) pd.adaptValue(value);
					// A non-empty date text that converts to the type's default value is treated
					// as unparsable. It is replaced by the wrong-format message so it cannot match
					// or import as a default date.
					if (pd.getType() instanceof DateTypeDefinition
							&& !imported.getStringValue().isEmpty()) {
						if (pd.getType().getDefaultValue().equals(converted)) {
							converted = new StringElement(
									I18NMessages.getMessage(I18NKeys.wrongFormat));
						}
					}
				} else {
					converted = (IElement) pm.path.getResultingType().adaptValue(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (imported instanceof DateElement) {
			((DateElement) imported).formatter = (DateFormatter) pm.getFormatter();
		}

		if (converted instanceof DateElement) {
			((DateElement) converted).formatter = (DateFormatter) pm.getFormatter();
		}
		return converted;
	}

	/* 2 step find found elements */

	/* cache */
	private Map<Object, Map<Object, List<TypedElement>>> cache = new HashMap<Object, Map<Object, List<TypedElement>>>();
	private Map<MergeMapping, Object[]> pCache = new HashMap<MergeMapping, Object[]>();

	/**
	 * This method iterates through all root elements and triggers the recursive
	 * {@link ImportDataManager#findValidElements(LineWrapper, Task)} calls on
	 * them
	 * 
	 * @param task the corresponding {@link Task}
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void findAllValidElements(Task task) throws EvaluationException {
		task.startProgressTask(I18NKeys.findElements,
				getNumberOfElements(rootElements));

		// clear caches
		cache.clear();
		pCache.clear();

		for (LineWrapper line : rootElements) {
			if (canceled) {
				return;
			}
			findValidElements(line, task);
		}
	}

	/**
	 * This method recursively goes through every line, calls
	 * {@link ImportDataManager#findValidElementsInternal(LineWrapper)} and
	 * triggers this method on every children of the current
	 * 
	 * @param line the starting line
	 * @param task the corresponding {@link Task}
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void findValidElements(LineWrapper line, Task task)
			throws EvaluationException {
		if (canceled) {
			return;
		}
		task.stepProgress();
		findValidElementsInternal(line);
		for (LineWrapper child : line.getChildren()) {
			findValidElements(child, task);
		}

	}

	/**
	 * This method detects for each {@link MergeMapping} the matching elements
	 * 
	 * @param line
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	public void findValidElementsInternal(LineWrapper line)
			throws EvaluationException {

		if (line.suspect) {
			// do not assign a suspect line
			return;
		}

		// A line whose type filter failed is kept only if a merge mapping fits its type; otherwise
		// it becomes suspect.
		if (line.typeFilterDoesNotMatch) {
			// find base merge mapping, if a line could has a matching type but does
			// not match its filters
			line.base = new ImportElementWrapper(line.getType());
			line.base.segment.lineContext = new EvaluationContext(ctx,
					ctx.validationCtx);

			if (setMostMatchingMergeMapping(line, line.base) == null) {
				// if a line has a typeFilterDoesNotMatch entry, but
				// no suitable type criterion can be found mark as suspect
				line.suspect = true;
				line.typeFilterDoesNotMatch = false;
				return;
			}
		}

		// store valid element found for each mapping
		line.valid.clear();
		line.validRaw.clear();

		TypeDefinition baseTd = line.getType();
		for (MergeMapping mm : schemeMgr.getMergeMappings(baseTd)) {
			prepareValidElements(line, mm);
		}
	}

	/**
	 * prepares the test values and the raw path as the keys for the cache map for
	 * a {@link MergeMapping} mm and the {@link LineWrapper} line
	 * 
	 * @param line
	 * @param mm
	 */
	public void prepareValidElements(LineWrapper line, MergeMapping mm) {
		try {
			Object[] arr = pCache.get(mm);
			if (arr == null) {
				arr = prepareMappingCache(mm);
			}
			// arr[2] is overwritten for every line. getTestValue(mm) and addNewElementToCache
			// therefore see the value of the most recently prepared line.
			arr[2] = prepareTestValue(line, mm);
			findValidCandidates(line, mm, arr);
		} catch (NullPointerException e) {
			// continue
		}

	}

	/**
	 * returns the test value that will be tested for a match
	 * 
	 * @param mm
	 * @return the test value
	 */
	public Object getTestValue(MergeMapping mm) {
		try {
			Object[] arr = pCache.get(mm);
			if (arr == null) {
				return null;
			}
			return arr[2];
		} catch (NullPointerException e) {
		}
		return null;
	}

	/**
	 * prepares the testvalue of the mapping of the given line
	 * 
	 * @param line
	 * @param mm the given mapping as the base for the preparation
	 * @return the testvalue, that be found for the given combination
	 */
	private Object prepareTestValue(LineWrapper line, MergeMapping mm) {
		if (mm.mappings.size() > 1) {
			Key key = new Key();
			for (PropertyMapping pm : mm.mappings) {
				key.elements.add(getTestValue(line, pm));
			}
			return key;
		} else if (mm.mappings.size() == 1) {
			PropertyMapping pm = mm.mappings.get(0);
			return getTestValue(line, pm);
		}
		return null;
	}

	/**
	 * prepares the cache in regards of the given mapping mm
	 * 
	 * @param mm the mapping mm for the given preparation
	 * @return returns and store the keys of the cache map in an array
	 */
	private Object[] prepareMappingCache(MergeMapping mm) {
		// Layout: [0] raw path (filters removed) used as the cache key, [1] full path with
		// filters, [2] test value of the line prepared last, [3] the PropertyMapping
		// (single-mapping case only). With several mappings, [0] to [2] are Keys with one entry
		// per mapping, in the same order.
		Object[] arr = new Object[4];
		pCache.put(mm, arr);

		if (mm.mappings.size() > 1) {
			Key key1 = new Key();
			for (PropertyMapping pm : mm.mappings) {
				key1.elements.add(getRawPath(pm, mm));
			}
			arr[0] = key1;

			Key key2 = new Key();
			for (PropertyMapping pm : mm.mappings) {
				key2.elements.add(getFullPath(pm, mm));
			}
			arr[1] = key2;
		} else if (mm.mappings.size() == 1) {
			PropertyMapping pm = mm.mappings.get(0);
			arr[0] = getRawPath(pm, mm);
			arr[1] = getFullPath(pm, mm);
			arr[3] = pm;
		}
		return arr;
	}

	/**
	 * Stores a newly assigned element in the cache in order to be able to
	 * re-assign this element.
	 * 
	 * @param mm the given mm, for which the new element should be assigned
	 * @param newEl the newly created element
	 */
	public void addNewElementToCache(MergeMapping mm, TypedElement newEl) {
		// The mapping must already have been prepared, otherwise arr is null. The new element is
		// filed under the current line's test value so later lines with the same value find it.
		Object[] arr = pCache.get(mm);

		Object path = arr[0];
		Object test = arr[2];
		Map<Object, List<TypedElement>> valueCache = cache.get(path);
		if (valueCache == null) {
			cache.put(path, valueCache = buildCache(mm, path));
		}
		List<TypedElement> list = valueCache.get(test);
		if (list == null) {
			valueCache.put(test, list = new ArrayList<TypedElement>());
		}
		list.add(newEl);

	}

	/**
	 * This method fills the values (valid and validRaw map of the corresponding
	 * {@link LineWrapper}
	 * 
	 * @param mm the given mm, for whose all existing elements are to be assigned
	 * @param arr the array that contain the cached values
	 */
	private void findValidCandidates(LineWrapper line, MergeMapping mm,
			Object[] arr) {
		List<IElement> matchingRawElements = new ArrayList<IElement>();

		Map<Object, List<TypedElement>> valueCache = cache.get(arr[0]);
		if (valueCache == null) {
			cache.put(arr[0], valueCache = buildCache(mm, arr[0]));
		}

		boolean toMany = false;
		if (arr[0] instanceof IOperand) {
			IOperand path = (IOperand) arr[0];
			if (path.isToManyRelationPath()) {
				toMany = true;
				// For to-many paths, each comma-separated part is looked up on its own. A part
				// with a cached match contributes only the first matching element. A part without
				// one is added as the plain value, which assignElementInternal later skips as not
				// typed.
				List<IElement> splitInput = splitInput((IElement) arr[2]);
				for (IElement element : splitInput) {
					IElement converted = adaptImported(element,
							(PropertyMapping) arr[3]);
					if (converted != null) {
						element = converted;
					}
					List<TypedElement> list = valueCache.get(element);
					if (list != null) {
						matchingRawElements.add(list.get(0));
					} else {
						matchingRawElements.add(element);
					}
				}
			}
		}
		if (!toMany) {
			List<TypedElement> list = valueCache.get(arr[2]);
			if (list != null) {
				matchingRawElements.addAll(list);
			}
		}

		// Raw matches are kept separately only when filters were stripped from the path, or when
		// the line's type filter failed and a fallback is needed.
		if (!arr[1].equals(arr[0]) || line.typeFilterDoesNotMatch) {
			if (!matchingRawElements.isEmpty()) {
				line.validRaw.put(mm, matchingRawElements);
			}
		}

		// A line whose type filter failed and that has no raw match for its own type has nothing
		// to fall back on, so it becomes suspect.
		if (line.typeFilterDoesNotMatch && mm.getMergeType() == line.getType()
				&& matchingRawElements.isEmpty()) {
			line.suspect = true;
			line.typeFilterDoesNotMatch = false;
		}

		List<IElement> fullyMatchingElements = new ArrayList<IElement>();
		// considerFilters is computed once per MergeMapping and stored on it, so the first line
		// processed decides it for every later line.
		if (mm.considerFilters == null) {
			boolean considerFilters = false;
			if (line.typeFilterDoesNotMatch && mm.getMergeType() == line.getType()) {
				considerFilters = true;
			}
			for (PropertyMapping pm : mm.mappings) {
				if (!pm.path.isToManyRelationPath()) {
					considerFilters |= !arr[1].equals(arr[0]);
				}
			}
			mm.considerFilters = considerFilters;
		}

		if (mm.considerFilters) {
			elementLoop: for (IElement te : matchingRawElements) {
				// With composite keys, a candidate must match every full path against the test
				// value at the same position.
				if (arr[1] instanceof Key) {
					for (int i = 0; i < ((Key) arr[1]).elements.size(); i++) {
						IOperand path = (IOperand) ((Key) arr[1]).elements.get(i);
						IElement testElement = (IElement) ((Key) arr[2]).elements.get(i);
						if (!checkElement(path, (TypedElement) te, testElement)) {
							continue elementLoop;
						}
					}
				} else {
					if (!checkElement((IOperand) arr[1], (TypedElement) te,
							(IElement) arr[2])) {
						continue;
					}
				}
				fullyMatchingElements.add(te);
			}
			if (!fullyMatchingElements.isEmpty()) {
				line.valid.put(mm, fullyMatchingElements);
			}
		} else {
			if (!matchingRawElements.isEmpty()) {
				line.valid.put(mm, matchingRawElements);
			}
		}

	}

	/**
	 * Builds the cache for the given path or key
	 * 
	 * @param mm The corresponding merge {@link MergeMapping} to check for exact
	 *          matches
	 * @param key The key that act as an index in the cache
	 * @return returns the build map
	 */
	private Map<Object, List<TypedElement>> buildCache(MergeMapping mm,
			Object key) {
		Map<Object, List<TypedElement>> valueCache = new HashMap<Object, List<TypedElement>>();
		if (key instanceof Key) {
			for (TypedElement te : getKernelManager()
					.getTypeManager(mm.getMergeType()).getElements()) {
				try {
					EvaluationResultSegment segment = new EvaluationResultSegment(te);
					Key key2 = new Key();
					for (Object o : ((Key) key).elements) {
						IOperand path = (IOperand) o;
						if (path != null) {
							List<IElement> current = Evaluator.evaluateElement(segment, path,
									ctx);
							IElement c1 = null;
							if (current.size() == 1) {
								c1 = current.get(0);
								if (c1 instanceof EvaluationResultSegment) {
									c1 = ((EvaluationResultSegment) c1).getElement();
								}
							}
							// Missing, ambiguous or default base-type values become null.
							// getTestValue maps empty imported values to null in the same way, so
							// both sides of a Key compare equal.
							if (path.getResultingType().isBaseType()
									&& (c1 == null || c1.isDefault())) {
								c1 = null;
							}
							key2.elements.add(c1);
						}
					}
					List<TypedElement> list = valueCache.get(key2);
					if (list == null) {
						valueCache.put(key2, list = new ArrayList<TypedElement>());
					}
					list.add(te);
				} catch (Exception e) {
					// An element that fails to evaluate is left out of the cache, and building
					// continues with the next one.
					e.printStackTrace();
				}
			}
			return valueCache;
		} else {
			IOperand path = (IOperand) key;
			if (path != null) {
				for (TypedElement te : getKernelManager()
						.getTypeManager(mm.getMergeType()).getElements()) {
					try {
						EvaluationResultSegment segment = new EvaluationResultSegment(te);

						List<IElement> current = Evaluator.evaluateElement(segment, path,
								ctx);

						// In single-path caches, only elements with exactly one non-empty value
						// are indexed. Elements with empty values can never be found by value.
						if (current.size() == 1) {
							IElement c1 = current.get(0);
							if (c1 instanceof EvaluationResultSegment) {
								c1 = ((EvaluationResultSegment) c1).getElement();
							}
							if (!c1.getStringValue().isEmpty()) {
								List<TypedElement> list = valueCache.get(c1);
								if (list == null) {
									valueCache.put(c1, list = new ArrayList<TypedElement>());
								}
								list.add(te);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return valueCache;
			}
			return valueCache;
		}
	}

	/**
	 * This method checks the given element against the path and the test value
	 * (cascaded element or input field)
	 * 
	 * @param path the evaluated path
	 * @param te The element to test
	 * @param testValue the preevaluated test value
	 * @return success or failure
	 */
	private boolean checkElement(IOperand path, TypedElement te,
			IElement testValue) {
		if (path != null) {
			try {
				// A null test value is compared as an empty string. Paths that yield zero or
				// several values never match.
				if (testValue == null) {
					testValue = new StringElement("");
				}
				EvaluationResultSegment segment = new EvaluationResultSegment(te);
				List<IElement> current = Evaluator.evaluateElement(segment, path,
						ctx);
				if (current.size() != 1) {
					return false;
				}
				IElement c1 = current.get(0);
				if (c1 instanceof EvaluationResultSegment) {
					c1 = ((EvaluationResultSegment) c1).getElement();
				}
				return c1.equals(testValue);
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * This method calculates the correct path for the given operand
	 * 
	 * @param path the operand to extend
	 * @param td the base {@link TypeDefinition} that is needed to detect the
	 *          right end segment
	 * @return returns an {@link IOperand} with the correct path - NB: this path
	 *         will not be evaluated at all it is only treaded as an evaluation
	 *         result segment
	 */
	IOperand calculatePath(IOperand path, TypeDefinition td) {
		if (path == null) {
			return null;
		}
		// find last path
		while (path.getNextSegment() != null) {
			path = path.getNextSegment();
		}

		// search for last relevant
		while (path.getParent() != null
				&& ((path instanceof AbstractPushThroughFunction)
						&& path.getNextRegularSegment() == null
				|| path.getParent() instanceof AbstractPushThroughFunction
				|| path.getParent()
						.getThisOrNextRelevantSegment() != path.getParent()
				|| path.getBaseType() != td)) {
			path = path.getParent();
		}
		return path;
	}

	/**
	 * This method returns the cached row path of the given {@link PropertyMapping}
	 * and the given {@link MergeMapping}. If the path is not already calculated
	 * then the path will calculated.
	 * 
	 * @param pm
	 * @param mm
	 * @return returns the raw path for this combination
	 */
	private IOperand getRawPath(PropertyMapping pm, MergeMapping mm) {
		IOperand path = pm.getRawPath(mm);
		if (path == null) {
			String rule = pm.path != null ? pm.path.toString() : null;
			// The path is rebuilt from its rule text, and its filter is then cleared. This gives
			// the unfiltered lookup path, while getFullPath keeps the filters for checkElement.
			ParsedRule parsed = new Parser(ctx.validationCtx, pm.path.getBaseType())
					.parseAndTest(rule);
			path = parsed.getCorrectPath();
			path = calculatePath(path, mm.getMergeType());

			if (path instanceof FilterFunction) {
				path = path.getNextRegularSegment();
			}
			if (path != null) {
				path.setFilter(null);
			}
			pm.setRawPath(mm, path);
		}
		return path;
	}

	/**
	 * This method returns the cached full path of the given {@link PropertyMapping}
	 * and the given {@link MergeMapping}. If the path is not already calculated
	 * then the path will calculated.
	 * 
	 * @param pm
	 * @param mm
	 * @return returns the full path for this combination
	 */
	private IOperand getFullPath(PropertyMapping pm, MergeMapping mm) {
		IOperand path = pm.getFullPath(mm);
		if (path == null) {
			path = calculatePath(pm.path, mm.getMergeType());
			path = pm.setFullPath(mm, path);
		}
		return path;
	}

	/**
	 * This method returns the value, that should matched against the calculated
	 * path
	 * 
	 * @param line
	 * @param pm
	 * @return the test value, or null if it is empty or a default value
	 */
	IElement getTestValue(LineWrapper line, PropertyMapping pm) {
		IElement value = line.getCurrentConverted(pm.column);

		// Empty or default base-type values are not usable as merge values. null makes
		// createNewElementKey use an empty slot or EMPTY_RELATION.
		if (pm.path.getResultingType().isBaseType()
				&& (value == null || value.isDefault())) {
			return null;
		}
		return value;
	}

	// end 2 step

	/* 3.1 assign values */

	/**
	 * This method iterates through all root elements and triggers the recursive
	 * {@link ImportDataManager#assignChildren(LineWrapper, Task, boolean)} calls
	 * on them
	 * 
	 * @param task the corresponding {@link Task}
	 * @param reset if the structure should be reset (i.e. all connected elements
	 *          will be forgotten, this is only needed, if all elements will been
	 *          reassigned, but not if new elements after changing properties has
	 *          to trigger this method)
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void assignAllElements(Task task, boolean reset)
			throws EvaluationException {
		task.startProgressTask(I18NKeys.assignElements,
				getNumberOfElements(rootElements));

		// One set for the whole pass, so that without reuse no existing element is given to two
		// root lines.
		Set<TypedElement> assigned = new HashSet<TypedElement>();
		newElementsCache.clear();
		newLineCache.clear();

		for (LineWrapper line : rootElements) {
			if (canceled) {
				return;
			}
			task.stepProgress();
			if (assignElementInternal(line, assigned, reset)) {
				assignChildren(line, task, reset);
			}
		}
	}

	/**
	 * This method assigns elements for a root element
	 * 
	 * @param line the line to examine
	 * @param assigned the set of already assigned elements (to avoid assigning the
	 *          same element to more than one line)
	 * @param reset if the structure should be reset (i.e. all connected elements
	 *          will be forgotten, this is only needed, if all elements will been
	 *          reassigned, but not if new elements after changing properties has
	 *          to trigger this method)
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	public boolean assignElementInternal(LineWrapper line,
			Set<TypedElement> assigned, boolean reset) throws EvaluationException {
		// A full reset forgets earlier assignments and restores the deletion state recorded in
		// wasDeleted.
		if (reset) {
			line.base = null;
			line.deleted = line.wasDeleted;
		}
		if (line.suspect || line.deleted) {
			return false;
		}

		TypeDefinition td = line.getType();

		if (line.base == null) {
			line.base = new ImportElementWrapper(td);
			line.base.segment.lineContext = new EvaluationContext(ctx,
					ctx.validationCtx);
		}

		MergeMapping baseMapping = setMostMatchingMergeMapping(line, line.base);

		List<IElement> candidates = line.getValidsIfNotUnassigned(line.base);

		if (!reset && candidates.isEmpty()) {
			line.base.setElement(null);
		}

		for (IElement te : candidates) {
			if (!(te instanceof TypedElement)) {
				continue;
			}
			// With reuse, the first candidate is taken even if an earlier line already has it, and
			// it is then flagged as auto-assigned. Without reuse, the first unused candidate is
			// taken; if all are used, the line gets no element.
			if (schemeMgr.isReuseLineElement()) {
				// assign the first element (reuse allowed)
				line.base.setElement(te);
				if (!assigned.add((TypedElement) te)) {
					line.base.setAutoAssigned(true);
				}
				break;
			} else {
				if (!assigned.contains(te)) {
					// assign the first not assigned element
					line.base.setElement(te);
					assigned.add((TypedElement) te);
					break;
				}
			}
		}

		if (line.base.hasElement()) {
			// check possible new elements
			line.base.unsetAssignedToNew();
		} else if (baseMapping != null) {
			// only check new elements if there is a merge criteria

			// a base type criterion that must not be imported prevents a new element
			for (PropertyMapping pm : baseMapping.mappings) {
				// If a criterion on a base type may not be imported, no new element can be
				// created, so a line without a match is suspect.
				if (pm.dontImport && pm.path.getSegmentType().isBaseType()) {
					line.suspect = true;
					return false;
				}
			}

			String mergeKey = createNewElementKey(line, baseMapping);
			// true means another line already registered the same new element. With reuse, orig
			// then points to the first line that introduced it.
			if (registerMergeKey(line.base, mergeKey)) {
				boolean reuse = schemeMgr.isReuseLineElement();
				if (reuse) {
					// new element exists before in another line
					line.orig = newLineCache.get(mergeKey);
				}
				line.base.setAssignedToNew(reuse);
			} else {
				// This line has just registered the key, so it becomes the first line for that new
				// element.
				if (lineNewElementsCache.contains(mergeKey)) {
					newLineCache.put(mergeKey, line);
				}
				line.base.unsetAssignedToNew();
			}

			// lineNewElementsCache only holds the keys registered while handling one line.
			lineNewElementsCache.clear();

		}

		return true;
	}

	/**
	 * This method recursively goes through every line and triggers the method
	 * {@link ImportDataManager#assignChildrenInternal(LineWrapper, boolean)} on
	 * every children of the current
	 * 
	 * @param line the starting line
	 * @param task the corresponding {@link Task}
	 * @param reset if the structure should be reset (i.e. all connected elements
	 *          will be forgotten, this is only needed, if all elements will been
	 *          reassigned, but not if new elements after changing properties has
	 *          to trigger this method)
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void assignChildren(LineWrapper line, Task task, boolean reset)
			throws EvaluationException {
		if (canceled) {
			return;
		}
		task.stepProgress();

		assignChildrenInternal(line, reset);
		for (LineWrapper childLine : line.getChildren()) {
			if (childLine.deleted) {
				continue;
			}
			assignChildren(childLine, task, reset);
		}
	}

	/**
	 * This method assigns elements for all children of the current line
	 * 
	 * @param line the starting line
	 * @param reset if the structure should be reset (i.e. all connected elements
	 *          will be forgotten, this is only needed, if all elements will been
	 *          reassigned, but not if new elements after changing properties has
	 *          to trigger this method)
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void assignChildrenInternal(LineWrapper line, boolean reset)
			throws EvaluationException {
		if (line.suspect || line.base == null) {
			return;
		}

		// retrieve all children to detect, which children already exist
		List<LineWrapper> unmatchedChildren = new ArrayList<LineWrapper>();
		unmatchedChildren.addAll(line.getChildren());

		// map all corresponding children
		for (IOperand childPath : schemeMgr.getChildPaths(line.getType())) {

			if (childPath != null && childPath.isTypeSegment()) {
				childPath = childPath.getNextSegment();
			}

			if (childPath == null) {
				continue;
			}

			TypeDefinition target = childPath.getResultingType();
			List<LineWrapper> childLines = new ArrayList<LineWrapper>();

			// collect the corresponding children to this path
			for (Iterator<LineWrapper> it = unmatchedChildren.iterator(); it.hasNext();) {
				LineWrapper childLine = it.next();
				// Each child line is claimed by the first child path whose target type equals its
				// type. Lines left in unmatchedChildren at the end match no path.
				if (childLine.getType() == target) {
					it.remove();
					childLines.add(childLine);
				}
			}

			// the TypedElement collection for no longer existing children
			List<TypedElement> missingElements = new ArrayList<TypedElement>();

			// a flag if the existing elements (for keep missing children) has been
			// retrieved
			boolean existingAssigned = false;

			// assign valid elements
			for (LineWrapper childLine : childLines) {
				if (reset) {
					childLine.deleted = childLine.wasDeleted;
				}
				ImportElementWrapper wrapper = null;
				if (reset || childLine.base == null) {
					wrapper = extendElementWrapper(line, childPath);
					wrapper.segment.lineContext = new EvaluationContext(ctx,
							ctx.validationCtx);
				} else {
					wrapper = childLine.base;
				}
				fillIntermediateSegments(wrapper, childLine, true);

				// The existing related elements are read once per child path, through the first
				// child's wrapper.
				if (!existingAssigned) {
					missingElements.addAll(wrapper.getExisting(ctx));
					existingAssigned = true;
				}
				if (childLine.deleted) {
					if (childLine.related != null) {
						// The deleted line already represents this element, so it must not get a
						// second deleted wrapper.
						missingElements.remove(childLine.base.getElement());
					} else {
						line.removeChild(childLine);
					}
					continue;
				}
				// Whatever remains in missingElements has no line. Without keep-missing, each such
				// element becomes a deleted child line.
				if (childLine.related == null) {
					childLine.base = wrapper;
					missingElements.remove(childLine.base.getElement());
				}
			}

			if (!existingAssigned) {
				// no child line retrieved the existing elements, so evaluate the path
				// on the base segment directly
				try {
					// With no child lines, the existing elements are read straight from the base
					// segment, using the line's own context if it has one.
					EvaluationContext lineCtx = line.base.segment != null
							&& line.base.segment.lineContext != null ? line.base.segment.lineContext
							: ctx;
					List<IElement> existing = Evaluator.evaluateElement(
							line.base.segment, childPath, lineCtx);
					for (IElement tew : existing) {
						if (!(tew instanceof EvaluationResultSegment)) {
							continue;
						}
						TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
						if (te != null) {
							missingElements.add(te);
						}
					}
				} catch (EvaluationException e) {
				}
			}

			// delete no longer existing elements, if keep missing children is not set
			if (!schemeMgr.isKeepMissing()) {
				for (TypedElement oldTE : missingElements) {
					// create deleted Wrapper to keep the data in case of choosing wrong
					// mapping
					createDeletedWrapper(line, childPath, oldTE);
				}
			}
		}

		// mark all children, that are no longer in the model as suspect
		for (LineWrapper childLine : unmatchedChildren) {
			childLine.suspect = true;
		}
	}

	/**
	 * This method extends the base cascade of the given line to cascade, resulting
	 * from the given path
	 * 
	 * @param line the line wrapper to extend
	 * @param path the path to follow
	 * @return returns an already existing {@link ImportElementWrapper} or a new
	 *         one if needed. But returns that of the line.base, if no cascade was
	 *         found.
	 */
	ImportElementWrapper extendElementWrapper(LineWrapper line, IOperand path) {
		// initialize values
		ImportElementWrapper base = line.base;
		if (base == null) {
			return null;
		}

		EvaluationResultSegment cascade = null;
		try {
			cascade = Evaluator.extendElementCascade(base.segment, path, ctx);
		} catch (EvaluationException e) {
			// If the path cannot be extended, the line's base wrapper stands in for the cascade.
			return base;
		}
		// collecting all segments that need an ImporterElementWrapper parent
		List<EvaluationResultSegment> segments = new ArrayList<EvaluationResultSegment>();
		while (cascade != null) {
			if (cascade == base.segment) {
				break;
			}
			// Segments are collected outermost first, so each new wrapper's parent has already
			// been created.
			segments.add(0, cascade);
			cascade = cascade.getParent();
		}

		ImportElementWrapper parent = base;
		segmentLoop: for (EvaluationResultSegment segment : segments) {
			for (CellWrapper cell : line.getAllCellWrappers()) {
				ImportElementWrapper wrapper = cell.cascade;
				while (wrapper != null) {
					// Reusing a wrapper with the same operand and parent makes cells with a common
					// path prefix share their intermediate wrappers.
					if (wrapper.segment.operand.equals(segment.operand)
							&& parent == wrapper.parent) {
						parent = wrapper;
						continue segmentLoop;
					}
					wrapper = wrapper.parent;
				}
			}
			parent = new ImportElementWrapper(parent, segment);
		}
		return parent;
	}

	/**
	 * This method fills all intermediate segments of the given cascade
	 * 
	 * @param cascade the wrapper from the last segment of the cascade
	 * @param line the current line
	 * @param forLines fill also new line path segments
	 */
	private void fillIntermediateSegments(ImportElementWrapper cascade,
			LineWrapper line, boolean forLines) throws EvaluationException {
		List<ImportElementWrapper> wrappers = new ArrayList<ImportElementWrapper>();
		Set<TypeDefinition> used = new HashSet<TypeDefinition>();
		// A line's own base hangs below the base of its parent line, cell cascades below the base of
		// their line. The walk ends there, so the wrappers of other lines are left alone.
		ImportElementWrapper end = forLines && line.getParent() != null ? line.getParent().base : line.base;
		while (cascade != null) {
			if (cascade == end) {
				break;
			}
			TypeDefinition td = cascade.segment.getType();
			boolean isBaseType = td.isBaseType();
			// Stop at the root, at a base-type segment whose parent already checked its existing
			// elements, or at a type seen before on this walk. Only non-base wrappers are handled
			// below, outermost first.
			if (cascade.parent == null || (isBaseType && cascade.parent.existingChecked)
					|| used.contains(td)) {
				break;
			}
			if (!isBaseType) {
				wrappers.add(0, cascade);
			}
			used.add(td);
			cascade = cascade.parent;
		}

		for (ImportElementWrapper wrapper : wrappers) {
			MergeMapping mm = setMostMatchingMergeMapping(line, wrapper);
			PropertyDefinition pd = wrapper.getOperand().getSegmentPropDef();
			// In the related-elements pass, to-many or property-less segments only get the
			// keep-missing setting.
			if (!forLines && (pd == null || pd.isToMany())) {
				wrapper.keepMissing = schemeMgr.isKeepMissing();
				continue;
			}

			wrapper.mergeKey = null;

			// check if already an element exists
			// only 1 element should exist because it is a reference
			boolean exists = false;

			boolean stillValid = line.checkStillValid(wrapper, ctx);

			// A wrapper that is still valid and connected keeps its element.
			if (stillValid && !wrapper.isNotConnected()) {
				continue;
			}

			String mergeKey = createNewElementKey(line, wrapper.mm);
			List<IElement> valids = line.getValidsIfNotUnassigned(wrapper);

			wrapper.setAutoAssigned(false);

			for (TypedElement te : wrapper.getExisting(ctx)) {
				// Without a merge value, the first existing element is the only possible target.
				if (ImportElementWrapper.EMPTY_RELATION.equals(mergeKey)) {
					wrapper.mergeKey = mergeKey;
					wrapper.setElement(te);
					exists = true;
					break;
				}
				if ((mergeKey == null && !wrapper.hasFilter()) || valids.contains(te)) {
					// assign the first element found or a valid element
					wrapper.setElement(te);
					exists = true;
					break;
				}
			}
			if (exists) {
				continue;
			}

			if (mergeKey == null) {
				wrapper.setElement(null);
				continue;
			}

			boolean noNew = false;
			if (mm != null) {
				MergeMapping baseMM = line.base != null ? line.base.mm : null;
				for (PropertyMapping pm : mm.mappings) {
					if (pm.dontImport) {
						noNew = true;
						if (baseMM != null && baseMM.mappings.contains(pm)) {
							// A criterion that may not be imported and is shared with the base
							// mapping, with no valid element found, means the line cannot be
							// merged. This is waived for a filter-mismatched line that still has
							// raw candidates.
							if (valids.isEmpty()
									&& (!line.typeFilterDoesNotMatch || line.getRawCandidates().isEmpty())) {
								line.suspect = true;
								return;
							}
						}
					}
				}
			}
			// With join-unique on, a single valid element is assigned automatically.
			if (!stillValid && valids.size() == 1 && schemeMgr.isJoinUnique()) {
				wrapper.setElement(valids.get(0));
				wrapper.setAutoAssigned(true);
				continue;
			}
			IElement element = wrapper.getElement();
			// An earlier element that is no longer valid is dropped.
			if (element != null && !valids.contains(element)) {
				wrapper.setElement(null);
			}
			// Flags are set only when another wrapper already registered this key. Valid elements
			// or a ban on new elements stop this step.
			if (!valids.isEmpty() || noNew || !registerMergeKey(wrapper, mergeKey)) {
				continue;
			}

			boolean autoAssign = schemeMgr.isJoinUnique();
			if (element != null) {
				wrapper.setAutoAssigned(autoAssign);
			} else {
				wrapper.setAssignedToNew(autoAssign);
			}
		}
	}

	private MergeMapping setMostMatchingMergeMapping(LineWrapper line,
			ImportElementWrapper wrapper) throws EvaluationException {
		if (wrapper == null) {
			return null;
		}
		if (wrapper.mm != null) {
			return wrapper.mm;
		}
		MergeMapping candidate = null;
		TypeDefinition requiredType = wrapper.segment.getType();
		for (MergeMapping mm : schemeMgr.getMergeMappings(line.getType())) {
			if (mm.getMergeType() != requiredType) {
				continue;
			}
			// Mappings that do not need a path match must be unambiguous, and a second match is an
			// error. A path-matching mapping wins at once and ends the search.
			if (!mm.isPathMatchingRequired()) {
				if (mm.matches(wrapper)) {
					if (candidate != null) {
						throw new EvaluationException(I18NKeys.doubleMergeCriteria);
					}
					candidate = mm;
				}
				continue;
			}
			if (mm.matches(wrapper)) {
				candidate = mm;
				break;
			}
		}
		// A null result is also stored, and since null counts as "not yet searched", the search
		// runs again on the next call.
		wrapper.mm = candidate;
		return candidate;
	}

	public boolean requestNewElement(LineWrapper line, ImportElementWrapper wrapper) {
		String mergeKey = createNewElementKey(line, wrapper.mm);
		boolean reused = registerMergeKey(wrapper, mergeKey);

		if (lineNewElementsCache.contains(mergeKey)) {
			newLineCache.put(mergeKey, line);
		}
		lineNewElementsCache.clear();
		return reused;
	}

	private boolean registerMergeKey(ImportElementWrapper wrapper,
			String mergeKey) {
		wrapper.mergeKey = mergeKey;
		// No key and EMPTY_RELATION are never registered, so they never join a shared new element.
		if (mergeKey == null || ImportElementWrapper.EMPTY_RELATION.equals(mergeKey))
			return false;

		ImportElementWrapper candidate = newElementsCache.get(mergeKey);
		if (candidate != null) {
			// Returns true only for a different wrapper. A repeated call for the same wrapper
			// returns false.
			if (candidate != wrapper) {
				// another wrapper already registered the same new element
				return true;
			}
		} else {
			newElementsCache.put(mergeKey, wrapper);
			lineNewElementsCache.add(mergeKey);
		}
		return false;
	}

	private String createNewElementKey(LineWrapper line, MergeMapping mm) {
		if (mm != null) {
			// Example: type Person with criteria name "Smith" and an empty city gives
			// "Person,Smith,,". A single empty criterion gives "EMPTY_RELATION" instead.
			StringBuilder sb = new StringBuilder(mm.getMergeType().getName())
					.append(',');
			for (PropertyMapping pm : mm.mappings) {
				IElement txt = getTestValue(line, pm);
				if (txt == null) {
					if (mm.mappings.size() == 1) {
						// if empty and only one criteria, then no merge key is needed (e.g.
						// empty ERTs)
						return ImportElementWrapper.EMPTY_RELATION;
					} else {
						// an empty criterion among several leaves its slot in the key empty
						sb.append(',');
					}
				} else {
					sb.append(txt.getStringValue()).append(',');
				}
			}
			return sb.toString();
		}
		return null;
	}

	// end 3.1

	/* 3.2 find existing references */

	/**
	 * This method iterates through all root elements and triggers the recursive
	 * {@link ImportDataManager#findExistingRelatedElements(LineWrapper, Task)}
	 * calls on them
	 * 
	 * @param task the corresponding {@link Task}
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void findAllExistingRelatedElements(Task task)
			throws EvaluationException {
		task.startProgressTask(I18NKeys.assignRelations,
				getNumberOfElements(rootElements));
		for (LineWrapper line : rootElements) {
			if (canceled) {
				return;
			}
			findExistingRelatedElements(line, task);
		}
	}

	/**
	 * This method recursively goes through every line, calls
	 * {@link ImportDataManager#findExistingRelatedElementsInternal(LineWrapper)}
	 * and triggers this method on every children of the current
	 * 
	 * @param line the starting line
	 * @param task the corresponding {@link Task}
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	private void findExistingRelatedElements(LineWrapper line, Task task)
			throws EvaluationException {
		task.stepProgress();
		if (canceled) {
			return;
		}
		findExistingRelatedElementsInternal(line);
		for (LineWrapper child : line.getChildren()) {
			findExistingRelatedElements(child, task);
		}
	}

	/**
	 * Goes through the columns and tries to find the already linked values in the
	 * current model
	 * 
	 * @param line the line to process
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	public void findExistingRelatedElementsInternal(LineWrapper line)
			throws EvaluationException {
		if (line.deleted || line.suspect || line.base == null) {
			return;
		}
		for (CellWrapper cell : line.getAllCellWrappers()) {
			IOperand path = cell.pm.path;
			if (cell.cascade == null) {
				cell.cascade = extendElementWrapper(line, path);
			} else {
				fillValue(cell);
			}
			fillIntermediateSegments(cell.cascade, line, false);
		}

		// A line that turned suspect in this pass withdraws the new-element keys it registered, so
		// no other line joins an element that will not be created.
		if (line.suspect) {
			// unregister from merge key cache
			if (!lineNewElementsCache.isEmpty()) {
				for (String mergeKey : lineNewElementsCache) {
					newElementsCache.remove(mergeKey);
				}
			}

		}

		lineNewElementsCache.clear();
	}

	/**
	 * Fills the correct value of the given cell
	 * 
	 * @param cell the cell to test for a correct value
	 */
	public void fillValue(CellWrapper cell) {
		cell.cascade.fillValue(ctx);
		IElement element = cell.cascade.getElement();
		if (element != null) {
			cell.setEditedValue(cell.pm.getFormatter().format(element));
		}
	}

	// end 3.2

	/* other utilities */

	/**
	 * This method counts all components of the given elements inclusive children
	 * 
	 * @param elements the list of elements
	 * @return returns the size including the children
	 */
	public int getNumberOfElements(List<LineWrapper> elements) {
		// The progress total counts every line, including all descendants.
		int size = 0;
		for (LineWrapper element : elements) {
			size++;
			size += getNumberOfElements(element.getChildren());
		}
		return size;
	}

	/**
	 * Reevaluates a single line
	 * 
	 * @param line the line to reevaluate
	 * @param task the corresponding {@link Task}
	 * @throws EvaluationException thrown if the corresponding rule expressions or
	 *           filters have errors (i.e. syntax errors or not existing)
	 */
	public void reevaluateLine(LineWrapper line, Task task)
			throws EvaluationException {
		canceled = false;
		findValidElementsInternal(line);
		// A root line can affect shared assignments, so all roots are assigned again without
		// reset. A child line only needs its parent's children assigned again.
		if (line.getParent() == null) {
			assignAllElements(task, false);
			line.resetExisitingChecked();
			findAllExistingRelatedElements(task);
		} else {
			assignChildren(line.getParent(), task, false);
			line.resetExisitingChecked();
			findExistingRelatedElements(line, task);
		}
	}

	/**
	 * This method is called if the child path has changed for this line to ensure
	 * a correct behaviour of the linking.
	 * 
	 * @param line
	 * @param task
	 * @throws EvaluationException
	 */
	public void reassignChildren(LineWrapper line, Task task)
			throws EvaluationException {
		canceled = false;
		assignChildren(line, task, false);

		line.resetExisitingChecked();

		findExistingRelatedElements(line, task);
	}

	/**
	 * This method creates linewrappers for all deleted elements
	 * 
	 * @param line the given line
	 */
	public void createDeletedChildren(LineWrapper line) {
		for (IOperand childPath : schemeMgr.getChildPaths(line.getType())) {

			if (childPath != null && childPath.isTypeSegment()) {
				childPath = childPath.getNextSegment();
			}

			if (childPath == null) {
				continue;
			}
			ImportElementWrapper wrapper = extendElementWrapper(line, childPath);
			for (TypedElement oldTE : wrapper.getExisting(ctx)) {
				LineWrapper child = createDeletedWrapper(line, childPath, oldTE);
				child.deleted = false;
			}
		}
	}

	private LineWrapper createDeletedWrapper(LineWrapper parent, IOperand path,
			TypedElement oldTE) {
		LineWrapper dLine = new LineWrapper(parent, true);
		TypeDefinition td = oldTE.getType();
		dLine.setType(td);
		dLine.base = new ImportElementWrapper(parent.base,
				new EvaluationResultSegment(parent.base.segment, path, oldTE));
		for (ColumnMapping cm : columns) {
			PropertyMapping pm = cm.getPropertyMapping(td);
			if (pm == null) {
				continue;
			}
			CellWrapper cell = new CellWrapper(dLine, cm, pm, null);
			ImportElementWrapper wrapper = extendElementWrapper(dLine, pm.path);
			// A cascade is stored only if the path goes beyond the deleted element itself.
			if (wrapper != dLine.base) {
				cell.cascade = wrapper;
			}
			// The original value is read through the cascade, so it must be set first.
			cell.imported = cell.getOriginal(ctx);
			dLine.addCell(cm, cell);
		}
		return dLine;
	}

	public void deleteUnassignedMergeCriteria(LineWrapper line, CellWrapper cell) {
		// For a relation cell, every merge mapping that uses this cell's mapping is affected.
		// Otherwise only the line's base mapping is.
		if (cell != null && cell.isRelation()) {
			for (MergeMapping mMapping : schemeMgr.getMergeMappings(line.getType())) {
				if (mMapping.mappings.contains(cell.pm)) {
					line.unassigned.remove(mMapping);
				}
			}
		} else {
			line.unassigned.remove(line.base.mm);
		}

	}

	/**
	 * Example: "A, B,,C" gives ["A", "B", "C"]. Parts are trimmed, and blank parts are dropped.
	 */
	List<IElement> splitInput(IElement input) {
		String[] parts = input.getStringValue().split(",");
		List<IElement> elements = new ArrayList<IElement>();
		for (String part : parts) {
			if (!part.trim().isEmpty()) {
				elements.add(new StringElement(part.trim()));
			}
		}
		return elements;
	}
}
