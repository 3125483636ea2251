// Stand-in for the platform's host program, as an example: sets up the environment with the
// stand-in components and the import module, loads a model, then imports rows by a scheme,
// prints the preview, applies it and prints the merged model.
//   ExampleHost MODEL SCHEME ROWS [SAVED_SCHEME]
package de.evbenia.environment;

import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.process.ImportSchemeController;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.TextModelLoader;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ExampleHost {

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage: ExampleHost MODEL SCHEME ROWS [SAVED_SCHEME]");
      System.exit(2);
    }
    ImportSchemeManager schemeMgr = new ImportSchemeManager();
    Environment env = startEnvironment(new ModelKernelManager(), schemeMgr);

    TextModelLoader loader = new TextModelLoader(env);
    try (FileReader reader = new FileReader(args[0])) {
      loader.load(reader);
    }

    ImportSchemeController controller = new ImportSchemeController(schemeMgr);
    controller.loadScheme(args[1]);
    controller.importData(Files.readString(Path.of(args[2])));

    System.out.println("Preview");
    printLines(controller.getDataManager().getRootElements(), controller.getDataManager().columns, "  ");

    Notifier.addListener(new Listener(env, controller.getMerger().DATA_MERGED, 1) {
      @Override
      public void handleEvent(Notifier.Notification notification) {
        System.out.println();
        System.out.println("Model after the merge");
        System.out.print(loader.print());
      }
    });
    controller.applyChanges();

    if (args.length > 3) schemeMgr.saveScheme(args[3]);
  }

  /**
   * Starts an environment with the stand-in components under the ids the import asks for, the
   * given kernel and the import's scheme manager.
   */
  public static Environment startEnvironment(ModelKernelManager kernel, ImportSchemeManager schemeMgr) {
    Environment env = new Environment();
    env.addComponent(new MetaModelManager());
    env.addComponent(kernel);
    env.addComponent(new VariablesManager());
    env.addComponent(new ModelHistoryManager());
    env.addComponent(new CurrentUserManager());
    env.addComponent(new ElementEditingManager());
    env.addComponent(schemeMgr);
    env.start();
    return env;
  }

  /** Each line: row, type, the element assigned or "new", flags, then each cell's value. */
  private static void printLines(List<LineWrapper> lines, List<ColumnMapping> columns, String indent) {
    for (LineWrapper line : lines) {
      String element = line.base == null ? "-" : line.hasElement() ? line.base.getElement().getStringValue() : "new";
      System.out.println(indent + (line.getIndex() < 0 ? "(model)" : "row " + (line.getIndex() + 1)) + ": "
          + (line.getType() != null ? line.getType().getName() : "?") + " " + element
          + (line.suspect ? " suspect" : "") + (line.ignored ? " ignored" : "") + (line.deleted ? " deleted" : ""));
      for (ColumnMapping cm : columns) {
        CellWrapper cell = line.getCell(cm);
        if (cell == null) continue;
        String value = cell.pm.getFormatter().format(cell.getCurrentConverted());
        ImportElementWrapper wrapper = cell.isRelation() ? cell.getElementWrapper() : null;
        String target = wrapper == null ? "" : wrapper.hasElement() ? " -> " + wrapper.getElement().getStringValue() : " -> new";
        System.out.println(indent + "    " + cell.pm.pathRule + " = " + value + target);
      }
      printLines(line.getChildren(), columns, indent + "  ");
    }
  }
}
