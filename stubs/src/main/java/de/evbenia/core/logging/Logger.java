// Stand-in for the platform's Logger: prints messages to standard error.
package de.evbenia.core.logging;

public class Logger {

  public static void showMessage(I18NMessage msg) {
    System.err.println(msg.getText());
  }

  public static void showError(Object source, II18nMsg key, Throwable e) {
    System.err.println(I18NMessages.getMessage(key) + (e != null ? ": " + e.getMessage() : ""));
  }

  public static void logMessage(Message msg) {
    System.err.println(msg);
  }
}
