/*
 * Navigation calls that switch the main window's content, implemented by RootFxController.
 */
package be.dormevia.vision360.ui.fx.controller;

public interface RootNavigator {

    void loadWorkspace();

    void loadAdmin();

    void loadStudyDesigner();

    void loadStudyEditor(String studyUuid);

    void loadSyncScreen(boolean startSynchro);

}
