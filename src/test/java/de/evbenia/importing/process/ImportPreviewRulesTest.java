/*
 * Tests the rules the preview rests on, each importing rows into a fresh ImportFixture. They cover
 * how hierarchy and level columns nest lines and which lines are suspect or deleted. They also
 * cover how conditions, merge keys, joinUnique and reuseLineElement decide a line's element, and
 * what reevaluation, date conversion and error reporting give. Most tests use the TREE model with
 * a Part scheme from partScheme; the rest use MODEL and SCHEME.
 */
package de.evbenia.importing.process;

import static de.evbenia.importing.ImportFixture.MODEL;
import static de.evbenia.importing.ImportFixture.stderr;
import static de.evbenia.importing.ImportFixture.value;
import static de.evbenia.importing.process.ImportJobsTest.ROWS;
import static de.evbenia.importing.process.ImportJobsTest.SCHEME;
import static de.evbenia.importing.process.ImportJobsTest.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.ImportFixture;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessages;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the import preview rests on: hierarchy, line types, merge keys and assignment.
 */
public class ImportPreviewRulesTest {

	/**
	 * Part p1 with part number 100 has the children p2 (110) and p3 (120).
	 */
	private static final String TREE = String.join("\n", "type Part", "  partNo : String", "  children : Part*",
			"element p1 : Part", "  partNo : 100", "  children : p2, p3",
			"element p2 : Part", "  partNo : 110", "element p3 : Part", "  partNo : 120");

	/** A Part scheme with the given attributes, mappings and merge mapping ids. */
	private static String partScheme(String attributes, String mappings, String mergeIds) {
		// Every scheme built here has the child rule Part.children and one Part type with one
		// merge mapping; callers remove or change parts of it by string replacement.
		return "<importScheme " + attributes + "><childRule rule=\"Part.children\"/><type name=\"Part\">" + mappings
				+ "</type><mergeMapping type=\"Part\" mappings=\"" + mergeIds + "\"/></importScheme>";
	}

	private final ImportFixture fx = new ImportFixture();

	@Test
	public void levelColumnsNestLinesAndKeepMissingOffAddsDeletedChildren() throws Exception {
		// With hierarchy columns A to C, the column a value stands in gives the level: 100 in A is
		// level 0, 110 in B is level 1, 111 in C is level 2. HIER reads that value.
		fx.load(TREE).scheme(partScheme("hierarchyColumns=\"A - C\"", "<mapping id=\"1\" column=\"HIER\" path=\"partNo\"/>", "1"));
		List<LineWrapper> roots = fx.importRows("100", "\t110", "\t\t111", "\t130");
		assertEquals(1, roots.size());
		assertSame(fx.element("p1"), roots.get(0).base.getElement());
		List<LineWrapper> children = roots.get(0).getChildren();
		assertEquals(3, children.size());
		assertSame(fx.element("p2"), children.get(0).base.getElement());
		assertEquals("111", children.get(0).getChildren().get(0).getAllCellWrappers().iterator().next().getCurrentText().getStringValue());
		// 130 matches no part, so its line has no element.
		assertFalse(children.get(1).hasElement());
		// keepMissing is off, so p3, a child of p1 that is missing from the rows, is added as a
		// deleted line showing its part number.
		LineWrapper deleted = children.get(2);
		assertTrue(deleted.deleted);
		assertSame(fx.element("p3"), deleted.base.getElement());
		assertEquals("120", deleted.getAllCellWrappers().iterator().next().imported.getStringValue());

		// After applying, p1's children are p2 and the new part for 130, without p3, and the new
		// part for 111 sits below p2.
		fx.controller.applyChanges();
		assertEquals("p2, new5", value(fx.element("p1"), "children"));
		assertEquals("new4", value(fx.element("p2"), "children"));
	}

