// Stand-in for the platform's IDataLoader: loads the model and then notifies ALL_DATA_LOADED.
package de.evbenia.persistence.repository;

import de.evbenia.core.notification.EventType;

import java.io.IOException;
import java.io.Reader;

public interface IDataLoader {

  EventType ALL_DATA_LOADED = new EventType();

  void load(Reader reader) throws IOException;
}
