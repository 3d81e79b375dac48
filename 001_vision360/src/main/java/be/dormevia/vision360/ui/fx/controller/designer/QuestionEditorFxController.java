/*
 * Drives the designer form that edits one question tree item: it locks the controls when the
 * catalogue is not editable, checks the variable name and binds the other fields to the question
 * model. The name is checked on each change and on focus loss, and is copied into the model only
 * when it is non-blank and unique in the catalogue. Choosing a question type writes it to the
 * model and recomputes six display flags; for gauge and chart types it also rebuilds a preview
 * with sample code. A result-style panel turns the font, colour and border choices into CSS in the
 * model. initialize must run before setDesignItem, which expects the FXML fields to be injected
 * already.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.enumeration.FontWeight;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360GaugeBuilder;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360PieChart;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.enumeration.ErrorMessage;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.model.ReferenceDataSetFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.service.ReferenceDataService;
import be.dormevia.vision360.ui.fx.utils.CustomStyleUtils;
import be.dormevia.vision360.ui.fx.utils.Vision360VariableUtils;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;

import eu.hansolo.medusa.Gauge;

import java.util.Collection;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own controller, so the listeners and display
 * flags below belong to one editor and one model item.
 */
@Component
@Scope("prototype")
@FxmlView("question-design-editor.fxml")
public class QuestionEditorFxController extends DesignerItemEditorFxController<DesignerQuestionFx> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionEditorFxController.class);
    /**
     * Scripts longer than this many characters that are wrapped in double quotes lose those
     * quotes; shorter scripts are left as typed.
     */
    private static final int REFERENTIAL_DETECTION_LENGTH = 500;

    /**
     * Used only to look up an existing question with the same name in the same catalogue, for the
     * uniqueness check.
     */
    private final QuestionDao questionDao;
    /**
     * Supplies the reference data sets offered in the dropdown; only sets with at least one
     * element are listed.
     */
    private final ReferenceDataService referenceDataService;

    @FXML
    private JFXComboBox<QuestionType> questionTypeDropDown;
    @FXML
    private TextField formulaValue;
    @FXML
    private VBox formulaGroup;
    @FXML
    private Label formulaLabel;
    @FXML
    public Label formulaSyntaxError;
    @FXML
    private Label scriptLabel;
    @FXML
    public TextArea scriptValue;
    @FXML
    public Label scriptSyntaxError;
    @FXML
    private TextField validationRules;
    @FXML
    private Label validationRuleSyntaxError;
    @FXML
    private JFXCheckBox mandatory;
    @FXML
    private JFXCheckBox alternateStyleOnFormulaResult;
    @FXML
    private JFXComboBox<ReferenceDataSetFx> referenceDataSetDropDown;
    @FXML
    private HBox gaugeContainer;
    // NAME edition
    @FXML
    protected Label nameError;
    @FXML
    protected TextField name;
    // Custom style
    @FXML
    protected ComboBox<FontWeight> fontWeight;
    @FXML
    protected ComboBox<Integer> fontSize;
    @FXML
    protected ColorPicker textColorPicker;
    @FXML
    protected ColorPicker backgroundColorPicker;
    @FXML
    protected ComboBox<Integer> borderWidth;
    @FXML
    protected ColorPicker borderColorPicker;
    @FXML
    protected GridPane customStyleContainer;

    // Display toggle
    private final SimpleBooleanProperty showDropdownSelection = new SimpleBooleanProperty(false);
    /**
     * These six flags are recomputed on every question type change and are readable through the
     * property accessors at the end of the class.
     */
    private final SimpleBooleanProperty showFormula = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty showScript = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty showValidation = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty showMandatoryCheckbox = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty showGauge = new SimpleBooleanProperty(false);

    public QuestionEditorFxController(final QuestionDao aQuestionDao, final ReferenceDataService aReferenceDataService) {
        questionDao = aQuestionDao;
        referenceDataService = aReferenceDataService;
    }

    /**
     * Runs when the FXML is loaded, before any model item is set, so the length limits and name
     * sanitising below hold for every question later shown in this editor.
     */
    @FXML
    @Override
    public void initialize() {
        nameError.setVisible(false);
        // A filter that returns null rejects the whole change, so a paste that would bring the
        // text past 1000 characters is dropped, not trimmed to fit.
        validationRules.setTextFormatter(new TextFormatter<>(
                change -> (change.getControlNewText().length() <= 1000) ? change : null));

        name.setTextFormatter(new TextFormatter<>(
                change -> (change.getControlNewText().length() <= 250) ? change : null));

        // This listener is registered before the one in setDesignItem, so it runs first on each
        // edit: it clears or sets the mandatory error, and the duplicate check that follows can
        // then mark the field invalid again.
        name.textProperty().addListener((observable, oldValue, newValue) -> {
            // Blank text shows the mandatory message; any non-blank text clears the error state,
            // including a duplicate-name error left from an earlier edit.
            setStyleOnNameField(StringUtils.isNotBlank(newValue), ErrorMessage.FIELD_IS_MANDATORY.getMessage());
            ((StringProperty) observable).setValue(Vision360VariableUtils.NAME_MATCHER.retainFrom(newValue));
        });
    }

    @Override
    public void setDesignItem(final TreeItem<DesignerQuestionFx> selectedTreeItem) {
        // The parent call sets modelItem, which every binding and lookup below reads, so it must
        // come first.
        super.setDesignItem(selectedTreeItem);

        // Text inputs are locked through editable, and the dropdowns and checkboxes through
        // disable, so all of them follow the catalogue's editable flag as it changes.
        name.editableProperty().bind(modelItem.getCatalogue().getEditable());
        questionTypeDropDown.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        formulaValue.editableProperty().bind(modelItem.getCatalogue().getEditable());
        scriptValue.editableProperty().bind(modelItem.getCatalogue().getEditable());
        validationRules.editableProperty().bind(modelItem.getCatalogue().getEditable());
        mandatory.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        referenceDataSetDropDown.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        alternateStyleOnFormulaResult.disableProperty().bind(modelItem.getCatalogue().getEditable().not());

        // Name
        name.textProperty().setValue(modelItem.getName().get());
        // Checks uniqueness on every keystroke but only flags the error here; the model name is
        // not written until the field loses focus.
        name.textProperty().addListener((observable, oldValue, newValue) -> {
            String variableName = name.getText();
            if (StringUtils.isNotBlank(variableName)) {
                // The catalogue UUID is read from the grandparent tree item, so the lookup only
                // finds questions in the same catalogue.
                Question existingQuestionWithThisName = questionDao.findQuestionByNameAndCatalogUuid(variableName,
                        modelItem.getParent().getParent().getCatalogFx().getUuid().getValue());
                // A match that carries this question's own UUID is the question being edited, so
                // it does not count as a duplicate.
                if (existingQuestionWithThisName != null && !existingQuestionWithThisName.getUuid().equals(modelItem.getUuid().getValue())) {
                    setStyleOnNameField(false, ErrorMessage.VARIABLE_NAME_SHOULD_BE_UNIQUE.getMessage());
                }
            }
        });
        // Only on focus loss is the name copied into the model, and only when it is non-blank and
        // unique, so a rejected name stays in the text field and the model keeps its previous
        // value.
        name.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String variableName = name.getText();
                if (StringUtils.isBlank(variableName)) {
                    setStyleOnNameField(false, ErrorMessage.FIELD_IS_MANDATORY.getMessage());
                } else {
                    Question existingQuestionWithThisName = questionDao.findQuestionByNameAndCatalogUuid(variableName,
                            modelItem.getParent().getParent().getCatalogFx().getUuid().getValue());
                    if (existingQuestionWithThisName != null && !existingQuestionWithThisName.getUuid().equals(modelItem.getUuid().getValue())) {
                        setStyleOnNameField(false, ErrorMessage.VARIABLE_NAME_SHOULD_BE_UNIQUE.getMessage());
                    } else {
                        setStyleOnNameField(true, "");
                        modelItem.getName().setValue(name.getText());
                    }
                }
            }
        });

        // Display name
        bindBidirectional(displayName.textProperty(), modelItem.getDisplayName());

        // The text fields and the checkbox are tied to the model properties, so edits reach the
        // model without an explicit save step.
        bindBidirectional(validationRules.textProperty(), modelItem.getValidationRules());
        bindBidirectional(formulaValue.textProperty(), modelItem.getFormula());
        // The script area and the formula field are bound to the same model formula property, so
        // both edit a single formula value.
        bindBidirectional(scriptValue.textProperty(), modelItem.getFormula());
        bindBidirectional(mandatory.selectedProperty(), modelItem.getMandatory());

        // Syntax errors details...
        validationRuleSyntaxError.textProperty().bind(modelItem.getValidationRulesError());
        // Both the formula and the script error labels show the model's formula error, which
        // matches the shared formula property above.
        formulaSyntaxError.textProperty().bind(modelItem.getFormulaError());
        scriptSyntaxError.textProperty().bind(modelItem.getFormulaError());

        // Strip the surrounding double quotes from long scripts
        scriptValue.textProperty().addListener((observable, oldValue, newValue) -> {
            // Calling setText fires this listener again with the stripped text. For example, 502
            // characters in quotes become 500, which is not above the limit, so the stripping
            // stops after one pass.
            if (newValue.length() > REFERENTIAL_DETECTION_LENGTH //
                    && newValue.startsWith("\"") //
                    && newValue.endsWith("\"")) {
                scriptValue.setText(newValue.substring(1, newValue.length() - 1));
            }
        });

        // Registered before the initial selection below, so selecting the stored type also runs
        // updateSectionToDisplay and sets up the display flags and preview for the loaded
        // question.
        questionTypeDropDown.valueProperty()
                .addListener((observable, oldType, newType) -> {
                    // The model type is set before updateSectionToDisplay because
                    // prepareGaugeContainer reads the type from the model, not from the argument.
                    modelItem.getQuestionType().set(newType);
                    updateSectionToDisplay(newType);
                });
        questionTypeDropDown.getItems().addAll(QuestionType.values());

        // Read once, when the item is set; the cell factory uses this collection for every cell it
        // later renders.
        Collection<QuestionType> unsupportedQuestionTypes = modelItem.getParent().getQuestionGroupType().get().getUnsupportedQuestionTypes();
        questionTypeDropDown.setCellFactory(new Callback<ListView<QuestionType>, ListCell<QuestionType>>() {
                @Override
                public ListCell<QuestionType> call(ListView<QuestionType> param) {
                    return new ListCell<QuestionType>() {
                        @Override
                        protected void updateItem(QuestionType item, boolean empty) {
                            super.updateItem(item, empty);
                            // Cells are reused, so an empty cell clears its text and graphic, and
                            // a cell that showed an unsupported type is enabled again without its
                            // red fill. Types the parent group does not support are shown red and
                            // cannot be picked.
                            if (!empty && item != null) {
                                setText(item.getLabel());
                                if (unsupportedQuestionTypes.contains(item)) {
                                    setDisable(true);
                                    setBackground(new Background(new BackgroundFill(Vision360FxColor.RED.getColor(), CornerRadii.EMPTY, Insets.EMPTY)));
                                } else if (isDisable()) {
                                    setDisable(false);
                                    setBackground(null);
                                }
                            } else {
                                setText(null);
                                setGraphic(null);
                            }
                        }
                    };
                }
            });

        questionTypeDropDown.setConverter(new StringConverter<QuestionType>() {
            @Override
            public String toString(final QuestionType object) {
                if (object != null) {
                    return object.getLabel();
                }
                return null;
            }

            @Override
            public QuestionType fromString(final String string) {
                // Parsing goes through QuestionType.fromValue, while toString shows getLabel.
                return QuestionType.fromValue(string);
            }
        });

        // The listener fires here only if the stored type differs from the current selection,
        // which is empty at this point.
        questionTypeDropDown.getSelectionModel().select(modelItem.getQuestionType().getValue());

        // The catalogue id is taken from the ancestor three levels up, the one whose id property
        // is passed to the reference data service.
        referenceDataSetDropDown.setItems(FXCollections
                .observableArrayList(referenceDataService.getReferenceDataSetsInCatalogWithAtLeastOneElement(
                modelItem.getParent().getParent().getParent().getId().get())));
        referenceDataSetDropDown.setConverter(new StringConverter<ReferenceDataSetFx>() {
            @Override
            public String toString(final ReferenceDataSetFx object) {
                if (object != null) {
                    return object.getDisplayName();
                }
                return null;
            }

            @Override
            public ReferenceDataSetFx fromString(final String string) {
                // Matches by display name and returns null when none matches; if several sets
                // share a display name, any one of them may be returned.
                return referenceDataSetDropDown.getItems()
                        .stream()
                              .filter(refData -> refData.getDisplayName().equals(string))
                              .findAny().orElse(null);
            }
        });

        // Preselects the stored set before the value listener is added, so loading an item does
        // not write its UUID back to the model.
        if (StringUtils.isNotBlank(modelItem.getReferenceDataSetUuid().get())) {
            referenceDataSetDropDown.getItems()
                    .stream()
                    .filter(refData -> refData.getUuid().equals(modelItem.getReferenceDataSetUuid().get()))
                    .findAny()
                    .ifPresent(currentValue -> referenceDataSetDropDown.getSelectionModel().select(currentValue));
        }
        // Every later selection copies the chosen set's UUID into the model.
        referenceDataSetDropDown.valueProperty().addListener((observable, oldType, newType) -> {
                modelItem.getReferenceDataSetUuid().set(newType.getUuid());
            });

        // Custom style on result
        customStyleContainer.setManaged(StringUtils.isNotBlank(modelItem.getApplyStyleOnFormulaResult().getValue()));
        customStyleContainer.setVisible(StringUtils.isNotBlank(modelItem.getApplyStyleOnFormulaResult().getValue()));
        alternateStyleOnFormulaResult.setSelected(StringUtils.isNotBlank(modelItem.getApplyStyleOnFormulaResult().getValue()));
        // Ticking the box stores CSS built from the current form values; unticking stores null, so
        // the question keeps no result style.
        alternateStyleOnFormulaResult.selectedProperty().addListener((observable, oldValue, newValue) -> {
            customStyleContainer.setManaged(newValue);
            customStyleContainer.setVisible(newValue);
            if (newValue) {
                modelItem.getApplyStyleOnFormulaResult().setValue(CustomStyleUtils.getCssFromStyle(getStyleFromForm()));
            } else {
                modelItem.getApplyStyleOnFormulaResult().setValue(null);
            }
        });
        // Called last because it reads the model's result-style CSS to fill the controls.
        setupCustomStylePanel();
    }

    /**
     * Fills the style controls with their allowed values, loads the stored style, locks the
     * controls with the catalogue and then wires their change handlers.
     */
    private void setupCustomStylePanel() {
        borderWidth.getItems().addAll(CustomStyleUtils.ALLOWED_BORDER_WIDTHS);
        fontSize.getItems().addAll(CustomStyleUtils.ALLOWED_TEXT_SIZES);
        fontWeight.getItems().addAll(FontWeight.values());
        fontWeight.setConverter(new StringConverter<FontWeight>() {
            @Override
            public String toString(final FontWeight object) {
                if (object != null) {
                    return object.getLabel();
                }
                return null;
            }

            @Override
            public FontWeight fromString(final String string) {
                return FontWeight.fromValue(string);
            }
        });

        // Parses the stored CSS back into its separate parts so that each control can show its
        // current value.
        CustomStyleUtils.CustomStyle customStyle = CustomStyleUtils.getStyleFromCss(modelItem.getApplyStyleOnFormulaResult().getValue());

        // The values are set before the onAction handlers are attached, so filling the controls
        // does not rebuild and rewrite the model CSS.
        backgroundColorPicker.setValue(customStyle.getBackgroundColor());
        borderColorPicker.setValue(customStyle.getBorderColor());
        borderWidth.setValue(customStyle.getBorderWidth());
        fontSize.setValue(customStyle.getFontSize());
        fontWeight.setValue(customStyle.getFontWeight());
        textColorPicker.setValue(customStyle.getTextColor());


        backgroundColorPicker.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        borderColorPicker.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        borderWidth.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        fontSize.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        fontWeight.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        textColorPicker.disableProperty().bind(modelItem.getCatalogue().getEditable().not());

        // Any change to a style control rebuilds the complete CSS string from all six controls,
        // not only the one that changed.
        backgroundColorPicker.setOnAction(event -> handleStyleChange());
        borderColorPicker.setOnAction(event -> handleStyleChange());
        borderWidth.setOnAction(event -> handleStyleChange());
        fontSize.setOnAction(event -> handleStyleChange());
        fontWeight.setOnAction(event -> handleStyleChange());
        textColorPicker.setOnAction(event -> handleStyleChange());
    }

    /**
     * Replaces the model CSS in full on each call, so the stored style always reflects every
     * control's current value.
     */
    private void handleStyleChange() {
        modelItem.getApplyStyleOnFormulaResult().setValue(CustomStyleUtils.getCssFromStyle(getStyleFromForm()));
    }

    /**
     * The arguments follow the CustomStyle constructor order: background, border colour, border
     * width, font size, font weight, text colour.
     */
    private CustomStyleUtils.CustomStyle getStyleFromForm() {
        return new CustomStyleUtils.CustomStyle(backgroundColorPicker.getValue(),
                borderColorPicker.getValue(),
                borderWidth.getValue(),
                fontSize.getValue(),
                fontWeight.getValue(),
                textColorPicker.getValue());
    }



    /**
     * Derives each display flag from the type. For example, DROPDOWN sets only the dropdown flag
     * among the two equality checks, and the other flags come from the type's own predicates.
     */
    private void updateSectionToDisplay(QuestionType questionType) {
        showScript.set(questionType.needsLongScript());
        showDropdownSelection.set(questionType == QuestionType.DROPDOWN);
        showFormula.set(questionType == QuestionType.FORMULA);
        showValidation.set(questionType.isUsingValidation());
        showMandatoryCheckbox.set(questionType.mayBeMandatory());
        // A single flag covers both gauge and chart types, because both use the preview container.
        showGauge.set(questionType.isGauge() || questionType.isChart());
        prepareGaugeContainer();
    }

    /**
     * Asks the parent group to create another child, so the new question becomes a sibling of this
     * one.
     */
    public void addNewQuestion(final ActionEvent actionEvent) {
        LOGGER.debug("Adding a new question, next to this one :-)");
        modelItem.getParent().createChild();
    }

    /**
     * Rebuilds the preview only while the gauge flag is true; when it is false the container is
     * not touched.
     */
    private void prepareGaugeContainer() {
        if (showGauge.getValue()) {
            // Cleared first so that switching between gauge types never leaves two previews side
            // by side.
            gaugeContainer.getChildren().clear();
            if (QuestionType.FUEL_GAUGE.equals(modelItem.getQuestionType().getValue())) {
                scriptLabel.setText("Jauge de type carburant");
                Gauge gauge = Vision360GaugeBuilder.buildFuelGauge("Titre", "Unité");
                // A fixed sample value of 42 lets the preview show a needle position; it is not a
                // value taken from the question.
                gauge.setValue(42);
                gaugeContainer.getChildren().add(gauge);
            } else if (QuestionType.LINEAR_GAUGE.equals(modelItem.getQuestionType().getValue())) {
                scriptLabel.setText("Jauge linéaire");
                Gauge gauge = Vision360GaugeBuilder.buildLinearGauge("Titre", "Unité");
                gauge.setValue(42);
                gauge.setMaxWidth(200);
                gaugeContainer.getChildren().add(gauge);
            } else if (QuestionType.PIE_CHART.equals(modelItem.getQuestionType().getValue())) {
                Vision360PieChart pieChart = new Vision360PieChart();
                // The three sample slices add up to 100 so that the preview splits evenly into
                // percentages.
                pieChart.addData("Example 1", 34);
                pieChart.addData("Example 2", 42);
                pieChart.addData("Example 3", 24);
                gaugeContainer.getChildren().add(pieChart);
            } else {
                scriptLabel.setText("Script");
            }

            // Added after any preview, so the read-only sample code sits after the preview in the
            // container.
            addSampleCode(modelItem.getQuestionType().getValue());

        }
    }

    /**
     * The area is read-only because it only shows QuestionType's sample code for the chosen type.
     */
    private void addSampleCode(QuestionType questionType) {
        TextArea sampleCode = new TextArea(QuestionType.getSampleCode(questionType));
        sampleCode.setEditable(false);
        gaugeContainer.getChildren().add(sampleCode);
    }

    /**
     * Passing true ignores the explanation and hides the message; passing false shows the
     * explanation and adds the error style class to the name field.
     */
    private void setStyleOnNameField(boolean valid, String explanation) {
        if (valid) {
            name.getStyleClass().remove("error");
            nameError.setVisible(false);
        } else {
            nameError.setText(explanation);
            nameError.setVisible(true);
            name.getStyleClass().add("error");
        }
    }

    /**
     * The is, property and set accessors below read and write the same six flags; a value set
     * through them lasts until the next type change recomputes it.
     */
    public boolean isShowDropdownSelection() {
        return showDropdownSelection.get();
    }

    public SimpleBooleanProperty showDropdownSelectionProperty() {
        return showDropdownSelection;
    }

    public void setShowDropdownSelection(final boolean showDropdownSelection) {
        this.showDropdownSelection.set(showDropdownSelection);
    }

    public boolean isShowFormula() {
        return showFormula.get();
    }

    public SimpleBooleanProperty showFormulaProperty() {
        return showFormula;
    }

    public void setShowFormula(final boolean showFormula) {
        this.showFormula.set(showFormula);
    }

    public boolean isShowScript() {
        return showScript.get();
    }

    public SimpleBooleanProperty showScriptProperty() {
        return showScript;
    }

    public void setShowScript(final boolean showScript) {
        this.showScript.set(showScript);
    }

    public boolean isShowValidation() {
        return showValidation.get();
    }

    public SimpleBooleanProperty showValidationProperty() {
        return showValidation;
    }

    public void setShowValidation(final boolean showValidation) {
        this.showValidation.set(showValidation);
    }

    public boolean isShowMandatoryCheckbox() {
        return showMandatoryCheckbox.get();
    }

    public SimpleBooleanProperty showMandatoryCheckboxProperty() {
        return showMandatoryCheckbox;
    }

    public void setShowMandatoryCheckbox(final boolean showMandatoryCheckbox) {
        this.showMandatoryCheckbox.set(showMandatoryCheckbox);
    }

    public boolean isShowGauge() {
        return showGauge.get();
    }

    /**
     * Exposes the flag itself, not a copy, so a binding made on it follows every later type
     * change.
     */
    public SimpleBooleanProperty showGaugeProperty() {
        return showGauge;
    }

    public void setShowGauge(final boolean showGauge) {
        this.showGauge.set(showGauge);
    }
}
