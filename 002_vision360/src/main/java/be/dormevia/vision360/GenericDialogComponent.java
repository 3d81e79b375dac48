/*
 * A reusable modal dialog, built as a StackPane that loads its own FXML layout and serves as its
 * own controller, wraps a JFoenix dialog with a heading, message text, optional embedded body
 * view, error label and confirm/cancel buttons. Callers set texts, button visibility and
 * Supplier<Boolean> handlers, then call show with a host StackPane. Every button click first
 * passes through clickPerformed, which disables both buttons to swallow repeat clicks. The
 * handler's result then either closes the dialog or keeps it open with the error text and both
 * buttons re-enabled; with no handler set, the click just closes it.
 */
package be.dormevia.vision360;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;

import java.io.IOException;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import net.rgielen.fxweaver.core.FxControllerAndView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDialogComponent extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericDialogComponent.class);
    /**
     * Only a result of Boolean.TRUE closes the dialog; false or null keeps it open and shows
     * errorMessageText.
     */
    private Supplier<Boolean> confirmAction;
    private Supplier<Boolean> cancelAction;
    /**
     * Shared by both buttons: the same text appears whichever handler reports failure.
     */
    private String errorMessageText;
    /**
     * Attached into bodyContentPane only when show runs, not when it is set.
     */
    private FxControllerAndView<?, Pane> dialogBody;

    @FXML
    private JFXDialog dialog;

    @FXML
    private Label headingLabel;

    @FXML
    private Label errorMessageLabel;

    @FXML
    private Label messageBody;

    @FXML
    private AnchorPane bodyContentPane;

    @FXML
    private JFXButton confirmButton;

    @FXML
    private JFXButton cancelButton;

    public GenericDialogComponent() {
        // Must run first, because every label and button setter dereferences fields that FXML
        // injection fills in.
        loadView("/be/dormevia/vision360/dialog/confirm-dialog.fxml");
        errorMessageText = "Une erreur est survenue.";
    }

    @FXML
    public void initialize() {
        // FXMLLoader calls this during loadView, after injection, so the dialog is first shown
        // inside this component itself; show later places it in the given pane.
        dialog.show(this);
    }

    public void show(StackPane pane) {
        // Both buttons are re-enabled here because clickPerformed leaves them disabled after a
        // handled click whose action closed the dialog.
        confirmButton.setDisable(false);
        cancelButton.setDisable(false);

        // With no body view, bodyContentPane keeps whatever the FXML or an earlier show left in
        // it.
        if (dialogBody != null && dialogBody.getView().isPresent()) {
            bodyContentPane.getChildren().setAll(dialogBody.getView().get());
            bodyContentPane.setVisible(true);
            bodyContentPane.setManaged(true);
        }

        dialog.show(pane);
    }

    public void confirmHandler(Supplier<Boolean> confirmAction) {
        this.confirmAction = confirmAction;
    }

    public void cancelHandler(Supplier<Boolean> cancelAction) {
        this.cancelAction = cancelAction;
    }

    public boolean isConfirmButtonVisible() {
        return confirmButton.isVisible();
    }

    public void setConfirmButtonVisible(boolean confirmButtonVisible) {
        confirmButton.setVisible(confirmButtonVisible);
    }

    public boolean isCancelButtonVisible() {
        return cancelButton.isVisible();
    }

    public void setCancelButtonVisible(boolean cancelButtonVisible) {
        cancelButton.setVisible(cancelButtonVisible);
    }

    public String getConfirmLabel() {
        return confirmButton.getText();
    }

    public void setConfirmLabel(String confirmLabel) {
        confirmButton.setText(confirmLabel);
    }

    public String getCancelLabel() {
        return cancelButton.getText();
    }

    public void setCancelLabel(String cancelLabel) {
        cancelButton.setText(cancelLabel);
    }

    public String getHeadingText() {
        return headingLabel.getText();
    }

    public void setHeadingText(String headingText) {
        this.headingLabel.setText(headingText);
    }

    public String getErrorMessageText() {
        return errorMessageText;
    }

    public void setErrorMessageText(String errorMessageText) {
        this.errorMessageText = errorMessageText;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody.setText(messageBody);
    }

    public String getMessageBody() {
        return messageBody.getText();
    }

    public void setDialogBody(FxControllerAndView<?, Pane> dialogBody) {
        this.dialogBody = dialogBody;
    }

    @FXML
    private void confirm() {
        if (clickPerformed()) return;

        if (confirmAction == null) {
            dialog.close();
        } else {
            // A null result counts as failure, e.g. a supplier returning null shows the error and
            // re-enables the buttons.
            Boolean confirmationResult = confirmAction.get();

            if (confirmationResult != null && confirmationResult) {
                hideErrorMessage();
                dialog.close();
            } else {
                showErrorMessage(errorMessageText);
                // Re-enabling lets the user retry; otherwise clickPerformed would treat the next
                // click as a duplicate and ignore it.
                confirmButton.setDisable(false);
                cancelButton.setDisable(false);
            }
        }
    }

    @FXML
    private void cancel() {
        if (clickPerformed()) return;

        if (cancelAction == null) {
            dialog.close();
        } else {
            Boolean cancellationResult = cancelAction.get();

            if (cancellationResult != null && cancellationResult) {
                hideErrorMessage();
                dialog.close();
            } else {
                showErrorMessage(errorMessageText);
                confirmButton.setDisable(false);
                cancelButton.setDisable(false);
            }
        }
    }

    // Disables both buttons on the first click; returns true if they were already disabled.
    private boolean clickPerformed() {
        // Example: the first click disables both and returns false; a second click arriving while
        // both are still disabled returns true and does nothing.
        if (confirmButton.isDisable() && cancelButton.isDisable()) {
            LOGGER.debug("Double click detected. Skip second executions");
            return true;
        }
        confirmButton.setDisable(true);
        cancelButton.setDisable(true);
        return false;
    }

    private void showErrorMessage(String errorMsg) {
        errorMessageLabel.setText(errorMsg);
        errorMessageLabel.setVisible(true);
    }

    private void hideErrorMessage() {
        // Clearing the text as well as hiding keeps an old message from reappearing if only
        // visibility is later changed.
        errorMessageLabel.setText(null);
        errorMessageLabel.setVisible(false);
    }

    private void loadView(String viewPath) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(viewPath));
        // The FXML root element is applied onto this StackPane, and setController binds @FXML
        // fields and the confirm/cancel handlers to this same instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // Wrapping the checked IOException means a failed load aborts construction instead of
            // yielding a component with null fields.
            throw new RuntimeException(e);
        }
    }
}
