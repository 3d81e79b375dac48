/*
 * Drives the farm tab of the main window the way a user would: it lists the farms after the
 * start-up sync, filters them with the search field, opens the map and e-mail links of a selected
 * farm, and creates a study from a row's context menu. The first three tests each open their own
 * window with the user's login. The fourth logs in on a fresh home without any window, so it keeps
 * its client in a separate field. Every read or change of a UI node goes through onFx, and waitFor
 * polls until rows that are created lazily have been rendered.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import static be.dormevia.vision360.ClientTestSupport.button;
import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.controller.MainWindow;
import be.dormevia.vision360.ui.fx.controller.study.StudyChoiceFxController;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.service.StudyService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The farms of the workspace, after the start-up sync with the stand-in's seed farms.
 */
class FarmListFxControllerTest {

    /**
     * Set by the three tests that open a full window and left null by the test that only logs in;
     * close relies on this to choose what to shut.
     */
    private MainWindow window;
    private ClientTestSupport client;

    @AfterEach
    void close() {
        // In each test only one of window and client is set, so only one of them is closed.
        if (window != null) {
            window.close();
        } else {
            client.close();
        }
    }

    @Test
    void browseAndSearchFarms() throws Exception {
        window = MainWindow.open(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        // The assertion does not depend on the table's order, so the names are sorted before they
        // are compared with the three expected farms.
        assertEquals(List.of("EARL du Moulin", "Ferme de la Source", "GAEC des Trois Chênes"), farmNames().stream().sorted().collect(Collectors.toList()));

        // The lookup is scoped to the farm pane because the study tab has a filter field with the
        // same id, and a lookup returns the first match it finds.
        JFXTextField filter = onFx(() -> (JFXTextField) farmsPane().lookup("#filterInputField"));
        onFx(() -> {
            // No farm name contains "RENNES", yet one farm remains, so the filter matches on
            // something other than the name.
            filter.setText("RENNES");
            return null;
        });
        assertEquals(List.of("GAEC des Trois Chênes"), farmNames());

        // "Effacer" empties the filter, which brings back all three farms.
        click("Effacer");
        assertEquals(3, farmNames().size());
    }

    @Test
    void farmAddressOnAMapAndEmailToTheFarm() throws Exception {
        window = MainWindow.open(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        // Selecting the row fills the farm panel, and the test then reads that panel's SIREN
        // label.
        select("EARL du Moulin");
        assertEquals("523456789", onFx(() -> ((Label) farmsPane().lookup("#farmInfoSiren")).getText()));

        // The two links are expected in click order: first the map search built from the address,
        // with its line break encoded as %0D%0A, then the mailto link.
        click("Voir sur une carte");
        click("Écrire un e-mail");
        assertEquals(List.of("https://www.google.com/maps/search/3+chemin+du+Moulin%0D%0A49100+Angers",
                "mailto:earl.moulin@moulin.test"), window.shownDocuments);
    }

    @Test
    void createAStudyForAFarm() throws Exception {
        window = MainWindow.open(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        TreeItem<?> farm = select("GAEC des Trois Chênes");
        // Selects the second tab of the first tab pane found; the farm's row only exists as a node
        // once a cell has been laid out for it, hence the wait that follows.
        onFx(() -> {
            ((TabPane) window.root().lookup(".tab-pane")).getSelectionModel().select(1);
            return null;
        });
        waitFor("the farm's row", () -> row(farm) != null);
        onFx(() -> {
            // The first entry of the row's context menu opens the study-choice view.
            row(farm).getContextMenu().getItems().get(0).fire();
            return null;
        });
        // As long as no study type is chosen, "Créer" stays disabled.
        assertTrue(window.button("Créer").isDisabled());
        JFXComboBox<?> studyTypes = window.node("studiesComboBox");
        onFx(() -> {
            studyTypes.getSelectionModel().select(0);
            return null;
        });
        // Creating the study opens the study editor, and its title node is awaited before the
        // stored studies are read.
        window.click("Créer");
        window.waitForNode("the study editor", "studyTypeTitle");

        // The user had no study before this test, so exactly one stored study means this creation
        // saved it, locally and not yet synced.
        List<Study> studies = window.client.bean(StudyService.class).getAllAuditorStudies();
        assertEquals(1, studies.size());
        Study study = studies.get(0);
        assertEquals("GAEC des Trois Chênes", study.getFarm().getName());
        assertEquals(ClientTestSupport.USER, study.getAuthor().getLogin());
        assertEquals("Diagnostic360", study.getStudyType().getIdentifier());
        assertEquals(StudyStatus.PENDING, study.getStatus());
        assertEquals(StudySyncStatus.CREATED_IN_LOCAL, study.getSync());
    }

    @Test
    void noStudyTypeBeforeTheFirstSync() throws Exception {
        // A new home has no synced catalog, so no study type can be offered yet.
        ClientTestSupport.newHome();
        client = ClientTestSupport.login(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        // Loads the study-choice view on its own, without the main window; its private fields are
        // then read by reflection.
        StudyChoiceFxController choice = client.<StudyChoiceFxController, Pane>load(StudyChoiceFxController.class).getController();

        assertFalse(this.<Node>field(choice, "studiesComboBox").isVisible());
        assertFalse(this.<Node>field(choice, "confirmButton").isVisible());
        assertEquals("Aucune étude type n'est disponible, vérifiez que votre espace de travail est synchronisé avec le serveur.",
                this.<Label>field(choice, "msgInfo").getText());
    }

    private JFXTreeTableView<?> table() {
        return window.node("farmTableView");
    }

    /**
     * The farms tab: the table, its search field and the farm panel.
     */
    private Parent farmsPane() {
        // Two levels above the table is the pane that holds the table, its filter field and the
        // farm panel; click and the SIREN lookup are scoped to it.
        return table().getParent().getParent();
    }

    private List<String> farmNames() {
        // Only the root's direct children are read; each one wraps a RecursiveTreeObject whose
        // grouped value is the FarmFx.
        return onFx(() -> table().getRoot().getChildren().stream().map(item -> farmOf(item).getName()).collect(Collectors.toList()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private TreeItem<?> select(String name) {
        return onFx(() -> {
            // If the farm is not in the table, orElseThrow fails the test.
            TreeItem item = table().getRoot().getChildren().stream().filter(candidate -> name.equals(farmOf(candidate).getName())).findFirst().orElseThrow();
            ((JFXTreeTableView) table()).getSelectionModel().select(item);
            return item;
        });
    }

    private TreeTableRow<?> row(TreeItem<?> item) {
        // Only rendered rows can be found, so this returns null until a cell exists for the item;
        // callers therefore poll it with waitFor.
        return table().lookupAll(".tree-table-row-cell").stream()
                .map(node -> (TreeTableRow<?>) node)
                .filter(candidate -> candidate.getTreeItem() == item)
                .findFirst().orElse(null);
    }

    private static FarmFx farmOf(TreeItem<?> item) {
        return (FarmFx) ((RecursiveTreeObject<?>) item.getValue()).getGroupedValue();
    }

    private void click(String text) {
        fire(button(farmsPane(), text));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object controller, String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the controller's own class, so the field must be declared
        // there and not in a superclass.
        Field field = controller.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }
}
