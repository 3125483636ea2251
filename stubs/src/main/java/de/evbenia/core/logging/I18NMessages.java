// Stand-in for the platform's I18NMessages: looks a key up in the messages.properties of the
// key's package and fills in the arguments; the key itself stands in where there is no text.
package de.evbenia.core.logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NMessages {

  public static String getMessage(II18nMsg key, Object... args) {
    String text = key.getKey();
    try {
      text = ResourceBundle.getBundle(key.getClass().getPackageName() + ".messages").getString(text);
    } catch (MissingResourceException e) {
      // no text for this key
    }
    return args.length == 0 ? text : MessageFormat.format(text, args);
  }
}
