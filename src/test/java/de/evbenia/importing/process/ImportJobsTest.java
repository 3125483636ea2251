/*
 * Tests each job of the import through ImportFixture and ImportSchemeController. The jobs are
 * loading and saving a scheme, parsing import rules, laying out columns, importing rows into the
 * preview, editing it, applying it, and waiting until the model is loaded. SCHEME, ROWS and cell
 * are shared with the other import tests. SCHEME merges assemblies and parts by part number and
 * materials by spec, with joinUnique and keepMissing on.
 */
package de.evbenia.importing.process;

import static de.evbenia.importing.ImportFixture.MODEL;
import static de.evbenia.importing.ImportFixture.stderr;
import static de.evbenia.importing.ImportFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evbenia.core.jobs.Task;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.ImportFixture;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeMapping;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportSchemeMemento;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * One test for each job of the module, through the controller as the example host joins it.
 */
public class ImportJobsTest {

	/** Assemblies by condition, parts below them by child rule; merged by number and spec. */
	public static final String SCHEME = String.join("\n",
			"<importScheme joinUnique=\"true\" keepMissing=\"true\">",
			"  <childRule rule=\"Assembly.parts\"/>",
			"  <type name=\"Assembly\" condition=\"A &gt;.. &quot;ASM&quot;\">",
			"    <mapping id=\"1\" column=\"A\" path=\"partNo\"/>",
			"  </type>",
			"  <type name=\"Part\">",
			"    <mapping id=\"3\" column=\"A\" path=\"partNo\"/>",
			"    <mapping id=\"4\" column=\"B\" path=\"qty\"/>",
			"    <mapping id=\"5\" column=\"C\" path=\"material.spec\"/>",
			"  </type>",
			"  <mergeMapping type=\"Assembly\" mappings=\"1\"/>",
			"  <mergeMapping type=\"Part\" mappings=\"3\"/>",
			"  <mergeMapping type=\"Material\" mappings=\"5\"/>",
			"</importScheme>");

	/** Updates p1, makes part 4712 and material S355 once, and a new assembly ASM-2. */
	public static final String[] ROWS = { "ASM-1", "4711\t3\tS235", "4712\t5\tS355", "ASM-2", "4712\t1\tS355" };

	/**
	 * JUnit makes a new instance for each test, so every test starts with a fresh environment and
	 * kernel.
	 */
	private final ImportFixture fx = new ImportFixture();

	/**
	 * A task that does nothing, needed only as the task argument of reevaluateLine.
	 */
	private final Task task = new Task(I18NKeys.findElements, false) {
		@Override
		public void execute() {}
	};

	@Test
	public void loadSchemeResolvesItsRules() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// Type mappings keep the order of the file: Assembly first, then Part.
		TypeMapping assembly = fx.schemeMgr.scheme.typeMappings.get(0);
		TypeMapping part = fx.schemeMgr.scheme.typeMappings.get(1);
		assertEquals("Assembly", assembly.td.getName());
		assertEquals("A >.. \"ASM\"", assembly.condition.getCorrectPath().toString());
		// Index 2 is the mapping with id 5, which maps column C to material.spec.
		PropertyMapping spec = part.mappings.get(2);
		assertSame(part, spec.tMapping);
		assertTrue(spec.columnRule instanceof ColumnSegment);
		assertEquals("Material", spec.path.getSegmentType().getName());
		MergeMapping material = fx.schemeMgr.scheme.mergeMappings.get(2);
		// loadScheme resolves the merge mapping's id list "5" to that same mapping object by
		// comparing ids.
		assertEquals(Arrays.asList(spec), material.mappings);
		assertSame(spec.path.getSegmentType(), material.getMergeType());
		// The child rule Assembly.parts makes Assembly the only child base type of Part.
		assertEquals(Arrays.asList(assembly.td), Arrays.asList(fx.schemeMgr.getChildBaseTypes(part.td).toArray()));

