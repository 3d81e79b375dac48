/*
 * Shows the active users fetched from a remote service in a filterable tree table, and lets the
 * operator add or remove a user's managers in a dialog. initialize sets up the columns and a flat
 * root over filteredUsers, then loadUsers fills the shared users list and resets the search, which
 * reapplies the active-only predicate. The row context menu opens editUser, which fills the dialog
 * grid from the selected row. Each add or remove button calls the service, and handleHttpResult
 * rebuilds the grid from the returned user. Closing the dialog reloads the whole list.
 */
package be.dormevia.vision360.ui.fx.controller.admin;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.UserFx;
import be.dormevia.vision360.ui.fx.model.UserRefFx;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;
import be.dormevia.vision360.ui.fx.utils.FontIconUtils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("users.fxml")
public class UsersFxController extends BaseFxController<Pane> {

    private final static Logger LOGGER = LoggerFactory.getLogger(UsersFxController.class);
    /**
     * Default filter that hides inactive users; filter() falls back to it when the search text is
     * blank, and its text predicate also requires isActive.
     */
    private static final Predicate<UserTreeObject> BASE_USER_FILTER_PREDICATE = user -> user.getValue().isActive();

    private final UserService userService;

    @FXML
    JFXTreeTableView<UserTreeObject> userTableView;
    @FXML
    TreeTableColumn<UserTreeObject, String> nameColumn;
    @FXML
    TreeTableColumn<UserTreeObject, String> loginColumn;
    @FXML
    TreeTableColumn<UserTreeObject, String> emailColumn;
    @FXML
    TreeTableColumn<UserTreeObject, String> responsableColumn;
    @FXML
    TreeTableColumn<UserTreeObject, Label> adminColumn;

    @FXML
    private AnchorPane usersLayout;

    @FXML
    private JFXTextField filterInputField;

    @FXML
    private JFXDialog editUserDialog;

    @FXML
    private GridPane editUserGrid;

    @FXML
    private Label userName;

    @FXML
    private Label userLogin;

    @FXML
    private Label userEmail;

    /**
     * Single source list for the table and for the manager combo box; loadUsers replaces its
     * contents with setAll.
     */
    private ObservableList<UserTreeObject> users = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * Live view over users, so setPredicate in filter() and setAll in loadUsers both update the
     * table without rebuilding the root item.
     */
    private FilteredList<UserTreeObject> filteredUsers = users.filtered(BASE_USER_FILTER_PREDICATE);

    @Autowired
    public UsersFxController(final UserService userService) {
        this.userService = userService;
    }

    @FXML
    @Override
    public void initialize() {
        usersLayout.toFront();
        initTable();
        loadUsers();
    }

    private void initTable() {

        // Each factory wraps the current value in a new property, so a cell does not follow later
        // changes to the UserFx; the listener on filteredUsers forces a refresh instead.
        nameColumn.setCellValueFactory(
                cellData -> new SimpleStringProperty(userOf(cellData).getDisplayName())
        );

        nameColumn.setMinWidth(100);


        loginColumn.setCellValueFactory(
                cellData -> new SimpleStringProperty(userOf(cellData).getLogin())
        );
        loginColumn.setMinWidth(100);


        emailColumn.setCellValueFactory(
                cellData -> new SimpleStringProperty(userOf(cellData).getEmail())
        );
        emailColumn.setMinWidth(100);


        responsableColumn.setCellValueFactory(
                cellData -> new SimpleStringProperty(userOf(cellData).getManagersAsString())
        );
        responsableColumn.setMinWidth(100);


        // Returns a fresh icon Label on every getValue call and never fires change events, so the
        // icon is only redrawn when the row is refreshed.
        adminColumn.setCellValueFactory(
                cellDataFeatures -> new ObservableValueBase<Label>() {
                    @Override
                    public Label getValue() {
                        return userService.getAdminIcon(userOf(cellDataFeatures).isAdmin());
                    }
                }
        );
        // Equal min and max widths fix the admin column at 80.
        adminColumn.setMinWidth(80);
        adminColumn.setMaxWidth(80);


        // The callback gives filteredUsers only as the children of the hidden null-parent root and
        // an empty list for every user, which keeps the tree one level deep.
        userTableView.setRoot(new RecursiveTreeItem<>(parent -> parent == null ? filteredUsers : FXCollections.emptyObservableList()));
        userTableView.setShowRoot(false);
        // The refresh is posted with runLater so it runs on the FX application thread after the
        // list change has completed, making every cell re-read its value.
        filteredUsers.addListener((ListChangeListener<UserTreeObject>) c -> Platform.runLater(() -> userTableView.refresh()));


        // Context menu on user list
        MenuItem editUserMenuItem = new MenuItem("Editer");
        editUserMenuItem.setOnAction(actionEvent -> editUser());
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(editUserMenuItem);
        userTableView.setRowFactory(tableView -> {
            final TreeTableRow<UserTreeObject> row = new TreeTableRow<>();
            // One ContextMenu is shared by all rows; binding it to emptyProperty offers it only on
            // rows that hold a user, so the edit action never appears on blank rows.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));
            return row;
        });
    }

