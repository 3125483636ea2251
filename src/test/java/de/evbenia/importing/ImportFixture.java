package de.evbenia.importing;

import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.ExampleHost;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.process.ImportSchemeController;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.persistence.repository.TextModelLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The environment of the import as the example host sets it up, with the model, scheme and rows
 * given as text.
 */
public class ImportFixture {

	/** Assembly a1 (ASM-1) with part p1 (4711) of material steel (S235). */
	public static final String MODEL = String.join("\n",
			"type Material", "  spec : String",
			"type Part", "  partNo : String", "  name : String", "  qty : Integer", "  due : Date : dd.MM.yyyy",
			"  material : Material", "  children : Part*",
			"type Assembly", "  partNo : String", "  name : String", "  parts : Part*",
			"element steel : Material", "  spec : S235",
			"element p1 : Part", "  partNo : 4711", "  name : Shaft", "  qty : 2", "  material : steel",
			"element a1 : Assembly", "  partNo : ASM-1", "  parts : p1");

	public final Environment env;
	public final ModelKernelManager kernel;
	public final CurrentUserManager users;
	public final ImportSchemeManager schemeMgr = new ImportSchemeManager();
	public ImportSchemeController controller;

	public ImportFixture() {
		this(new ModelKernelManager());
	}

	public ImportFixture(ModelKernelManager kernel) {
		this.kernel = kernel;
		env = ExampleHost.startEnvironment(kernel, schemeMgr);
		users = (CurrentUserManager) env.getComponent("CurrentUserManager");
	}

	/** Loads the model, which enables the import. */
	public ImportFixture load(String model) throws IOException {
		new TextModelLoader(env).load(new StringReader(model));
		return this;
	}

	/** A controller with the scheme loaded from a file of the given text. */
	public ImportSchemeController scheme(String xml) throws IOException {
		Path file = Files.createTempFile("scheme", ".xml");
		file.toFile().deleteOnExit();
		Files.writeString(file, xml);
		controller = new ImportSchemeController(schemeMgr);
		controller.loadScheme(file.toString());
		return controller;
	}

	/** Imports the rows (fields separated by tabs) and returns the root lines of the preview. */
	public List<LineWrapper> importRows(String... rows) {
		controller.importData(String.join("\n", rows));
		return controller.getDataManager().getRootElements();
	}

	public TypedElement element(String id) {
		return kernel.getElement(id);
	}

	/** The values of the element's property, as texts joined by ", ". */
	public static String value(TypedElement te, String property) {
		List<String> texts = new ArrayList<String>();
		for (IElement v : te.getValues(te.getType().getProperty(property))) {
			texts.add(v.getStringValue());
		}
		return String.join(", ", texts);
	}

	/** Runs the action and returns what it printed to standard error. */
	public static String stderr(Runnable action) {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setErr(old);
		}
		return out.toString();
	}
}
