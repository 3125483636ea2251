// Stand-in for the platform's ExecutionEngine: runs a task in the calling thread.
package de.evbenia.core.jobs;

public class ExecutionEngine {

  public static void execute(Task task) {
    task.execute();
  }
}
