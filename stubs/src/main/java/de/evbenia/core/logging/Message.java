// Stand-in for the platform's Message: a cover text collecting error lines and their causes.
package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.List;

public class Message {

  public final String text;
  public final List<String> errors = new ArrayList<String>();
  public int severity;

  public Message(String text) {
    this.text = text;
  }

  public static Message createCoverMessage(Object source, II18nMsg key) {
    return new Message(I18NMessages.getMessage(key));
  }

  public void addError(II18nMsg key, Exception e) {
    addError(new I18NMessage(key), e);
  }

  public void addError(I18NMessage msg, Exception e) {
    errors.add(msg.getText() + (e != null ? ": " + e.getMessage() : ""));
  }

  public boolean isEmpty() {
    return errors.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(text);
    for (String error : errors) {
      sb.append(System.lineSeparator()).append("  ").append(error);
    }
    return sb.toString();
  }
}