    /**
     * Unwraps cell data to tree item, then UserTreeObject, then UserFx.
     */
    private static UserFx userOf(TreeTableColumn.CellDataFeatures<UserTreeObject, ?> cellDataFeatures) {
        return cellDataFeatures.getValue().getValue().getValue();
    }

    /**
     * Any exception from the fetch shows a generic error dialog, while an error result or missing
     * data leaves users unchanged with no dialog; in every case clearSearch runs afterwards and
     * wipes the filter text.
     */
    public void loadUsers() {

        LOGGER.info("Refreshing user data from remote database");
        try {
            final HttpTaskExecutionResult<UserDto[]> httpTaskExecutionResult = userService.getAllUsers();

            if (httpTaskExecutionResult != null && !httpTaskExecutionResult.isError() && httpTaskExecutionResult.getResponseData().isPresent()) {
                // setAll replaces the contents in a single change, so the filtered view and its
                // refresh listener fire once per load.
                users.setAll(Arrays.stream(httpTaskExecutionResult.getResponseData().get())
                        .map(UserFx::map)
                        .map(UserTreeObject::new)
                        .collect(Collectors.toList()));
            }

        } catch (Exception e) {
            showGenericErrorDialog();
        }

        clearSearch();
    }


    public void filter() {
        // Lowercasing both sides makes the match a case-insensitive substring test on login, first
        // name, last name and email; for example "ab" keeps a user whose email contains "AB" but
        // ignores display name and managers.
        String filter = filterInputField.getText().toLowerCase();
        if (StringUtils.isNotBlank(filter)) {


            // Setting a new predicate makes the FilteredList re-test every user against this
            // captured filter text.
            filteredUsers.setPredicate(
                    u -> u.getValue().isActive() &&
                            (u.getValue().getLogin().toLowerCase().contains(filter) ||
                            u.getValue().getFirstname().toLowerCase().contains(filter) ||
                            u.getValue().getLastname().toLowerCase().contains(filter) ||
                            u.getValue().getEmail().toLowerCase().contains(filter))
            );
        } else {
            filteredUsers.setPredicate(BASE_USER_FILTER_PREDICATE);
        }
    }

    /**
     * The cleared field is blank, so filter() restores the base active-only predicate.
     */
    public void clearSearch() {
        filterInputField.clear();
        filter();
    }

    private void editUser() {
        // Reaches the UserFx through the selected tree item, which is the row that was
        // right-clicked to open the menu.
        final UserFx selectedUser = userTableView.getSelectionModel().getSelectedItem().getValue().getValue();
        LOGGER.debug("Edition de l'utilisateur {}", selectedUser.getLogin());

        // Replacing the handler on each edit means every close of the dialog triggers exactly one
        // loadUsers.
        editUserDialog.setOnDialogClosed(e -> loadUsers());

        fillEditUserGridWithInfo(selectedUser);

        showDialog(editUserDialog);
    }