	@Test
	public void levelNumberColumnNestsLinesAndUntypedLinesAreSuspect() throws Exception {
		// Column B holds the level number. Part is split into a type with the condition A = "0"
		// and no mappings, and a type with the condition A >.. "1" and the part number mapping.
		fx.load(TREE).scheme(partScheme("hierarchyColumns=\"B\" keepMissing=\"true\"", "<mapping id=\"1\" column=\"A\" path=\"partNo\"/>", "1")
				.replace("<type name=\"Part\">", "<type name=\"Part\" condition=\"A = &quot;0&quot;\"/><type name=\"Part\" condition=\"A &gt;.. &quot;1&quot;\">"));
		// The levels are 0, 1, 1, 2, 0, 2, so 121 follows a level 0 line at level 2.
		List<LineWrapper> roots = fx.importRows("100\t0", "110\t1", "X\t1", "111\t2", "120\t0", "121\t2");
		assertEquals(3, roots.size());
		List<LineWrapper> children = roots.get(0).getChildren();
		assertEquals(2, children.size());
		assertSame(fx.element("p2"), children.get(0).base.getElement());
		assertEquals(1, children.get(0).getChildren().size());
		// X meets neither condition, so it has no type and no base and is suspect.
		assertTrue(children.get(1).suspect);
		assertNull(children.get(1).getType());
		assertNull(children.get(1).base);
		// a line that skips a level has no parent: it is shown as a suspect root
		assertTrue(roots.get(2).suspect);
	}

	@Test
	public void childRulesOverThreeTypesLeaveTheLinesAboveAlone() throws Exception {
		// A second child rule Part.material and a Material type with its own mapping give three
		// levels, and Material now merges by mapping 6.
		fx.load(MODEL).scheme(SCHEME.replace("<childRule rule=\"Assembly.parts\"/>",
				"<childRule rule=\"Assembly.parts\"/><childRule rule=\"Part.material\"/>").replace("<type name=\"Part\">",
						"<type name=\"Material\" condition=\"A &gt;.. &quot;S&quot;\"><mapping id=\"6\" column=\"A\" path=\"spec\"/></type><type name=\"Part\">")
				.replace("mappings=\"5\"", "mappings=\"6\""));
		// The S235 line lands below the part line before it, and that part stays matched to p1.
		LineWrapper part = fx.importRows("ASM-1", "4711\t7", "S235").get(0).getChildren().get(0);
		assertSame(fx.element("p1"), part.base.getElement());
		assertSame(fx.element("steel"), part.getChildren().get(0).base.getElement());
	}

	@Test
	public void aSecondImportStartsANewHierarchy() throws Exception {
		fx.load(TREE).scheme(partScheme("hierarchyColumns=\"B\" keepMissing=\"true\"", "<mapping id=\"1\" column=\"A\" path=\"partNo\"/>", "1"));
		// The tree of a first import must not carry over: the second import has one root with one
		// child.
		fx.importRows("110\t1", "111\t2");
		List<LineWrapper> roots = fx.importRows("100\t0", "110\t1");
		assertEquals(1, roots.size());
		assertEquals(1, roots.get(0).getChildren().size());
	}

	@Test
	public void failedConditionOfTheOnlyTypeKeepsTheLineAsRawCandidateOrSuspect() throws Exception {
		// Part is the only type, and its condition tests column B.
		fx.load(MODEL).scheme(String.join("", "<importScheme><type name=\"Part\" condition=\"B = &quot;x&quot;\">",
				"<mapping id=\"1\" column=\"A\" path=\"partNo\"/></type><mergeMapping type=\"Part\" mappings=\"1\"/></importScheme>"));
		List<LineWrapper> lines = fx.importRows("4711\tx", "4711\ty", "4799\ty");
		assertSame(fx.element("p1"), lines.get(0).base.getElement());
		// The second line fails the condition yet is kept, flagged, with p1 as raw candidate and
		// no element; the third finds no candidate and is only suspect.
		assertTrue(lines.get(1).typeFilterDoesNotMatch);
		assertEquals(Arrays.asList(fx.element("p1")), lines.get(1).getRawCandidates());
		assertFalse(lines.get(1).hasElement());
		assertTrue(lines.get(2).suspect);
		assertFalse(lines.get(2).typeFilterDoesNotMatch);
	}

