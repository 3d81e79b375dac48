/*
 * Lays out a list of response components one below the other in a VBox. Components stay in an
 * observable list, and a listener adds every newly added component to the container. initialize
 * copies whatever the list already holds when the view is loaded. The listener handles additions
 * only.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;
import be.dormevia.vision360.ui.fx.model.form.AbstractStudyResponseFx;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseGroupComponent<S extends AbstractStudyResponseFx<?>, T extends Control> extends Vision360PaneComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseGroupComponent.class);

    /**
     * The source of truth for the group's components; the container follows it through the
     * listener below.
     */
    protected ObservableList<ResponseComponent<S, T>> responseComponents = FXCollections.observableArrayList();

    @FXML
    private VBox responsesContainer;

    public ResponseGroupComponent() {
        // responsesContainer must already be injected when this fires, that is, components should
        // be added after the view has loaded.
        responseComponents.addListener((ListChangeListener<ResponseComponent<S, T>>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    LOGGER.debug("New element(s) added to the {}", this.getClass().getSimpleName());
                    responsesContainer.getChildren().addAll(c.getAddedSubList());
                }
            }
        });
    }

    @FXML
    public void initialize() {
        // Shows components that were in the list before the view was loaded.
        responsesContainer.getChildren().addAll(responseComponents);
    }

    /**
     * A single addAll raises one list change, so the container gets all the components in order.
     */
    public void setResponses(ResponseComponent<S, T>... responseComponents) {
        this.responseComponents.addAll(responseComponents);
    }

    public void addResponse(ResponseComponent<S, T> responseComponent) {
        this.responseComponents.add(responseComponent);
    }
}
