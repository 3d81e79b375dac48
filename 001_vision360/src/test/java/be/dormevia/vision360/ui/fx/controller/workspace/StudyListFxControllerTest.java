/*
 * Exercises the study tab of the main window over two studies that the admin creates before each
 * test: listing and filtering them, opening a study and migrating it to a newer catalog version,
 * the right-click menu, deletion, and copying answers. The before-each hook creates both studies
 * and one answer through the services and DAOs, then reloads the workspace so that the table shows
 * them. The after-each hook closes the window and restarts the server, so that a catalog a test
 * publishes does not outlive that test. A row is reached by selecting its tree item and waiting
 * for it to be rendered, and menu entries are fired directly on the row's context menu.
 * publishNewerCatalog is static so that StudyListRulesTest can use it too.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import static be.dormevia.vision360.ClientTestSupport.mouseClick;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.ui.fx.controller.MainWindow;
import be.dormevia.vision360.ui.fx.controller.RootFxController;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.dao.ResponseDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.model.CatalogVersionFx;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerCatalogFx;
import be.dormevia.vision360.ui.fx.model.workspace.StudyListFx;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.service.DesignerService;
import be.dormevia.vision360.ui.fx.service.FarmService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The studies of the workspace: the admin's two local studies, on the farms "EARL du
 * Moulin" (with one answer) and "Ferme de la Source", on the stand-in's seed catalog.
 */
class StudyListFxControllerTest {

    /**
     * Each study is identified by its farm name, because each farm holds exactly one study until a
     * copy is made.
     */
    private static final String MOULIN = "EARL du Moulin";
    private static final String SOURCE = "Ferme de la Source";

    private MainWindow window;

