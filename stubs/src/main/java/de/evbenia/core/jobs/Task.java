// Stand-in for the platform's Task: a unit of work with a name and a progress counter.
package de.evbenia.core.jobs;

import de.evbenia.core.logging.II18nMsg;

public abstract class Task {

  protected final II18nMsg name;
  protected final boolean cancelable;
  protected II18nMsg step;
  protected int total;
  protected int done;

  public Task(II18nMsg name, boolean cancelable) {
    this.name = name;
    this.cancelable = cancelable;
  }

  public abstract void execute();

  /** Starts a new progress step of the given number of units. */
  public void startProgressTask(II18nMsg step, int total) {
    this.step = step;
    this.total = total;
    this.done = 0;
  }

  public void stepProgress() {
    done++;
  }

  public void resetProgress() {
    done = 0;
  }
}
