/*
 * Enum of the message keys used by the import code. Each constant carries a resource key string
 * that getKey hands to the II18nMsg logging interface, so callers pass a constant instead of a raw
 * key.
 */
package de.evbenia.importing;

import de.evbenia.core.logging.II18nMsg;

public enum I18NKeys implements II18nMsg {
  
  wrongFormat("CellWrapper.wrongFormat.Text"),
  schemeFileNotFound("ImportSchemeManager.schemeFileNotFound.Msg"),
  schemeXMLProblem("ImportSchemeManager.schemeXMLProblem.Msg"),
  schemeSaveProblem("ImportSchemeManager.schemeSaveProblem.Msg"),
  copyFromClipboard("ImportDataManager.copyFromClipboard.Task"),
  findElements("ImportDataManager.findElements.Task"),
  assignElements("ImportDataManager.assignElements.Task"),
  assignRelations("ImportDataManager.assignRelations.Task"),
  doubleMergeCriteria("ImportDataManager.doubleMergeCriteria.Msg"),
  mergeData("ImportModelMerger.mergeData.Task"),
  applyChanges("ImportModelMerger.applyChanges.Task"),
  problems("ImportModelMerger.problems.Msg"),
  importError("ImportModelMerger.importError.Msg"),
  importErrorLine("ImportModelMerger.importErrorLine.Msg"),
  cannotUnrelate("ImportModelMerger.cannotUnrelate.Msg"),
  importFailed("ImportSchemeController.importFailed.Msg"),
  noData("ImportSchemeController.noData.Msg");
  
  /**
   * Set once per constant from its constructor argument. The key text names a class, a member and
   * a suffix such as Msg, Task or Text.
   */
  public final String name;
  
  private I18NKeys(String name) {
    this.name = name;
  }
  
  @Override
  public String getKey() {
    return name;
  }
}