		// A missing file is reported on standard error, and the test goes on.
		String err = stderr(() -> fx.controller.loadScheme("/no/such/scheme.xml"));
		assertTrue(err, err.contains("The import scheme file /no/such/scheme.xml was not found."));
		err = stderr(() -> {
			try {
				// The type element is never closed, so reading fails; the checked IOException of
				// scheme is wrapped because a Runnable cannot throw it.
				fx.scheme("<importScheme><type name=\"Part\"></importScheme>");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(err, err.contains("The import scheme could not be read"));
	}

	@Test
	public void saveSchemeAssignsIdsAndStoresSpecialColumns() throws Exception {
		// Mapping 4 loses its id and reads column B through a pattern function instead of a plain
		// column.
		fx.load(MODEL).scheme(SCHEME.replace("<mapping id=\"4\" column=\"B\"",
				"<mapping column=\"pattern(B, &quot;n=(\\d&plus;)&quot;, 1)\""));
		Path file = Files.createTempFile("saved", ".xml");
		fx.schemeMgr.saveScheme(file.toString());
		String saved = Files.readString(file);
		// Saving gives the mapping without an id the id 2, which mappings 1, 3 and 5 leave free.
		// It also stores the pattern column as a special column at index 1, the index of B.
		assertTrue(saved, saved.contains("<mapping id=\"2\" column=\"pattern(B, &quot;n=(\\d&plus;)&quot;, 1)\" path=\"qty\"/>"));
		assertTrue(saved, saved.contains("<column index=\"1\" mapping=\"2\"/>"));

		ImportFixture again = new ImportFixture();
		// Loading the saved text and marshalling the scheme again gives the same text, so save and
		// load round-trip.
		again.load(MODEL).scheme(saved);
		assertEquals(saved, ImportSchemeMemento.getDefault().marshal(again.schemeMgr.scheme));
		assertEquals("qty", again.schemeMgr.getColumnHeadline(again.schemeMgr.scheme.specialColumns.get(0)));
	}

	@Test
	public void importRulesAreParsedAndChecked() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		TypeDefinition part = fx.schemeMgr.getMmm().getType("Part");
		ImportNavRuleManager rules = new ImportNavRuleManager(part, fx.schemeMgr.getVarMgr().globalContext.validationCtx);
		// The lexer turns the lower-case letter b into a column, so it parses to a ColumnSegment.
		assertTrue(rules.parseAndTest("b").getCorrectPath() instanceof ColumnSegment);
		assertTrue(rules.parseAndTest("\"fixed\"").getCorrectPath() instanceof TextOperand);
		assertTrue(rules.parseAndTest("3").getCorrectPath() instanceof NumberOperand);
		String pattern = "pattern(G, \"\\+SO_(.{8})\", 1)";
		assertTrue(rules.parseAndTest(pattern).getCorrectPath() instanceof PatternFunction);
		assertEquals(pattern, rules.parseAndTest(pattern.replace(", ", ",")).getCorrectPath().toString());
		// The short name f becomes column F, and the rule is printed with spaces around the
		// operator.
		assertEquals("F = \"IA\"", rules.parseAndTest("f=\"IA\"").getCorrectPath().toString());
		// A path of properties keeps the type it starts from, Part, as its base type.
		assertEquals(part, rules.parseAndTest("material.spec").getCorrectPath().getBaseType());

		// Worked values: AA is 1*26+1 = 27, minus 1 gives 26; AAA is 27*26+1 = 703, minus 1 gives
		// 702; HIER has four letters and gives -1.
		assertEquals(Arrays.asList(0, 25, 26, 702, -1), Arrays.asList(ImportUtil.decodeIndex("A"), ImportUtil.decodeIndex("z"),
				ImportUtil.decodeIndex("AA"), ImportUtil.decodeIndex("AAA"), ImportUtil.decodeIndex("HIER")));

		// An unknown property gives no path and a single error naming the unknown segment.
		ParsedRule unknown = rules.parseAndTest("material.colour");
		assertNull(unknown.getCorrectPath());
		assertEquals(1, unknown.errors.size());
		assertEquals("colour", unknown.errors.get(0).text);
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, unknown.errors.get(0).error);
	}

