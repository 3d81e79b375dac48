/*
 * Exercises the studies tab of the administration screen, built by AdminScreen with one study of
 * the admin's synced to the server. Before each test the administration screen is opened and the
 * second tab of its tab pane selected. The tests then act through the rows' right-click menus and
 * the dialogs these open, and check both the tree table's cells and what the client's server
 * services report. The CSV export test leaves JavaFX: it drives the system directory chooser with
 * an AWT Robot, locating the new window by comparing screen captures taken before and while it
 * opens. Small helpers read cells by column id, count rows, find labels in shown dialogs and find
 * grid children by position.
 */
package be.dormevia.vision360.ui.fx.controller.admin;

import static be.dormevia.vision360.ClientTestSupport.button;
import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.mouseClick;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.commons.dto.StudyDetailedRefDto;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.ui.fx.service.FileService;
import be.dormevia.vision360.ui.fx.service.SharingService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;

import java.awt.Robot;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The studies tab of the administration screen: the admin's study on "EARL du Moulin",
 * as the central server's stand-in holds it.
 */
class StudiesFxControllerTest {

    /**
     * Rebuilt before each test, so each test starts from the server's seed data with one freshly
     * synced study.
     */
    private AdminScreen screen;
    private JFXTreeTableView<?> studies;

    @BeforeEach
    void openStudiesTab() throws Exception {
        screen = AdminScreen.open();
        screen.openAdmin();
        onFx(() -> {
            ((TabPane) screen.client.mainStage().getScene().lookup(".tab-pane")).getSelectionModel().select(1);
            return null;
        });
        // lookup returns the first node with this id, so the studies tab has to be the one
        // selected.
        studies = screen.node("studyTableView");
    }

    @AfterEach
    void close() {
        screen.close();
    }

    @Test
    void listAndSearchStudies() {
        // Reads row 0 column by column: author, farm, study type with its version, and status.
        assertEquals(List.of("Claire Dumont", "EARL du Moulin", "Diagnostic360 (v.1)", "En cours"),
                Stream.of("authorColumn", "farmColumn", "studyTypeColumn", "studyStatusColumn").map(c -> cell(c, 0)).collect(Collectors.toList()));

        JFXTextField filter = screen.node(studies, "filterInputField");
        // Each of these texts, whatever its case, has to leave the one study listed.
        for (String text : List.of("MOULIN", "dumont", "pending", "en cours", "diagnostic")) {
            onFx(() -> {
                filter.setText(text);
                return null;
            });
            assertEquals(1, rows(), text);
        }
        // A text that matches nothing empties the table, and the Effacer button clears the filter
        // so that the study shows again.
        onFx(() -> {
            filter.setText("technicien");
            return null;
        });
        assertEquals(0, rows());
        fire(button(studies.getParent(), "Effacer"));
        assertEquals(1, rows());

        // Without the server, a refresh keeps the list and says something went wrong.
        ClientTestSupport.stopServer();
        fire(button(studies.getParent(), "Rafraîchir"));
        // The error dialog is found by the start of its label text.
        waitFor("the error dialog", () -> dialogShowing("Une erreur imprévue"));
        assertEquals(1, rows());
    }

    @Test
    void aRightClickShowsTheMenuOfTheRowsStudyAtOnce() {
        // Takes the first row cell holding a study; the empty cells that fill the rest of the
        // table are skipped.
        TreeTableRow<?> row = onFx(() -> studies.lookupAll(".tree-table-row-cell").stream().map(node -> (TreeTableRow<?>) node)
                .filter(cell -> !cell.isEmpty()).findFirst().orElseThrow());
        // A single right click, without a left click first, has to show the menu at once.
        mouseClick(row, MouseButton.SECONDARY, 1);
        assertTrue(onFx(() -> row.getContextMenu() != null && row.getContextMenu().isShowing()));
        onFx(() -> {
            // Hidden so that the popup does not stay open past the test.
            row.getContextMenu().hide();
            return null;
        });
    }

