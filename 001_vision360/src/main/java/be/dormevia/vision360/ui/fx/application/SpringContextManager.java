/*
 * Callback registered in the login context to build the logged-in context and then show its
 * window.
 */
package be.dormevia.vision360.ui.fx.application;

public interface SpringContextManager {
    void startMainApplication(String user, String password) throws Exception;

    void showMainApplication();
}
