// Stand-in for the platform's Role: the named role of a user.
package de.evbenia.admin.access.entities;

public class Role {

  public final String name;

  public Role(String name) {
    this.name = name;
  }
}
