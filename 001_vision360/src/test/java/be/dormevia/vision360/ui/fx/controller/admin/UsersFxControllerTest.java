/*
 * Drives the users tab of the administration screen through its JavaFX nodes and checks the
 * results against the server. Each test opens a fresh `AdminScreen`, switches to the admin view
 * and looks up the user tree table, then closes the screen afterwards. Table reads go through
 * `onFx` so they run on the FX thread: `logins()` and `cell()` read cell data by column id and row
 * index. The manager test checks each change twice, once in the dialog's grid and once in the user
 * list fetched through `UserService`.
 */
package be.dormevia.vision360.ui.fx.controller.admin;

import static be.dormevia.vision360.ClientTestSupport.button;
import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The users tab of the administration screen against the central server's stand-in.
 */
class UsersFxControllerTest {

    private AdminScreen screen;
    private JFXTreeTableView<?> users;

    @BeforeEach
    void openAdmin() throws Exception {
        // `openAdmin` must run before the lookup, since the table only exists in the admin view;
        // the table is looked up once per test and reused by every helper.
        screen = AdminScreen.open();
        screen.openAdmin();
        users = screen.node("userTableView");
    }

    @AfterEach
    void close() {
        screen.close();
    }

    @Test
    void listAndSearchUsers() {
        // The inactive seed user "ancien" is not listed.
        assertEquals(List.of("admin", "conseiller", "technicien"), logins().stream().sorted().collect(Collectors.toList()));
        // The row index comes from `logins()`, so the check does not depend on the order of the
        // table's rows.
        assertEquals("admin", cell("responsableColumn", logins().indexOf("conseiller")));

        // "MOREAU" is not in any login yet keeps the conseiller row, so the filter matches on more
        // than the login column.
        type("MOREAU");
        assertEquals(List.of("conseiller"), logins());
        type("vision360.test");
        assertEquals(3, logins().size());
        // Nothing matches "ancien", because inactive users are never loaded into the table in the
        // first place.
        type("ancien");
        assertEquals(List.of(), logins());

        // The clear button is searched among the table's siblings by its label; clearing brings
        // back all 3 rows and empties the filter field.
        fire(button(users.getParent(), "Effacer"));
        assertEquals(3, logins().size());
        assertEquals("", onFx(() -> ((JFXTextField) screen.node(users, "filterInputField")).getText()));
    }

    @Test
    void addAndRemoveManager() {
        screen.choose(users, logins().indexOf("conseiller"), "Editer");
        // The dialog opens asynchronously, so the wait requires the grid to exist and to be
        // attached to a scene.
        waitFor("the user dialog", () -> screen.node("editUserGrid") != null && screen.node("editUserGrid").getScene() != null);
        GridPane grid = screen.node("editUserGrid");
        assertEquals("conseiller", onFx(() -> ((Label) screen.node("userLogin")).getText()));
        // The current single manager (admin, as the table showed) is a label at column 1, row 3;
        // the candidate combo and the add button sit one row below, at columns 1 and 2.
        assertEquals("Claire Dumont", text(grid, 1, 3));

        // Candidates: active users other than the user and the managers.
        JFXComboBox<ComboBoxLabel<String>> candidates = onFx(() -> (JFXComboBox<ComboBoxLabel<String>>) at(grid, 1, 4));
        JFXButton add = onFx(() -> (JFXButton) at(grid, 2, 4));
        assertEquals(List.of("Sophie Bernard (technicien)"), onFx(() -> candidates.getItems().stream().map(ComboBoxLabel::getText).collect(Collectors.toList())));
        // The add button stays disabled until a candidate is selected.
        assertTrue(add.isDisable());
        onFx(() -> {
            candidates.getSelectionModel().select(0);
            return null;
        });
        assertFalse(add.isDisable());
        fire(add);
        // The added manager's label takes row 4, pushing the combo one row down.
        waitFor("the second manager", () -> "Sophie Bernard".equals(text(grid, 1, 4)));
        assertEquals(List.of("admin", "technicien"), managersOnServer("conseiller"));

        // The button at column 2, row 3 removes the first manager; the remaining one moves up to
        // row 3 and the combo returns to row 4.
        fire(onFx(() -> (JFXButton) at(grid, 2, 3)));
        waitFor("one manager left", () -> "Sophie Bernard".equals(text(grid, 1, 3)) && at(grid, 1, 4) instanceof JFXComboBox);
        assertEquals(List.of("technicien"), managersOnServer("conseiller"));

        // Closing the dialog reloads the table from the server.
        screen.click("Fermer");
        waitFor("the reloaded table", () -> "technicien".equals(cell("responsableColumn", logins().indexOf("conseiller"))));
    }

    /**
     * `getExpandedItemCount` counts only the rows left visible by the filter, so the list follows
     * the current search.
     */
    private List<String> logins() {
        return onFx(() -> IntStream.range(0, users.getExpandedItemCount())
                .mapToObj(i -> cell("loginColumn", i)).collect(Collectors.toList()));
    }

    /**
     * The column is matched by its id; `orElseThrow` fails the test if no column has that id.
     */
    private String cell(String column, int index) {
        return onFx(() -> (String) ((TreeTableColumn<?, ?>) users.getColumns().stream()
                .filter(c -> column.equals(c.getId())).findFirst().orElseThrow()).getCellData(index));
    }

    /**
     * The filter is applied on key release, so `setText` alone is not enough and a synthetic
     * `KEY_RELEASED` event is fired on the field; the key code is not read here.
     */
    private void type(String text) {
        JFXTextField field = screen.node(users, "filterInputField");
        onFx(() -> {
            field.setText(text);
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
            return null;
        });
    }

    /**
     * Reads the managers straight from the server, so the check does not depend on the UI;
     * `orElseThrow` fails the test when there is no response data or the login is absent, and
     * sorting gives a stable order.
     */
    private List<String> managersOnServer(String login) {
        UserDto[] all = screen.client.bean(UserService.class).getAllUsers().getResponseData().orElseThrow();
        return Arrays.stream(all).filter(u -> u.getLogin().equals(login)).findFirst().orElseThrow()
                .getManagers().stream().map(UserRefDto::getLogin).sorted().collect(Collectors.toList());
    }

    /**
     * Returns null when no child sits at that column and row, which lets the callers' wait
     * conditions poll.
     */
    private static Node at(GridPane grid, int column, int row) {
        return grid.getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row)
                .findFirst().orElse(null);
    }

    /**
     * Returns null both for an empty cell and for a cell holding something other than a `Label`,
     * such as the candidate combo.
     */
    private static String text(GridPane grid, int column, int row) {
        return onFx(() -> at(grid, column, row) instanceof Label ? ((Label) at(grid, column, row)).getText() : null);
    }
}
