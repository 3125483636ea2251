// Stand-in for the platform's CurrentUserManager: holds the role the current user acts in.
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.environment.IApplicationComponent;

public class CurrentUserManager implements IApplicationComponent {

  public Role currentRole = new Role("user");

  @Override
  public String getId() {
    return "CurrentUserManager";
  }

  /** An import writes with administrator rights. */
  public void setAdminForImport() {
    currentRole = new Role("admin");
  }

  public void setCurrentRole(Role role) {
    currentRole = role;
  }
}
