// Stand-in for the platform's ValidationContext: what rule analysis and evaluation look names
// and elements up in (the environment's MetaModelManager and KernelManager).
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.environment.Environment;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.process.MetaModelManager;

public class ValidationContext {

  public Environment env;

  /** A context of the same environment as the parent; a null parent gives none. */
  public ValidationContext(ValidationContext parent) {
    this.env = parent != null ? parent.env : null;
  }

  public MetaModelManager getMetaModel() {
    return env != null ? (MetaModelManager) env.getComponent("MetaModelManager") : null;
  }

  public ModelKernelManager getKernel() {
    return env != null ? (ModelKernelManager) env.getComponent("KernelManager") : null;
  }
}