	@Test
	public void compositeMergeKeysMatchAllParts() throws Exception {
		// The merge ids "1, 2" make part number and name one composite key; the child rule is
		// removed.
		fx.load(MODEL).scheme(partScheme("", "<mapping id=\"1\" column=\"A\" path=\"partNo\"/>"
				+ "<mapping id=\"2\" column=\"B\" path=\"name\"/>", "1, 2").replace("<childRule rule=\"Part.children\"/>", ""));
		List<LineWrapper> lines = fx.importRows("4711\tShaft", "4711\tAxle", "4711\t");
		assertSame(fx.element("p1"), lines.get(0).base.getElement());
		assertFalse(lines.get(1).hasElement());
		// A key is the type name followed by each value and a comma, so an empty name still adds
		// its comma.
		assertEquals("Part,4711,Axle,", lines.get(1).base.mergeKey);
		assertEquals("Part,4711,,", lines.get(2).base.mergeKey);

		// Keys of different length differ in both directions, even when the extra element is
		// empty.
		Key shorter = new Key();
		shorter.elements.addAll(Arrays.asList("4711", "Shaft"));
		Key longer = new Key();
		longer.elements.addAll(Arrays.asList("4711", "Shaft", ""));
		assertFalse(shorter.equals(longer));
		assertFalse(longer.equals(shorter));
	}

	@Test
	public void toManyListFindsEachElementAndMakesMissingOnesOnce() throws Exception {
		fx.load(MODEL).scheme(String.join("", "<importScheme joinUnique=\"true\" keepMissing=\"true\"><type name=\"Assembly\">",
				"<mapping id=\"1\" column=\"A\" path=\"partNo\"/><mapping id=\"2\" column=\"B\" path=\"parts.partNo\"/></type>",
				"<mergeMapping type=\"Assembly\" mappings=\"1\"/><mergeMapping type=\"Part\" mappings=\"2\"/></importScheme>"));
		// The second field lists several part numbers, with or without a space after the comma.
		List<LineWrapper> lines = fx.importRows("ASM-1\t4711, 4799", "ASM-3\t4799,4711");
		ImportElementWrapper parts = cell(lines.get(0), "parts.partNo").getElementWrapper();
		assertEquals("[p1, 4799]", lines.get(0).getValids(parts).toString());

		// Applying makes 4799 once, as new4, and relates it to both assemblies in the order of
		// each row; ASM-3 becomes new5.
		fx.controller.applyChanges();
		assertEquals("p1, new4", value(fx.element("a1"), "parts"));
		assertEquals("4799", value(fx.element("new4"), "partNo"));
		assertEquals("new4, p1", value(fx.element("new5"), "parts"));
	}

	@Test
	public void joinUniqueDecidesWhetherASingleCandidateIsAssigned() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// With joinUnique, the single material with spec S235 is assigned automatically.
		ImportElementWrapper joined = cell(fx.importRows("ASM-1", "4799\t1\tS235").get(0).getChildren().get(0), "material.spec").getElementWrapper();
		assertSame(fx.element("steel"), joined.getElement());
		assertTrue(joined.isAutoAssigned());

