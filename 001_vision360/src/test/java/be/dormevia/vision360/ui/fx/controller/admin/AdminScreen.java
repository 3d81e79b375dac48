package be.dormevia.vision360.ui.fx.controller.admin;

import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.mouseClick;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.service.FarmService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;

/**
 * The main window of the seed admin, logged in against a stand-in back to its seed data, with
 * one study of the admin's on "EARL du Moulin" synced to the server. Screens are reached through
 * the main window's menu buttons, and rows through right clicks, as a user does.
 */
public final class AdminScreen {

    public final ClientTestSupport client;
    public final String studyUuid;

    private AdminScreen(ClientTestSupport client, String studyUuid) {
        this.client = client;
        this.studyUuid = studyUuid;
    }

    public static AdminScreen open() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport client = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        client.sync();
        FarmFx farm = client.bean(FarmService.class).getActiveFarms().stream()
                .filter(f -> f.getName().equals("EARL du Moulin")).findFirst().orElseThrow();
        Study study = client.bean(StudyService.class).createStudy(client.bean(StudyTypeService.class).getStudyTypesForPublishedCatalog().values().iterator().next(), farm);
        client.sync();
        client.showMainApplication();
        // The window of the harness gets no size of its own: give it one, so that table rows are laid out.
        onFx(() -> {
            client.mainStage().setWidth(1400);
            client.mainStage().setHeight(900);
            return null;
        });
        waitFor("the workspace", () -> client.mainStage().getScene().lookup("#studyTableView") != null);
        return new AdminScreen(client, study.getUuid());
    }


    /**
     * Opens the administration screen from the menu and waits for it.
     */
    public void openAdmin() {
        fire(node("loadAdminUsersButton"));
        // The administration screen replaces the workspace, whose study table has the same id.
        waitFor("the administration screen", () -> node("userTableView") != null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Node> T node(String id) {
        return onFx(() -> (T) client.mainStage().getScene().lookup("#" + id));
    }

    /**
     * The node with this id in the same view as the given node (both admin tabs have a search field).
     */
    @SuppressWarnings("unchecked")
    public <T extends Node> T node(Node besides, String id) {
        return onFx(() -> (T) besides.getParent().lookup("#" + id));
    }

    /**
     * The visible button showing this text, in the screen or in a dialog it shows.
     */
    public ButtonBase button(String text) {
        return ClientTestSupport.button(client.mainStage().getScene().getRoot(), text);
    }

    public void click(String text) {
        fire(button(text));
    }

    /**
     * Right-clicks the table's row at this index (selecting it first, as the mouse does) and
     * chooses the menu entry with this text.
     */
    public void choose(TreeTableView<?> table, int index, String entry) {
        waitFor("row " + index, () -> row(table, index) != null);
        onFx(() -> {
            table.getSelectionModel().select(index);
            ContextMenu menu = menuOf(table, index);
            MenuItem item = menu.getItems().stream().filter(i -> entry.equals(i.getText())).findFirst()
                    .orElseThrow(() -> new AssertionError("No menu entry " + entry));
            if (item.isDisable()) {
                throw new AssertionError("Menu entry disabled: " + entry);
            }
            item.fire();
            return null;
        });
    }

    /**
     * The context menu a right click gives this row, null when it gets none.
     */
    public ContextMenu menuOf(TreeTableView<?> table, int index) {
        return onFx(() -> {
            TreeTableRow<?> row = row(table, index);
            mouseClick(row, MouseButton.SECONDARY, 1);
            if (row.getContextMenu() != null) {
                row.getContextMenu().hide();
            }
            return row.getContextMenu();
        });
    }

    private static TreeTableRow<?> row(TreeTableView<?> table, int index) {
        return table.lookupAll(".tree-table-row-cell").stream()
                .map(node -> (TreeTableRow<?>) node)
                .filter(row -> row.getIndex() == index && !row.isEmpty())
                .findFirst().orElse(null);
    }

    public void close() {
        client.close();
    }
}