	@Test(timeout = 10000)
	public void columnLayoutFollowsTheScheme() throws Exception {
		// Hierarchy columns B to C give the range 1 to 2. The scheme lays out two HIER mappings, a
		// pattern over D, a fixed text and a mapping of C without a path.
		fx.load(MODEL).scheme(String.join("\n",
				"<importScheme hierarchyColumns=\"B - C\">",
				"  <childRule rule=\"Part.children\"/>",
				"  <type name=\"Assembly\"><mapping id=\"1\" column=\"HIER\" path=\"partNo\"/></type>",
				"  <type name=\"Part\">",
				"    <mapping id=\"2\" column=\"HIER\" path=\"partNo\"/>",
				"    <mapping id=\"3\" column=\"pattern(D, &quot;x(\\d)&quot;, 1)\" path=\"qty\"/>",
				"    <mapping id=\"4\" column=\"&quot;fixed&quot;\" path=\"name\"/>",
				"    <mapping id=\"5\" column=\"C\"/>",
				"  </type>",
				"</importScheme>"));
		ImportSchemeManager mgr = fx.schemeMgr;
		List<ColumnMapping> columns = mgr.getNonEmptyMappings();
		// Three columns are expected: the shared HIER column at index 1 with both HIER mappings,
		// the pattern column at index 3 headed qty, and the fixed text headed name; the mapping of
		// C without a path gets none.
		assertEquals(3, columns.size());
		assertEquals(1, columns.get(0).index);
		assertEquals(2, columns.get(0).pMappings.size());
		assertEquals("(HIER) partNo", mgr.getColumnHeadline(columns.get(0)));
		assertEquals(3, columns.get(1).index);
		assertEquals("qty", mgr.getColumnHeadline(columns.get(1)));
		assertEquals("name", mgr.getColumnHeadline(columns.get(2)));
		// The test expects index 1, column B, to be outside the hierarchy range and index 2,
		// column C, inside it.
		assertFalse(mgr.isHierarchyInRange(1));
		assertTrue(mgr.isHierarchyInRange(2));

		// Only the pattern and fixed-text mappings become special columns, with mapping indexes 3
		// and 4.
		mgr.updateSpecialColumns();
		assertEquals(2, mgr.scheme.specialColumns.size());
		assertEquals(3, mgr.scheme.specialColumns.get(0).mappingIndex);
		assertEquals(4, mgr.scheme.specialColumns.get(1).mappingIndex);

		// without hierarchy columns the HIER mappings get no column
		mgr.hierarchyStart = mgr.hierarchyEnd = -1;
		// With the range cleared, recomputing the layout drops the HIER column and leaves two.
		mgr.updateColumnMappings();
		assertEquals(2, mgr.getNonEmptyMappings().size());
	}

