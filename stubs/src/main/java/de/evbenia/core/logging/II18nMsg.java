// Stand-in for the platform's II18nMsg: a message key of a module's messages.properties.
package de.evbenia.core.logging;

public interface II18nMsg {

  String getKey();
}