		ImportFixture off = new ImportFixture();
		// Without joinUnique, the element stays open and steel is only offered as a valid
		// candidate.
		off.load(MODEL).scheme(SCHEME.replace("joinUnique=\"true\"", ""));
		LineWrapper line = off.importRows("ASM-1", "4799\t1\tS235").get(0).getChildren().get(0);
		ImportElementWrapper open = cell(line, "material.spec").getElementWrapper();
		assertNull(open.getElement());
		assertEquals(Arrays.asList(off.element("steel")), line.getValidCandidates(open, off.controller.getDataManager().ctx));
	}

	@Test
	public void reuseLineElementLetsLinesShareAnElement() throws Exception {
		String scheme = partScheme("reuseLineElement=\"true\"", "<mapping id=\"1\" column=\"A\" path=\"partNo\"/>", "1")
				.replace("<childRule rule=\"Part.children\"/>", "");
		fx.load(MODEL).scheme(scheme);
		// With reuseLineElement, the second 4711 line also gets p1, and the second 4800 line
		// points to the first through orig and shares its new element.
		List<LineWrapper> lines = fx.importRows("4711", "4711", "4800", "4800");
		assertSame(fx.element("p1"), lines.get(1).base.getElement());
		assertTrue(lines.get(1).base.isAutoAssigned());
		assertSame(lines.get(2), lines.get(3).orig);
		assertTrue(lines.get(3).base.isAssignToNew());

		ImportFixture own = new ImportFixture();
		own.load(MODEL).scheme(scheme.replace("reuseLineElement=\"true\"", ""));
		// Without it, the repeated lines get no element and no orig, and the second 4800 line is
		// only a candidate for a new element.
		lines = own.importRows("4711", "4711", "4800", "4800");
		assertFalse(lines.get(1).hasElement());
		assertNull(lines.get(3).orig);
		assertTrue(lines.get(3).base.isAssignToNewCandidate());
	}

	@Test
	public void aLineThatLosesItsMatchTakesNoValueFromTheElementItHadBefore() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// The second part under ASM-1 is the 4712 line.
		LineWrapper line = fx.importRows(ROWS).get(0).getChildren().get(1);
		ImportDataManager dataMgr = fx.controller.getDataManager();
		Task task = new Task(I18NKeys.findElements, false) {
			@Override
			public void execute() {}
		};
		CellWrapper partNo = cell(line, "partNo");
		partNo.setEditedValue("4711");
		dataMgr.reevaluateLine(line, task);
		assertSame(fx.element("p1"), line.base.getElement());
		// Back at 4712, the line loses p1 and keeps the edited text, not p1's part number.
		partNo.setEditedValue("4712");
		dataMgr.reevaluateLine(line, task);
		assertNull(line.base.getElement());
		assertEquals("4712", partNo.getCurrentText().getStringValue());
	}

	@Test
	public void wrongDateShowsTheWrongFormatText() throws Exception {
		fx.load(MODEL).scheme(SCHEME.replace("path=\"qty\"", "path=\"due\""));
		// The first date cannot be converted under dd.MM.yyyy and shows the wrongFormat message;
		// the next line keeps its text.
		LineWrapper line = fx.importRows("ASM-1", "4711\t31.02.2027\tS235", "4712\t28.02.2027\tS235").get(0).getChildren().get(0);
		assertEquals(I18NMessages.getMessage(I18NKeys.wrongFormat), cell(line, "due").getCurrentConverted().getStringValue());
		LineWrapper next = fx.controller.getDataManager().getRootElements().get(0).getChildren().get(1);
		assertEquals("28.02.2027", cell(next, "due").getCurrentConverted().getStringValue());
	}

	@Test
	public void importReportsMissingRowsAndFailures() throws Exception {
		fx.load(MODEL).scheme(SCHEME);
		// Rows of only whitespace and a line break count as blank.
		assertTrue(stderr(() -> fx.controller.importData(" \n")).contains("There are no rows to import."));
		// Two merge mappings for Part make the import fail, and the message comes from the failure
		// caught in importData.
		fx.scheme(SCHEME.replace("<mergeMapping type=\"Part\" mappings=\"3\"/>",
				"<mergeMapping type=\"Part\" mappings=\"3\"/><mergeMapping type=\"Part\" mappings=\"4\"/>"));
		String err = stderr(() -> fx.importRows(ROWS));
		assertTrue(err, err.contains("The import failed: More than one merge criterion fits the same element type."));
	}
}
