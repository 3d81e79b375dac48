package be.dormevia.vision360;

import be.dormevia.vision360.ui.fx.application.Vision360JavaFxApplication;

/**
 * Redirects to the main application class.
 */
public class Vision360ClientStarter {

    /**
     * Passes the arguments through unchanged; all startup work happens in
     * Vision360JavaFxApplication.
     */
    public static void main(final String[] args) {
        Vision360JavaFxApplication.main(args);
    }

}
