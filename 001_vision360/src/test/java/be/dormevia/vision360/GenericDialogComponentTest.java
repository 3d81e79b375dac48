/*
 * Checks a confirmation dialog whose confirm handler refuses once and then accepts, by firing its
 * buttons the way a user clicks them.
 */
package be.dormevia.vision360;

import static be.dormevia.vision360.ClientTestSupport.button;
import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

/**
 * The confirmation dialog of every screen, shown as a screen shows it.
 */
class GenericDialogComponentTest {

    @Test
    void aRefusedConfirmationLeavesTheButtonsForAnotherTry() {
        // Counts calls to the confirm handler; it is atomic so the handler lambda can change it.
        AtomicInteger tries = new AtomicInteger();
        StackPane screen = onFx(() -> {
            GenericDialogComponent dialog = new GenericDialogComponent();
            // The handler refuses the first try (1 > 1 is false) and accepts the second (2 > 1).
            dialog.confirmHandler(() -> tries.incrementAndGet() > 1);
            StackPane shownIn = new StackPane();
            // The pane gets a scene before the dialog is shown in it.
            new Scene(shownIn);
            dialog.show(shownIn);
            return shownIn;
        });

        fire(button(screen, "Confirmer"));
        assertEquals(1, tries.get());
        // After the refusal the Cancel button must still be enabled, so the user can try again.
        assertFalse(onFx(() -> button(screen, "Annuler").isDisabled()));
        fire(button(screen, "Confirmer"));
        assertEquals(2, tries.get());
    }
}