    @Test
    void changeAuthor() {
        screen.choose(studies, 0, "Changer l'auteur");
        waitFor("the author dialog", () -> screen.node("editAuthorGrid") != null);
        GridPane grid = screen.node("editAuthorGrid");
        assertEquals("Claire Dumont", onFx(() -> ((Label) screen.node("currentAuthor")).getText()));
        // The author grid holds the choice box at column 1 and the change button at column 2, both
        // on row 1.
        JFXComboBox<ComboBoxLabel<String>> authors = onFx(() -> (JFXComboBox<ComboBoxLabel<String>>) at(grid, 1, 1));
        JFXButton change = onFx(() -> (JFXButton) at(grid, 2, 1));
        // Active users other than the author, by login.
        assertEquals(List.of("Julien Moreau (conseiller)", "Sophie Bernard (technicien)"),
                onFx(() -> authors.getItems().stream().map(ComboBoxLabel::getText).collect(Collectors.toList())));
        // Change stays disabled until another author is selected; selecting index 1 enables it.
        assertTrue(change.isDisable());
        onFx(() -> {
            authors.getSelectionModel().select(1);
            return null;
        });
        assertFalse(change.isDisable());
        fire(change);

        // The table is reloaded after the change, so the test waits for the new author in row 0,
        // then checks the login the server now reports.
        waitFor("the reloaded table", () -> "Sophie Bernard".equals(cell("authorColumn", 0)));
        assertEquals("technicien", screen.client.bean(StudyService.class).getStudyAuthor(screen.studyUuid).getResponseData().orElseThrow().getLogin());
    }

    @Test
    void shareFromAdminView() {
        screen.choose(studies, 0, "Gérer les paramètres de partage");
        // The assignee list is filled after the dialog shows, so the wait lasts until the combo
        // box exists and has items.
        waitFor("the sharing dialog", () -> screen.node("sharingPrefGrid") != null && comboIn(screen.node("sharingPrefGrid")) != null
                && !comboIn(screen.node("sharingPrefGrid")).getItems().isEmpty());
        assertEquals("Etude de type 'Diagnostic360' pour 'EARL du Moulin'", onFx(() -> ((Label) screen.node("studyDesc")).getText()));
        GridPane grid = screen.node("sharingPrefGrid");
        JFXComboBox<ComboBoxLabel<String>> assignees = onFx(() -> comboIn(grid));
        onFx(() -> {
            assignees.getItems().stream().filter(i -> i.getText().equals("Julien Moreau (conseiller)")).findFirst()
                    .ifPresent(assignees.getSelectionModel()::select);
            return null;
        });
        // The add button sits at column 2 on the same grid row as the combo box.
        fire(onFx(() -> (JFXButton) at(grid, 2, GridPane.getRowIndex(assignees))));

        // A new sharing appears as a label with the assignee's name, after which the server has to
        // list exactly this assignee.
        waitFor("the sharing row", () -> grid.getChildren().stream().anyMatch(n -> n instanceof Label && "Julien Moreau".equals(((Label) n).getText())));
        SharingDto[] existing = screen.client.bean(SharingService.class).getExistingSharingsForStudy(screen.studyUuid).getResponseData().orElseThrow();
        assertEquals(List.of("conseiller"), Stream.of(existing).map(s -> s.getAssignee().getLogin()).collect(Collectors.toList()));
        // Closes the sharing dialog.
        screen.click("Terminé");
    }

    @Test
    void deleteStudyOnServer() {
        // Deletion asks for a confirmation that names the study's author before anything is sent.
        screen.choose(studies, 0, "Supprimer l'étude");
        waitFor("the confirmation", () -> dialogShowing("Vous êtes sur le point de supprimer l'étude de 'Claire Dumont'"));
        screen.click("Confirmer");

        waitFor("the deleted status", () -> "Supprimée".equals(cell("studyStatusColumn", 0)));
        StudyDetailedRefDto[] onServer = screen.client.bean(StudyService.class).getAllSyncStudiesOnCentralServer().getResponseData().orElseThrow();
        // The server keeps the study with status DELETED, and onServer[0] is the one study synced
        // in AdminScreen.open.
        assertEquals(StudyStatus.DELETED, onServer[0].getStatus());
        // A deleted study gets no menu.
        assertNull(screen.menuOf(studies, 0));
    }

