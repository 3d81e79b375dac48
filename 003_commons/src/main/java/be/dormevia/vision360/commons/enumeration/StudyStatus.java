/*
 * Defines study lifecycle states with display labels. toString returns the constant name, so
 * fromValue matches exact names such as "FINISHED" and returns null otherwise.
 */
package be.dormevia.vision360.commons.enumeration;

public enum StudyStatus {

  PENDING("En cours"),
  FINISHED("Terminée"),
  DELETED("Supprimée");

  private final String label;

  private StudyStatus(String label) {
    this.label = label;
  }

  public static StudyStatus fromValue(String name) {
    for (StudyStatus result : StudyStatus.values()) {
      if (result.toString().equals(name)) {
        return result;
      }
    }
    return null;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return name();
  }

}
