// Stand-in for the platform's I18NMessage: a message key with its arguments.
package de.evbenia.core.logging;

public class I18NMessage {

  public final II18nMsg key;
  public final Object[] args;

  public I18NMessage(II18nMsg key, Object... args) {
    this.key = key;
    this.args = args;
  }

  public String getText() {
    return I18NMessages.getMessage(key, args);
  }

  @Override
  public String toString() {
    return getText();
  }
}