    @Test
    void exportAllStudiesAsCsv() throws Exception {
        // The directory chooser is the system's own window, opened on the home folder: the test
        // finds it on the screen and clicks its default button at its bottom right, as a user does.
        Robot robot = new Robot();
        // Covers the whole default screen, in the screen's own pixels.
        Rectangle screenArea = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        // The reference capture is taken before the chooser opens, so that changedArea only sees
        // what the chooser adds.
        BufferedImage before = robot.createScreenCapture(screenArea);
        // Fired with runLater and not onFx: the directory chooser blocks its caller until it
        // closes, so waiting for the call would wait for the click this test has not made yet.
        Platform.runLater(() -> button(studies.getParent(), "Exporter en CSV").fire());
        Rectangle chooser = new Rectangle();
        // Polls once a second, at most 30 times, until the changed area is at least 300 pixels
        // wide, which small screen changes do not reach.
        for (int i = 0; i < 30 && chooser.width < 300; i++) {
            Thread.sleep(1000);
            chooser = changedArea(before, robot.createScreenCapture(screenArea));
        }
        // Clicks 45 pixels left of and 22 pixels above the area's bottom-right corner; for an area
        // at (200,100) of 600 by 400 pixels that is (755,478).
        robot.mouseMove(chooser.x + chooser.width - 45, chooser.y + chooser.height - 22);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The saved-file dialog names a path in the home folder that starts with
        // vision360-etudes-.
        waitFor("the saved file dialog", () -> dialogShowing("Le fichier a été sauvé : " + ClientTestSupport.home().resolve("vision360-etudes-")));

        // Exactly one export file, holding a header line and one line for the study, which starts
        // with its uuid and the author's login.
        List<Path> csv = csvFiles();
        assertEquals(1, csv.size());
        List<String> lines = Files.readAllLines(csv.get(0));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith(screen.studyUuid + ";admin;"));
        // Annuler closes the saved-file dialog without opening the file.
        screen.click("Annuler");
        // a file that is gone cannot be opened: the dialog's open action says so rather than failing
        assertFalse(screen.client.bean(FileService.class).openFileWithAppropriateSoftware(csv.get(0) + ".gone"));
    }

    /**
     * The area of the screen where a window appeared: the rows and columns in which many pixels
     * changed (a label or the server status light changes only a few).
     */
    private static Rectangle changedArea(BufferedImage before, BufferedImage after) {
        // Counts the changed pixels per column and per row, comparing the two captures pixel by
        // pixel.
        int[] columns = new int[before.getWidth()];
        int[] rows = new int[before.getHeight()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < columns.length; x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) {
                    columns[x]++;
                    rows[y]++;
                }
            }
        }
        // Keeps only the columns and rows with at least 30 changed pixels and spans them from
        // first to last; for example, columns 100 to 399 and rows 50 to 249 give a rectangle at
        // (100,50) of 300 by 200. When nothing qualifies, the empty Rectangle has width 0 and the
        // caller keeps polling.
        int[] xs = IntStream.range(0, columns.length).filter(x -> columns[x] >= 30).toArray();
        int[] ys = IntStream.range(0, rows.length).filter(y -> rows[y] >= 30).toArray();
        return xs.length == 0 || ys.length == 0 ? new Rectangle()
                : new Rectangle(xs[0], ys[0], xs[xs.length - 1] - xs[0] + 1, ys[ys.length - 1] - ys[0] + 1);
    }

    private static List<Path> csvFiles() throws IOException {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(ClientTestSupport.home())) {
            // Only names with the export's date and time stamp count, such as vision360-etudes-
            // followed by a yyyy-MM-dd_HH-mm-ss stamp and .csv.
            return files.filter(f -> f.getFileName().toString().matches("vision360-etudes-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"))
                    .collect(Collectors.toList());
        }
    }

    private int rows() {
        // The number of items shown under the table's root, which drops as the filter hides
        // studies.
        return onFx(() -> studies.getExpandedItemCount());
    }

    private String cell(String column, int index) {
        // Finds the column by its id and reads its value for the row at this index, expecting a
        // String.
        return onFx(() -> (String) ((TreeTableColumn<?, ?>) studies.getColumns().stream()
                .filter(c -> column.equals(c.getId())).findFirst().orElseThrow()).getCellData(index));
    }

    /**
     * Whether a shown dialog holds a label starting with this text.
     */
    private boolean dialogShowing(String text) {
        // Only labels inside the main scene are searched, so a dialog counts only when it is shown
        // within that scene and its label is visible.
        return onFx(() -> screen.client.mainStage().getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> n.isVisible() && ((Label) n).getText() != null && ((Label) n).getText().startsWith(text)));
    }

    @SuppressWarnings("unchecked")
    private static JFXComboBox<ComboBoxLabel<String>> comboIn(GridPane grid) {
        // null while the dialog has not yet placed a combo box in its grid, which lets the wait
        // keep polling.
        return onFx(() -> (JFXComboBox<ComboBoxLabel<String>>) grid.getChildren().stream()
                .filter(n -> n instanceof JFXComboBox).findFirst().orElse(null));
    }

    private static Node at(GridPane grid, int column, int row) {
        // The first child placed at this column and row, or null when that cell of the grid is
        // empty.
        return grid.getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row)
                .findFirst().orElse(null);
    }
}
