/*
 * Defines synchronisation states of a study between local storage and the central server, each
 * with a label. fromValue resolves an exact constant name such as "MODIFIED_IN_LOCAL" and returns
 * null for anything else, including null input.
 */
package be.dormevia.vision360.commons.enumeration;

public enum StudySyncStatus {

  OUT_OF_SYNC("Hors synchronisation"),
  CREATED_IN_LOCAL("Créée localement"),
  MODIFIED_IN_LOCAL("Modifiée localement"),
  SYNC_WITH_CENTRAL("Synchronisée avec le serveur central");

  private String label;

  private StudySyncStatus(String label) {
    this.label = label;
  }

  public static StudySyncStatus fromValue(String str) {
    for (StudySyncStatus status : StudySyncStatus.values()) {
      if (status.toString().equals(str)) {
        return status;
      }
    }
    return null;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return super.toString();
  }

}
