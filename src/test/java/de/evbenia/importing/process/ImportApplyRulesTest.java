/*
 * Tests of applying the preview to the model. Each test builds its own ImportFixture with MODEL
 * and the SCHEME of ImportJobsTest, imports rows and calls applyChanges. They check that an
 * emptied relation column unrelates the element. They check that a cancel during apply leaves the
 * model, the current role and the merge notification count as before, while a later apply still
 * writes. They check that a value that cannot be converted is reported with its line while the
 * other lines are applied.
 */
package de.evbenia.importing.process;

import static de.evbenia.importing.ImportFixture.MODEL;
import static de.evbenia.importing.ImportFixture.stderr;
import static de.evbenia.importing.ImportFixture.value;
import static de.evbenia.importing.process.ImportJobsTest.ROWS;
import static de.evbenia.importing.process.ImportJobsTest.SCHEME;
import static de.evbenia.importing.process.ImportJobsTest.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.importing.ImportFixture;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import org.junit.Test;

/**
 * The rules of applying the preview to the model.
 */
public class ImportApplyRulesTest {

	@Test
	public void emptiedRelationIsUnrelated() throws Exception {
		ImportFixture fx = new ImportFixture();
		fx.load(MODEL).scheme(SCHEME);
		// The third field of the part row is empty, so the material cell gets the merge key
		// EMPTY_RELATION; applying it removes p1's material while qty still becomes 3.
		LineWrapper line = fx.importRows("ASM-1", "4711\t3\t").get(0).getChildren().get(0);
		assertEquals("EMPTY_RELATION", cell(line, "material.spec").getElementWrapper().mergeKey);
		fx.controller.applyChanges();
		assertEquals("", value(fx.element("p1"), "material"));
		assertEquals("3", value(fx.element("p1"), "qty"));
	}

	@Test
	public void cancelledApplyIsRolledBack() throws Exception {
		// One-element arrays let the anonymous kernel and the listener read and change values that
		// are set after they are made.
		ImportSchemeController[] controller = { null };
		boolean[] armed = { false };
		ImportFixture fx = new ImportFixture(new ModelKernelManager() {
			@Override
			public TypeManager getTypeManager(TypeDefinition td) {
				// the cancel arrives while the first new element is made
				if (armed[0]) controller[0].getMerger().cancelImport();
				return super.getTypeManager(td);
			}
		});
		controller[0] = fx.load(MODEL).scheme(SCHEME);
		fx.importRows(ROWS);
		Role role = fx.users.currentRole;
		int[] merged = { 0 };
		Notifier.addListener(new Listener(this, controller[0].getMerger().DATA_MERGED, 1) {
			@Override
			public void handleEvent(Notifier.Notification notification) {
				merged[0]++;
			}
		});
		// Armed only now, so setting up the fixture and the import does not trigger the cancel.
		armed[0] = true;
		controller[0].applyChanges();
		// After the cancel, qty stays 2, no second Part exists, a1 keeps only p1 and the role is
		// the one from before, yet DATA_MERGED is still sent once.
		assertEquals("2", value(fx.element("p1"), "qty"));
		assertEquals(1, fx.kernel.getTypeManager(fx.element("p1").getType()).getElements().size());
		assertEquals("p1", value(fx.element("a1"), "parts"));
		assertSame(role, fx.users.currentRole);
		assertEquals(1, merged[0]);

		// Once disarmed, a second apply of the same preview writes qty 3, so the cancel does not
		// block later applies.
		armed[0] = false;
		controller[0].applyChanges();
		assertEquals("3", value(fx.element("p1"), "qty"));
	}

	@Test
	public void failingValueIsReportedWithItsLineAndTheRestApplied() throws Exception {
		ImportFixture fx = new ImportFixture();
		fx.load(MODEL).scheme(SCHEME.replace("path=\"qty\"", "path=\"due\""));
		fx.importRows("ASM-1", "4711\t31.02.2027\tS235", "4712\t28.02.2027\tS235");
		String err = stderr(() -> fx.controller.applyChanges());
		assertTrue(err, err.contains("Line 2, path due could not be imported"));
		assertEquals("", value(fx.element("p1"), "due"));
		assertEquals("2027-02-28", value(fx.element("new4"), "due"));
	}
}