    @BeforeEach
    void workspaceWithTwoStudies() throws Exception {
        window = MainWindow.open(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        // Takes whichever study type the published catalog yields first, and both studies share
        // it.
        StudyType studyType = bean(StudyTypeService.class).getStudyTypesForPublishedCatalog().values().iterator().next();
        Collection<FarmFx> farms = bean(FarmService.class).getActiveFarms();
        Study moulin = bean(StudyService.class).createStudy(studyType, farm(farms, MOULIN));
        bean(StudyService.class).createStudy(studyType, farm(farms, SOURCE));
        // The answer has sequence number 0 and is attached to the Moulin study only.
        Response answer = new Response(0);
        answer.setQuestionName("surface");
        answer.setValue("42");
        answer.setStudy(moulin);
        bean(ResponseDao.class).save(answer);
        // The table was loaded at login, before these studies existed, so the workspace is
        // reloaded to show them.
        reloadWorkspace();
    }

    @AfterEach
    void close() {
        window.close();
        // no newer catalog left on the stand-in for the tests that follow
        ClientTestSupport.restartServer();
    }

    @Test
    void browseAndSearchStudies() {
        // farmsShown sorts the names, so the assertion checks alphabetical order and not the
        // table's own order.
        assertEquals(List.of(MOULIN, SOURCE), farmsShown());
        // The type column shows the identifier together with the catalog version, and both studies
        // start on version 1.
        assertEquals("Diagnostic360 (v.1)", typeShown(MOULIN));

        JFXTextField filter = onFx(() -> (JFXTextField) table().getParent().lookup("#filterInputField"));
        onFx(() -> {
            // The lower-case "source" still matches "Ferme de la Source".
            filter.setText("source");
            return null;
        });
        assertEquals(List.of(SOURCE), farmsShown());
        onFx(() -> {
            // "en cours" appears in neither farm name yet keeps both studies, so the filter looks
            // at more than the farm name.
            filter.setText("en cours");
            return null;
        });
        assertEquals(2, farmsShown().size());
    }

    @Test
    void openAStudyMigratingItToTheNewerCatalog() {
        // Version 2 is published after setup, so the table must be reloaded before it can know
        // that a newer version exists.
        publishNewerCatalog();
        reloadWorkspace();

        // A double primary click opens the study; because a newer catalog exists, a prompt about
        // it comes up before the editor does.
        mouseClick(row(MOULIN), MouseButton.PRIMARY, 2);
        assertEquals("Une version plus récente du catalogue existe pour ce type d'étude",
                onFx(() -> ((Label) window.root().lookup("#headingLabel")).getText()));
        // "Migrer" moves the study to version 2 before the editor opens, as the stored study then
        // shows.
        window.click("Migrer");
        window.waitForNode("the study editor", "studyTypeTitle");
        assertEquals(2, study(MOULIN).getStudyType().getCatalogVersion().getVersion());
    }

    @Test
    void migrateAStudyFromItsMenu() {
        publishNewerCatalog();
        reloadWorkspace();

        menu(MOULIN, "Migrer");
        JFXComboBox<CatalogVersionFx> catalogs = window.node("catalogComboBox");
        onFx(() -> {
            // Version 2 is picked by its version number rather than by its position in the list.
            catalogs.getSelectionModel().select(catalogs.getItems().stream().filter(catalog -> catalog.getVersion() == 2).findFirst().orElseThrow());
            return null;
        });
        window.click("Migrer");
        assertEquals(2, study(MOULIN).getStudyType().getCatalogVersion().getVersion());
        // The row's type text also shows version 2, without any reload by the test.
        assertEquals("Diagnostic360 (v.2)", typeShown(MOULIN));
    }

    @Test
    void migrationWaitsForACatalogVersionWhenTheStudysOwnIsNotOffered() {
        publishNewerCatalog();
        Study moulin = study(MOULIN);
        // Raising the stored minimal catalog version to 2 changes which versions the dialog
        // offers, and the assertions check that "Migrer" stays disabled until a catalog is picked.
        moulin.setMinimalCatalogVersion(2);
        bean(StudyDao.class).save(moulin);
        reloadWorkspace();

        menu(MOULIN, "Migrer");
        ButtonBase migrate = window.button("Migrer");
        assertTrue(onFx(migrate::isDisabled));
        JFXComboBox<CatalogVersionFx> catalogs = window.node("catalogComboBox");
        onFx(() -> {
            // The first item offered is expected to be version 2, as the final assertion confirms.
            catalogs.getSelectionModel().select(0);
            return null;
        });
        assertFalse(onFx(migrate::isDisabled));
        window.click("Migrer");
        assertEquals(2, study(MOULIN).getStudyType().getCatalogVersion().getVersion());
    }

    @Test
    void aRightClickShowsTheMenuOfTheRowsStudyAtOnce() {
        TreeTableRow<StudyListFx.StudyTreeObject> row = row(MOULIN);
        mouseClick(row, MouseButton.SECONDARY, 1);
        // The menu must already be showing after a single secondary click; it is then hidden so
        // that it does not stay open.
        assertTrue(onFx(() -> row.getContextMenu() != null && row.getContextMenu().isShowing()));
        onFx(() -> {
            row.getContextMenu().hide();
            return null;
        });
    }

    @Test
    void deleteAStudy() {
        // The uuid is read before deletion, because the row disappears once the study is deleted.
        String uuid = studyOf(row(SOURCE)).getUuid();
        menu(SOURCE, "Supprimer");
        window.click("Confirmer");

        assertEquals(List.of(MOULIN), farmsShown());
        // Deleting is a change of status: the study is still found locally, marked DELETED, and it
        // is no longer listed.
        assertEquals(StudyStatus.DELETED, bean(StudyDao.class).findStudyByUuid(uuid).getStatus());
    }

    @Test
    void copyAStudysAnswersIntoANewStudy() {
        menu(MOULIN, "Copier les réponses dans une nouvelle étude");
        window.click("Confirmer");

        // The copy is on the same farm, so the list shows two Moulin rows plus the Source row.
        assertEquals(List.of(MOULIN, MOULIN, SOURCE), farmsShown());
        List<Study> copies = bean(StudyService.class).getAllAuditorStudies().stream()
                .filter(study -> MOULIN.equals(study.getFarm().getName()))
                .collect(Collectors.toList());
        assertEquals(2, copies.size());
        List<Long> ids = copies.stream().map(Study::getId).collect(Collectors.toList());
        // Only the Moulin studies are kept here, and each of them must carry the single answer
        // surface=42.
        List<String> answers = bean(ResponseDao.class).findAll().stream()
                .filter(response -> ids.contains(response.getStudy().getId()))
                .map(response -> response.getQuestionName() + "=" + response.getValue())
                .collect(Collectors.toList());
        assertEquals(List.of("surface=42", "surface=42"), answers);
    }

    private <T> T bean(Class<T> type) {
        return window.client.bean(type);
    }

    private static FarmFx farm(Collection<FarmFx> farms, String name) {
        return farms.stream().filter(farm -> name.equals(farm.getName())).findFirst().orElseThrow();
    }

    private void reloadWorkspace() {
        onFx(() -> {
            // The old table is renamed before the reload so that the wait below finds the new
            // table by its id, rather than the stale table that already holds rows.
            window.root().lookup("#studyTableView").setId("previousStudyTableView");
            bean(RootFxController.class).loadWorkspace();
            return null;
        });
        // Waits until the new table exists and shows at least one study.
        waitFor("the workspace's studies", () -> table() != null && !table().getRoot().getChildren().isEmpty());
    }

    private void publishNewerCatalog() {
        publishNewerCatalog(window.client);
    }

    /**
     * A new FINAL catalog version (v.2) from the seed's, created on the server and published as the
     * designer does (the client is an admin).
     */
    static void publishNewerCatalog(ClientTestSupport client) {
        // The next version is derived from the latest local catalog version; it is created on the
        // server and then saved locally so that the designer service can load it.
        String latest = client.bean(CatalogVersionDao.class).findLatestCatalogVersion().getUuid();
        CatalogVersionDto draft = client.bean(CatalogService.class).createNextCatalogVersion(latest).getResponseData().orElseThrow();
        client.bean(CatalogService.class).saveCatalogVersionInLocalDatabase(draft);
        DesignerCatalogFx catalog = client.bean(DesignerService.class).getCatalogFx(draft.getUuid());
        // publish must report no error; afterwards, FINAL is set on the FX thread.
        assertFalse(catalog.publish().isError());
        onFx(() -> {
            catalog.updateStatus(CatalogStatus.FINAL);
            return null;
        });
    }

    private JFXTreeTableView<StudyListFx.StudyTreeObject> table() {
        return window.node("studyTableView");
    }

    /**
     * The farms of the studies shown, in alphabetical order.
     */
    private List<String> farmsShown() {
        // The tree item's value is the tree object, and that object's value is the StudyFx.
        return onFx(() -> table().getRoot().getChildren().stream()
                .map(item -> item.getValue().getValue().getFarmFx().getName())
                .sorted()
                .collect(Collectors.toList()));
    }

    private String typeShown(String farmName) {
        // Column index 2 is read as the type column, and the observable value of its cell for the
        // item is turned into text.
        return onFx(() -> table().getColumns().get(2).getCellObservableValue(item(farmName)).getValue().toString());
    }

    private TreeItem<StudyListFx.StudyTreeObject> item(String farmName) {
        return onFx(() -> table().getRoot().getChildren().stream()
                .filter(candidate -> farmName.equals(candidate.getValue().getValue().getFarmFx().getName()))
                .findFirst().orElseThrow());
    }

    private Study study(String farmName) {
        // Reads the stored studies rather than the table and returns the first one on the farm,
        // which matters once copies share a farm.
        return bean(StudyService.class).getAllAuditorStudies().stream()
                .filter(study -> farmName.equals(study.getFarm().getName()))
                .findFirst().orElseThrow();
    }

    /**
     * The row of the study on that farm, selected as a click selects it.
     */
    private TreeTableRow<StudyListFx.StudyTreeObject> row(String farmName) {
        TreeItem<StudyListFx.StudyTreeObject> item = item(farmName);
        onFx(() -> {
            // Selecting the item stands in for the click, and waitFor then polls until a rendered
            // row holds it.
            table().getSelectionModel().select(item);
            return null;
        });
        waitFor("the row of " + farmName, () -> findRow(item) != null);
        return onFx(() -> findRow(item));
    }

    @SuppressWarnings("unchecked")
    private TreeTableRow<StudyListFx.StudyTreeObject> findRow(TreeItem<StudyListFx.StudyTreeObject> item) {
        return table().lookupAll(".tree-table-row-cell").stream()
                .map(node -> (TreeTableRow<StudyListFx.StudyTreeObject>) node)
                .filter(candidate -> candidate.getTreeItem() == item)
                .findFirst().orElse(null);
    }

    private static StudyFx studyOf(TreeTableRow<StudyListFx.StudyTreeObject> row) {
        return onFx(() -> row.getTreeItem().getValue().getValue());
    }

    /**
     * A right click on the study's row, then the entry of the menu it opens.
     */
    private void menu(String farmName, String entry) {
        TreeTableRow<StudyListFx.StudyTreeObject> row = row(farmName);
        mouseClick(row, MouseButton.SECONDARY, 1);
        onFx(() -> {
            // The menu opened by the right click is hidden before its entry is fired; the
            // assertion names the entry when it is missing from the menu.
            row.getContextMenu().hide();
            List<MenuItem> items = row.getContextMenu().getItems();
            assertTrue(items.stream().anyMatch(item -> entry.equals(item.getText())), entry + " in the menu");
            items.stream().filter(item -> entry.equals(item.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }
}
