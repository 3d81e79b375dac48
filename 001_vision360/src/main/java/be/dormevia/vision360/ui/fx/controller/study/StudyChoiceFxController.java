/*
 * Lets the user pick a study type from the published catalog in a dialog and, on confirmation,
 * creates a study of that type for a farm and opens it in the study editor. initialize fills the
 * combo box when the view is loaded. setFarm must then be called, because it stores the farm that
 * confirm passes to the study service, and it is what shows the dialog. The confirm button stays
 * disabled until a type is chosen. The info label shows either an empty-catalog notice or a prompt
 * naming the chosen type.
 */
package be.dormevia.vision360.ui.fx.controller.study;

import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.RootNavigator;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import net.rgielen.fxweaver.core.FxmlView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("study-choice/study-choice.fxml")
public class StudyChoiceFxController extends BaseFxController<Pane> {

    private final static Logger LOGGER = LoggerFactory.getLogger(StudyChoiceFxController.class);

    private final RootNavigator rootNavigator;
    private final StudyService studyService;
    private final StudyTypeService studyTypeService;

    /**
     * Set only by setFarm and read by confirm, so it is null until setFarm has run.
     */
    private FarmFx farmFx;

    @FXML
    private JFXDialog dialog;
    @FXML
    private JFXComboBox<ComboBoxLabel<StudyType>> studiesComboBox;
    @FXML
    private Label msgInfo;
    @FXML
    private JFXButton confirmButton;

    @Autowired
    public StudyChoiceFxController(StudyTypeService studyTypeService, RootNavigator rootNavigator, StudyService studyService) {
        this.studyTypeService = studyTypeService;
        this.rootNavigator = rootNavigator;
        this.studyService = studyService;
    }

    @Override
    @FXML
    public void initialize() {
        loadStudyTypes();
    }

    public void setFarm(FarmFx farmFx) {
        this.farmFx = farmFx;
        showDialog(dialog);
    }

    private void loadStudyTypes() {
        Collection<StudyType> studyTypes = studyTypeService.getStudyTypesForPublishedCatalog().values();
        // Disabled before either branch so that confirm cannot fire until the selection listener
        // below has seen a choice; in the empty case the button is also hidden.
        confirmButton.setDisable(true);
        if (studyTypes.isEmpty()) {
            // no study type available: hide the selection and show an information message
            confirmButton.setVisible(false);
            studiesComboBox.setVisible(false);

            msgInfo.setText("Aucune étude type n'est disponible, vérifiez que votre espace de travail est synchronisé avec le serveur.");
            msgInfo.setVisible(true);
        } else {
            List<ComboBoxLabel<StudyType>> items = studyTypes.stream()
                    .map(studyType -> new ComboBoxLabel<>(studyType.getIdentifier() + " (v." + studyType.getCatalogVersion().getVersion() + ")", studyType)).collect(Collectors.toList());
            studiesComboBox.itemsProperty().get().setAll(items);
            // On every selection the confirm button is enabled, the errorMessage style class is
            // removed from the label, and the label is rewritten as a prompt naming the chosen
            // label.
            studiesComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                LOGGER.debug("selected value is {}", newValue.getText());
                confirmButton.setDisable(false);
                msgInfo.getStyleClass().remove("errorMessage");
                msgInfo.setText(String.format("Vous êtes sur le point de créer une nouvelle étude de type '%s'. Souhaitez-vous continuer ?", newValue.getText()));
            });
        }

        LOGGER.debug("Loaded {} study types", studyTypes.size());
    }

    @FXML
    private void confirm() {
        // The StudyType is taken from the current selection, which exists because confirm is only
        // enabled after the listener has run. The editor is opened with the new study's uuid
        // before the dialog closes.
        Study study = studyService.createStudy(studiesComboBox.getSelectionModel().getSelectedItem().getValue(), farmFx);
        rootNavigator.loadStudyEditor(study.getUuid());
        dialog.close();
    }

    @FXML
    private void cancel() {
        // Closes the dialog without creating a study.
        dialog.close();
    }
}