	@Test
	public void importShowsTypesParentsAndCandidates() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// a cancel of an earlier import does not stop this one
		fx.controller.getDataManager().cancelImport();
		// ROWS give two roots: ASM-1 matched to a1 and ASM-2 without an element. Under ASM-1, 4711
		// matches p1 and 4712 has no element yet.
		List<LineWrapper> roots = fx.importRows(ROWS);
		assertEquals(2, roots.size());
		assertEquals("Assembly", roots.get(0).getType().getName());
		assertSame(fx.element("a1"), roots.get(0).base.getElement());
		assertFalse(roots.get(1).hasElement());
		List<LineWrapper> parts = roots.get(0).getChildren();
		assertEquals(2, parts.size());
		assertSame(fx.element("p1"), parts.get(0).base.getElement());
		assertEquals(Arrays.asList(fx.element("p1")), parts.get(0).getValids(parts.get(0).base));
		assertFalse(parts.get(1).hasElement());
		CellWrapper spec = cell(parts.get(0), "material.spec");
		// The material cell of p1's line finds steel through the merge mapping on spec, and the
		// imported qty text is converted to an Integer.
		assertSame(fx.element("steel"), spec.getElementWrapper().getElement());
		assertEquals(3, cell(parts.get(0), "qty").getCurrentConverted().getValue());
	}

	@Test
	public void previewEditsAndResets() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// Part 4711 exists, 4799 does not, and 4800 and 4801 both name the unknown material S999.
		LineWrapper root = fx.importRows("ASM-1", "4711\t3\tS235", "4799\t3\tS235", "4800\t1\tS999", "4801\t1\tS999").get(0);
		List<LineWrapper> parts = root.getChildren();
		ImportDataManager dataMgr = fx.controller.getDataManager();
		CellWrapper qty = cell(parts.get(0), "qty");
		assertTrue(qty.isNotOriginalValue(dataMgr.ctx));
		// Resetting to the original takes p1's value 2, which then differs from the imported 3;
		// resetting to the imported value turns this around.
		parts.get(0).resetToOriginalValue(qty.cm, dataMgr.ctx);
		assertEquals("2", qty.getCurrentText().getStringValue());
		assertFalse(qty.isNotOriginalValue(dataMgr.ctx));
		assertTrue(qty.isNotImportedValue());
		qty.resetToImportedValue();
		assertFalse(qty.isNotImportedValue());
		assertTrue(qty.isNotOriginalValue(dataMgr.ctx));
		// A text that is not a number is kept as the converted value after an earlier valid edit.
		qty.setEditedValue("7");
		qty.setEditedValue("seven");
		assertEquals("seven", qty.getCurrentConverted().getStringValue());

		LineWrapper line = parts.get(1);
		CellWrapper partNo = cell(line, "partNo");
		// Editing the part number of the 4799 line to 4711 and reevaluating matches p1, even
		// though cancelImport was called just before.
		partNo.setEditedValue("4711");
		dataMgr.cancelImport();
		dataMgr.reevaluateLine(line, task);
		assertSame(fx.element("p1"), line.base.getElement());

		ImportElementWrapper material = cell(line, "material.spec").getElementWrapper();
		// The material is expected to switch into the no-new-relation state, which forbids new
		// elements until allowNewRelation; after that it can be unassigned.
		assertTrue(material.switchNoNewRelationState());
		assertFalse(material.canCreateNewElements());
		material.allowNewRelation();
		assertTrue(material.canUnassign());

		// Marking the base merge mapping as unassigned hides all valid elements; deleting the
		// unassigned merge criteria for the part number cell shows them again.
		line.unassigned.add(line.base.mm);
		assertTrue(line.getValidsIfNotUnassigned(line.base).isEmpty());
		dataMgr.deleteUnassignedMergeCriteria(line, partNo);
		assertFalse(line.getValidsIfNotUnassigned(line.base).isEmpty());

		// The 4801 line is the second to name S999 and is expected to assign to a new element;
		// switching its state makes it a candidate that may request a new element.
		ImportElementWrapper second = cell(parts.get(3), "material.spec").getElementWrapper();
		assertTrue(second.isAssignToNew());
		assertTrue(second.switchAssignedToNewState());
		assertTrue(second.isAssignToNewCandidate());
		assertTrue(dataMgr.requestNewElement(parts.get(3), second));

		// With keepMissing on, createDeletedChildren adds a line for p1 under the root, marked as
		// once deleted but not deleted.
		dataMgr.createDeletedChildren(root);
		LineWrapper existing = parts.get(4);
		assertTrue(existing.wasDeleted && !existing.deleted);
		assertSame(fx.element("p1"), existing.base.getElement());
	}

	@Test
	public void applyWritesValuesNewElementsAndRelations() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		fx.importRows(ROWS);
		boolean[] merged = { false };
		Notifier.addListener(new Listener(this, fx.controller.getMerger().DATA_MERGED, 1) {
			@Override
			public void handleEvent(Notifier.Notification notification) {
				merged[0] = true;
			}
		});
		fx.controller.applyChanges();
		assertTrue(merged[0]);
		assertEquals("3", value(fx.element("p1"), "qty"));
		List<TypedElement> parts = fx.kernel.getTypeManager(fx.element("p1").getType()).getElements();
		// Two Parts exist afterwards, so 4712 is made once for both of its rows; the new one holds
		// qty 1 from the later row.
		assertEquals(2, parts.size());
		TypedElement gear = parts.get(1);
		assertEquals("4712", value(gear, "partNo"));
		assertEquals("1", value(gear, "qty"));
		// The new part is related under a1 after p1 and under the new assembly ASM-2, and it has
		// the new material S355.
		assertEquals("p1, " + gear.id, value(fx.element("a1"), "parts"));
		TypedElement s355 = (TypedElement) gear.getValues(gear.getType().getProperty("material")).get(0);
		assertEquals("S355", value(s355, "spec"));
		TypedElement asm2 = fx.kernel.getTypeManager(fx.element("a1").getType()).getElements().get(1);
		assertEquals(gear.id, value(asm2, "parts"));
		assertEquals("user", fx.users.currentRole.name);
	}

	@Test
	public void importIsEnabledOnceAllDataIsLoaded() throws Exception {
		// Before the model is loaded, the import is not enabled and the preview stays empty; after
		// loading, the same rows give two roots.
		fx.scheme(SCHEME);
		assertTrue(fx.importRows(ROWS).isEmpty());
		fx.load(MODEL).scheme(SCHEME);
		assertEquals(2, fx.importRows(ROWS).size());
	}

	/**
	 * Returns the first cell whose mapping's path rule is exactly the given text, or null if none
	 * matches.
	 */
	static CellWrapper cell(LineWrapper line, String path) {
		for (CellWrapper cell : line.getAllCellWrappers()) {
			if (cell.pm.pathRule.equals(path)) {
				return cell;
			}
		}
		return null;
	}
}
