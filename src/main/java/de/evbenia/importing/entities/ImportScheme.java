/*
 * Settings of one import scheme: column separator, hierarchy columns, merge flags and mapping
 * lists. Fields marked transient, the type mappings and child paths, are excluded by serializers
 * that skip transient fields.
 */
package de.evbenia.importing.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.ArrayList;
import java.util.List;

public class ImportScheme {

  public static final String DEFAULT_COLUMN_SEPARATOR = "TAB";

  public int version = 3;
  public String hierarchyColumns = "";
  public boolean joinUnique;
  public boolean reuseLineElement;
  public boolean keepMissing;
  public String colSeparator = "";
  public List<String> cRules = new ArrayList<String>();
  public transient List<TypeMapping> typeMappings = new ArrayList<TypeMapping>();
  public List<ColumnMapping> specialColumns = new ArrayList<ColumnMapping>();
  public List<MergeMapping> mergeMappings = new ArrayList<MergeMapping>();
  public transient List<IOperand> childPaths = new ArrayList<IOperand>();
}