    private void fillEditUserGridWithInfo(final UserFx selectedUser) {
        userName.setText(selectedUser.getDisplayName());
        userLogin.setText(selectedUser.getLogin());
        userEmail.setText(selectedUser.getEmail());

        // clean grid
        editUserGrid.getChildren().removeIf(node -> GridPane.getRowIndex(node) > 2);
        // With i starting at 1, the first manager lands on row 3; with two managers they use rows
        // 3 and 4, and the add row goes to row 5 (i = 3).
        final int offSet = 2;

        // Populate managers
        int i = 1;
        for (UserRefFx managerData : selectedUser.getManagers()) {
            // Copied into a local for the log message inside the remove handler.
            String managerLogin = managerData.getLogin();
            final Label key = new Label("Responsable #" + i);
            key.setFont(Font.font("Quicksand Bold", 15d));
            editUserGrid.add(key, 0, i + offSet);

            final Label value = new Label(managerData.getDisplayName());
            editUserGrid.add(value, 1, i + offSet);

            final JFXButton removeManagerButton = new JFXButton();
            removeManagerButton.setGraphic(FontIconUtils.createFontIcon("far-trash-alt", 20));
            removeManagerButton.setOnAction(event -> {
                LOGGER.info("Remove manager '{}' of user '{}'", managerLogin, selectedUser.getLogin());
                // The service result goes to handleHttpResult, which redraws this grid from the
                // user the server returns.
                handleHttpResult(userService.deleteManager(selectedUser.getUuid(), managerData.getUuid()));
            });
            editUserGrid.add(removeManagerButton, 2, i + offSet);

            i++;
        }

        // add new manager
        final Label key = new Label("Ajouter un responsable");
        key.setFont(Font.font("Quicksand Bold", 15d));
        editUserGrid.add(key, 0, i + offSet);

        final JFXComboBox<ComboBoxLabel> newManagerLogin = new JFXComboBox<>();
        // Candidates are active users other than the edited one who are not already its managers
        // (logins compared case-insensitively), sorted by login; each label shows "display name
        // (login)" and carries the uuid later passed to addManager.
        newManagerLogin.getItems().setAll(
                users.stream()
                        .filter(u -> u.getValue().isActive())
                        .filter(u -> !u.getValue().getLogin().equals(selectedUser.getLogin()))
                        .filter(u -> selectedUser.getManagers().stream().noneMatch(m -> m.getLogin().equalsIgnoreCase(u.getValue().getLogin())))
                        .sorted(Comparator.comparing(u -> u.getValue().getLogin()))
                        .map(u -> new ComboBoxLabel<>(u.getValue().getDisplayName() + " (" + u.getValue().getLogin() + ")", u.getValue().getUuid()))
                        .collect(Collectors.toList()));
        editUserGrid.add(newManagerLogin, 1, i + offSet);

        final JFXButton addManagerButton = new JFXButton();
        addManagerButton.setGraphic(FontIconUtils.createFontIcon("fas-user-plus", 20));
        addManagerButton.setOnAction(event -> {
            final ComboBoxLabel<String> managerData = newManagerLogin.getSelectionModel().getSelectedItem();
            LOGGER.info("Adding manager '{}' to user '{}'", managerData.getValue(), selectedUser.getLogin());
            handleHttpResult(userService.addManager(selectedUser.getUuid(), managerData.getValue()));
        });
        // The add button stays disabled until the combo box fires an action on selection, so the
        // handler normally has a selected item to read.
        addManagerButton.setDisable(true);
        newManagerLogin.setOnAction(event -> addManagerButton.setDisable(false));
        editUserGrid.add(addManagerButton, 2, i + offSet);

    }

    /**
     * Closing runs the closed handler set in editUser, which reloads the user list.
     */
    public void closeEditUser() {
        editUserDialog.close();
        usersLayout.toFront();
    }

    /**
     * The update is posted with runLater because it rebuilds grid nodes, which must happen on the
     * FX application thread. On success the grid shows the server's view of the managers, but the
     * table itself only changes when the dialog closes. On failure the error code is read from the
     * result.
     */
    private void handleHttpResult(final HttpTaskExecutionResult<UserDto> httpResult) {
        Platform.runLater(() -> {
            if (!httpResult.isError() && httpResult.getResponseData().isPresent()) {
                LOGGER.info("User '{}' just arrived", httpResult.getResponseData().get().getLogin());
                final UserFx newUser = UserFx.map(httpResult.getResponseData().get());
                fillEditUserGridWithInfo(newUser);
            } else {
                showErrorDialog(httpResult.getErrorCode().get());
            }
        });
    }


    /**
     * Wraps a UserFx as the grouped value of a JFoenix RecursiveTreeObject so the JFXTreeTableView
     * can hold it, and getValue casts it back.
     */
    private static class UserTreeObject extends RecursiveTreeObject<UserTreeObject> {
        private UserTreeObject(UserFx value) {
            setGroupedValue(value);
        }

        public UserFx getValue() {
            return (UserFx) getGroupedValue();
        }

    }
}
