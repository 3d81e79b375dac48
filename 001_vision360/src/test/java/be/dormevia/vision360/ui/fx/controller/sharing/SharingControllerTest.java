/*
 * Opens the admin workspace through AdminScreen, and from the first study's row menu the sharing
 * settings, a grid laid out by rows. Row 0 shows the author, row 1 the assignee combo and, in
 * column 2, the add button, and row 2 a sharing once one is added. Each change is first waited for
 * on the grid, because the grid is refilled after the server answers. It is then checked again by
 * asking the server through SharingService.
 */
package be.dormevia.vision360.ui.fx.controller.sharing;

import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.ui.fx.controller.admin.AdminScreen;
import be.dormevia.vision360.ui.fx.service.SharingService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTreeTableView;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A study's sharing from the workspace: the admin shares a synced study of theirs, then
 * takes the sharing back, against the central server's stand-in.
 */
class SharingControllerTest {

    /**
     * Opened before each test and closed after it.
     */
    private AdminScreen screen;

    @BeforeEach
    void openWorkspace() throws Exception {
        screen = AdminScreen.open();
    }

    @AfterEach
    void close() {
        screen.close();
    }

    @Test
    void shareStudyThenRemoveSharing() {
        JFXTreeTableView<?> studies = screen.node("studyTableView");
        screen.choose(studies, 0, "Paramètres de partage");
        // The grid and its combo appear only once the server has answered with the users who can
        // be assigned.
        waitFor("the assignees", () -> screen.node("sharingPrefGrid") != null && combo() != null && !combo().getItems().isEmpty());
        GridPane grid = screen.node("sharingPrefGrid");

        // The author reads and writes; the assignees are the users the server offers, by name.
        assertEquals(List.of("Auteur", "Claire Dumont", "Lecture et écriture"), texts(grid, 0));
        JFXComboBox<ComboBoxLabel<String>> assignees = combo();
        assertEquals(List.of("Julien Moreau (conseiller)", "Sophie Bernard (technicien)"),
                onFx(() -> assignees.getItems().stream().map(ComboBoxLabel::getText).collect(Collectors.toList())));
        // The add button stays disabled until an assignee is chosen in the combo.
        JFXButton add = onFx(() -> (JFXButton) at(grid, 2, 1));
        assertTrue(add.isDisable());
        onFx(() -> {
            // Index 1 is "Sophie Bernard (technicien)". The new row shows her name with read-only
            // access, and the server lists her login, technicien.
            assignees.getSelectionModel().select(1);
            return null;
        });
        assertFalse(add.isDisable());
        fire(add);

        waitFor("the sharing row", () -> texts(grid, 2).equals(List.of("Partage", "Sophie Bernard", "Lecture seule")));
        assertEquals(List.of("technicien"), sharedWith());

        // Column 3 of row 2 is the remove button of the sharing just added; afterwards row 2 has
        // no labels and the server lists no sharing.
        fire(onFx(() -> (JFXButton) at(grid, 3, 2)));
        waitFor("no sharing row", () -> texts(grid, 2).isEmpty());
        assertEquals(List.of(), sharedWith());
        screen.click("Terminé");
    }

    /**
     * The first combo in the grid, or null while the grid is still empty, so that waitFor can poll
     * it.
     */
    private JFXComboBox<ComboBoxLabel<String>> combo() {
        GridPane grid = screen.node("sharingPrefGrid");
        return onFx(() -> grid.getChildren().stream().filter(n -> n instanceof JFXComboBox)
                .map(n -> (JFXComboBox<ComboBoxLabel<String>>) n).findFirst().orElse(null));
    }

    /**
     * Asks the server for the study's sharings and keeps the assignees' logins; orElseThrow fails
     * the test when the response carries no data.
     */
    private List<String> sharedWith() {
        SharingDto[] existing = screen.client.bean(SharingService.class).getExistingSharingsForStudy(screen.studyUuid).getResponseData().orElseThrow();
        return Stream.of(existing).map(s -> s.getAssignee().getLogin()).collect(Collectors.toList());
    }

    /**
     * Labels of one row sorted by column index, so the order follows the layout and not the order
     * in which children were added.
     */
    private static List<String> texts(GridPane grid, int row) {
        return onFx(() -> grid.getChildren().stream()
                .filter(n -> n instanceof Label && GridPane.getRowIndex(n) == row)
                .sorted((a, b) -> GridPane.getColumnIndex(a) - GridPane.getColumnIndex(b))
                .map(n -> ((Label) n).getText()).collect(Collectors.toList()));
    }

    /**
     * Not wrapped in onFx itself, so callers run it inside onFx, as both button lookups do.
     */
    private static Node at(GridPane grid, int column, int row) {
        return grid.getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row)
                .findFirst().orElse(null);
    }
}
