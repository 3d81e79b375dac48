/*
 * Exercises the five item editors of the study designer (theme, question group, question, code
 * list, study type) on a draft that `StudyDesignerFxControllerTest.createDraft` builds before each
 * test. Edits are made by setting field text on the FX thread and moving the focus away, then read
 * back through DAOs and services obtained from `screen.client`, so each test compares what the
 * editor shows with what was saved. Nodes are found by CSS id under `screen.root`, and tree items
 * by a path of labels. Saved edits outlive a test, so the server is restarted once all tests have
 * run.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.StudyTypeContent;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.report.StudyTypeContentCSVReportService;
import be.dormevia.vision360.report.StudyTypeContentPDFReportService;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeContentDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.ThemeDao;
import be.dormevia.vision360.ui.fx.enumeration.ErrorMessage;
import be.dormevia.vision360.ui.fx.model.designer.DesignerCatalogFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;
import be.dormevia.vision360.ui.fx.service.StudyService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The five item editors of the study designer on a new draft of the seed catalog.
 */
class DesignerItemEditorsTest {

    /**
     * Labels of tree items and node texts; the tests pass them as path segments to
     * `screen.select`, `screen.item` and `id`.
     */
    private static final String THEMES = "Thèmes et questions";
    private static final String ECONOMY = "Résultats économiques";
    private static final String RESULTS = "Résultats de l'exercice";
    private static final String EBE = "ebe - Excédent brut d'exploitation (k€)";

    private DesignerScreen screen;

    @BeforeEach
    void openDraft() throws Exception {
        screen = DesignerScreen.open();
        StudyDesignerFxControllerTest.createDraft(screen);
    }

    @AfterEach
    void closeDesigner() {
        screen.close();
    }

    /**
     * The edits are saved on the server, so a restart puts the seed back for the test classes that
     * run after this one.
     */
    @AfterAll
    static void seedBackForOtherTests() {
        ClientTestSupport.restartServer();
    }

    @Test
    void editTheme() {
        screen.select(THEMES, "Assolement");
        // The id is read before the rename, because the item is found by its label.
        long themeId = id(THEMES, "Assolement");
        type("displayName", "Cultures");
        type("name", "cultures (2)!");

        // The name is normalised as it is saved: "cultures (2)!" loses its spaces, parentheses and
        // exclamation mark, and becomes "cultures2".
        assertEquals("cultures2", text("name"));
        Theme theme = screen.client.bean(ThemeDao.class).findById(themeId).get();
        assertEquals("cultures2", theme.getName());
        assertEquals("Cultures", theme.getDisplayName());
        // The tree item is now found under the new display name, so the tree follows the display
        // name rather than the name.
        assertEquals("Cultures", screen.item(THEMES, "Cultures").getValue().getTreeItemName().get());
    }

    @Test
    void editQuestionGroup() {
        screen.select(THEMES, ECONOMY, RESULTS);
        Spinner<Number> columns = screen.node("colCount");
        // The column spinner is hidden while the group has the seed's type.
        assertFalse(onFx(columns::isVisible));

        onFx(() -> {
            // The TABLE radio is picked by its label, because the radios have no ids.
            screen.root.lookupAll(".radio-button").stream().map(RadioButton.class::cast)
                    .filter(radio -> radio.getText().equals(QuestionGroupType.TABLE.getLabel()))
                    .findFirst().get().fire();
            // `increment(2)` moves two steps up from the saved value, which is how the saved count
            // reaches 4.
            columns.increment(2);
            return null;
        });

        assertTrue(onFx(columns::isVisible));
        QuestionGroup group = screen.client.bean(QuestionGroupDao.class).findById(id(THEMES, ECONOMY, RESULTS)).get();
        assertEquals(QuestionGroupType.TABLE, group.getQuestionGroupType());
        // the seed's group has 2 columns
        assertEquals(4, group.getColumnCount());
    }

    @Test
    void editQuestion() {
        screen.select(THEMES, ECONOMY, RESULTS, EBE);
        assertTrue(visible("formulaValue"));
        assertFalse(visible("scriptValue"));
        TextField formula = screen.node("formulaValue");

        // An incomplete formula gives a syntax message, disables publishing and marks the parent
        // group item as in error.
        type("formulaValue", "produits -");
        waitFor("the formula error", () -> !message("formulaSyntaxError").isEmpty());
        assertTrue(screen.button("Publier").isDisabled());
        assertTrue(screen.item(THEMES, ECONOMY).getValue().getInError().get());

        // "* 22" followed by one deleted character leaves "* 2", which is the value checked when
        // the question is read back.
        type("formulaValue", "produits - charges * 22");
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        onFx(() -> {
            // Any exception thrown on the FX thread while the text changes is captured instead of
            // being printed; the previous handler is put back so later code runs as before.
            Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught.set(error));
            formula.end();
            formula.deletePreviousChar();
            Thread.currentThread().setUncaughtExceptionHandler(previous);
            return null;
        });
        assertNull(uncaught.get());
        waitFor("the formula compiled", () -> message("formulaSyntaxError").isEmpty());
        assertFalse(screen.button("Publier").isDisabled());

        // An incomplete rule gives its own syntax message before the valid rule replaces it.
        type("validationRules", "ebe >");
        waitFor("the rule error", () -> !message("validationRuleSyntaxError").isEmpty());
        type("validationRules", "ebe > 0");
        // the seed styles the result of ebe: unchecked the style goes, checked it is built again
        CheckBox style = screen.node("alternateStyleOnFormulaResult");
        onFx(() -> {
            style.fire();
            return null;
        });
        // After the first toggle, the stored style is null.
        assertNull(question("ebe").getApplyStyleOnFormulaResult());
        onFx(() -> {
            style.fire();
            return null;
        });
        Question saved = question("ebe");
        assertEquals("produits - charges * 2", saved.getFormula());
        assertEquals("ebe > 0", saved.getValidationRules());
        assertTrue(saved.getApplyStyleOnFormulaResult().contains("-fx-"));

        // Switching to the linear gauge swaps the formula field for the script field and fills the
        // gauge container. Until the script returns a gauge, the script message names 'Gauge'.
        JFXComboBox<QuestionType> types = screen.node("questionTypeDropDown");
        onFx(() -> {
            types.getSelectionModel().select(QuestionType.LINEAR_GAUGE);
            return null;
        });
        assertTrue(visible("scriptValue"));
        assertFalse(visible("formulaValue"));
        assertFalse(onFx(() -> ((HBox) screen.root.lookup("#gaugeContainer")).getChildren().isEmpty()));
        waitFor("the gauge type error", () -> message("scriptSyntaxError").contains("'Gauge'"));
        type("scriptValue", "return new Vision360Gauge(0, 100, produits, false, \"EBE\", \"k€\");");
        waitFor("the gauge script compiled", () -> message("scriptSyntaxError").isEmpty());
        assertEquals(QuestionType.LINEAR_GAUGE, question("ebe").getQuestionType());
    }

    @Test
    void typeCellOfAnUnsupportedTypeReusedForASupportedOne() {
        // the group is multi-valued: a Groovy script is not supported there, a formula is
        screen.select(THEMES, "Assolement", "Cultures de l'exploitation", "culture_nom - Culture");
        // Builds a cell with the combo's own factory and reuses it: first for SCRIPT, where it
        // must be disabled, then for FORMULA, where the disabled state and the background must
        // both be reset.
        JFXComboBox<QuestionType> types = screen.node("questionTypeDropDown");
        ListCell<QuestionType> cell = onFx(() -> {
            ListView<QuestionType> list = new ListView<>(types.getItems());
            ListCell<QuestionType> reused = types.getCellFactory().call(list);
            reused.updateListView(list);
            reused.updateIndex(list.getItems().indexOf(QuestionType.SCRIPT));
            assertTrue(reused.isDisable());
            reused.updateIndex(list.getItems().indexOf(QuestionType.FORMULA));
            return reused;
        });
        assertFalse(onFx(cell::isDisable));
        assertNull(onFx(cell::getBackground));
    }

    @Test
    void questionNameIsMandatoryAndUniqueInItsCatalog() {
        screen.select(THEMES, ECONOMY, RESULTS, EBE);
        TextField name = screen.node("name");
        Label error = screen.node("nameError");

        // An empty name gives the mandatory message; "produits" already exists in the catalog, so
        // it gives the uniqueness message, shows the label and adds the error style.
        type("name", "");
        leave(name);
        assertEquals(ErrorMessage.FIELD_IS_MANDATORY.getMessage(), onFx(error::getText));
        type("name", "produits");
        assertEquals(ErrorMessage.VARIABLE_NAME_SHOULD_BE_UNIQUE.getMessage(), onFx(error::getText));
        assertTrue(onFx(() -> error.isVisible() && name.getStyleClass().contains("error")));
        leave(name);
        // After leaving the field, the question is still found as "ebe", so the invalid name was
        // not saved.
        assertNotNull(question("ebe"));

        // a name the published catalog still holds but the draft no longer does is free
        screen.select(THEMES, ECONOMY, RESULTS, "charges - Charges de l'exercice (k€)");
        type("name", "charges_2027 (k€)");
        // "charges_2027 (k€)" keeps its underscore and digits and drops the space, parentheses and
        // euro sign, which gives "charges_2027k".
        assertEquals("charges_2027k", text("name"));
        leave(screen.node("name"));
        screen.select(THEMES, ECONOMY, RESULTS, EBE);
        type("name", "charges");
        leave(screen.node("name"));
        assertFalse(onFx(() -> screen.root.lookup("#nameError").isVisible()));
        // The renamed question shows in the tree as "charges - …", and its id equals that of the
        // question saved under the name "charges".
        assertEquals(id(THEMES, ECONOMY, RESULTS, "charges - Excédent brut d'exploitation (k€)"), question("charges").getId());
    }

    @Test
    void editCodeList() {
        screen.select("Listes de codes", "Types de production");
        JFXListView<?> items = screen.node("dropdownItems");
        // The seed list holds 4 items before the addition.
        assertEquals(4, onFx(() -> items.getItems().size()));

        type("newDropdownItem", "apiculture");
        // Checking `needDesc` makes the description field count, so the new item is saved with the
        // display name "Apiculture".
        onFx(() -> {
            ((JFXCheckBox) screen.root.lookup("#needDesc")).fire();
            ((TextField) screen.root.lookup("#newDropdownItemDesc")).setText("Apiculture");
            return null;
        });
        fire(screen.node("addItemButton"));
        assertEquals(5, onFx(() -> items.getItems().size()));
        // Keeping only names that start with "A" isolates the new item among the server's
        // reference data.
        assertEquals(List.of("Apiculture"), referenceData().stream().filter(name -> name.startsWith("A")).collect(Collectors.toList()));

        onFx(() -> {
            items.getSelectionModel().select(0);
            return null;
        });
        // Removing the selected first item brings both the list and the server back to 4 entries.
        screen.click("Supprimer l'élément sélectionné");
        assertEquals(4, onFx(() -> items.getItems().size()));
        assertEquals(4, referenceData().size());
    }

    @Test
    void editStudyTypeAndItsQuestionSelection() {
        screen.select("Types d'études", "Diagnostic360");
        TextField identifier = screen.node("displayName");
        // A blank of a single space counts as empty and gives the mandatory message.
        type("displayName", " ");
        leave(identifier);
        assertEquals(ErrorMessage.FIELD_IS_MANDATORY.getMessage(), onFx(() -> message("nameError")));
        type("displayName", "Diagnostic 2027");
        leave(identifier);

        // produits feeds the formula of ebe, which stays selected: produits becomes implicit
        CheckBox produits = checkBoxOf("produits");
        onFx(() -> {
            produits.fire();
            return null;
        });
        assertTrue(onFx(produits::isIndeterminate));

        // The item is found under its new label, and its uuid ties it to the saved study type and
        // its content rows.
        String studyTypeUuid = screen.item("Types d'études", "Diagnostic 2027").getValue().getUuid().get();
        assertEquals("Diagnostic 2027", screen.client.bean(StudyTypeDao.class).findByUuid(studyTypeUuid).getIdentifier());
        StudyTypeContent content = StreamSupport.stream(screen.client.bean(StudyTypeContentDao.class)
                        .findAllByStudyType_Uuid(studyTypeUuid).spliterator(), false)
                .filter(c -> c.getQuestionName().equals("produits")).findFirst().get();
        assertTrue(content.isImmplicitSelection());
    }

    @Test
    void exportStudyTypeContentAsPdfAndCsv(@TempDir Path folder) throws IOException {
        DesignerStudyTypeFx studyType = (DesignerStudyTypeFx) screen.item("Types d'études", "Diagnostic360").getValue();
        DesignerCatalogFx catalog = studyType.getCatalogFx();
        // the rows the editor hands to the report services, in the catalog's order
        List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> rows = new ArrayList<>();
        // The rows pair each question of the catalog with its selection in the study type, fetched
        // by question name.
        catalog.getAllQuestions().forEach(q -> rows.add(Pair.of(q, studyType.getQuestionSelection(q.getName().get()))));

        String pdf = screen.client.bean(StudyTypeContentPDFReportService.class).generateReport(studyType, rows, folder.toString());
        String csv = screen.client.bean(StudyTypeContentCSVReportService.class).generateReport(studyType, rows, folder.toString());

        // The PDF is named after the study type's identifier with the suffix "_2", and a size
        // above 1000 bytes shows real content was written.
        assertEquals("Diagnostic360_2.pdf", pdf);
        assertTrue(Files.size(folder.resolve(pdf)) > 1000);
        // The CSV is read in Cp1252. Its first line, "sep=;", declares the separator, and one row
        // must carry ebe with its formula.
        List<String> lines = Files.readAllLines(folder.resolve(csv), Charset.forName("Cp1252"));
        assertEquals("sep=;", lines.get(0));
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"ebe\"") && line.contains("produits - charges")));

        // a folder that is gone by the time of the export gives no file name, so the editor says it failed
        assertNull(screen.client.bean(StudyTypeContentCSVReportService.class).generateReport(studyType, rows, folder.resolve("gone").toString()));
    }

    @Test
    void reportTemplateOfTheStudyType() throws Exception {
        screen.select("Types d'études", "Diagnostic360");
        StudyType studyType = screen.client.bean(StudyTypeDao.class).findByUuid(screen.item("Types d'études", "Diagnostic360").getValue().getUuid().get());
        assertNotNull(screen.button("Diagnostic360-modele-rapport.zip"));
        // The template's hash appears as its first 8 characters in parentheses, on exactly one
        // label.
        assertEquals(1, onFx(() -> screen.root.lookupAll(".label").stream()
                .filter(label -> ("(" + studyType.getReportHash().substring(0, 8) + ")").equals(((Label) label).getText())).count()));
        assertFalse(screen.button("Sélectionner une archive").isDisabled());
        assertTrue(onFx(() -> screen.root.lookupAll(".label").stream()
                .anyMatch(label -> String.valueOf(((Label) label).getText()).matches("Version du \\d\\d/\\d\\d/\\d{4} à .*"))));

        // what the upload accepts
        StudyTypeEditorFxController editor = screen.client.bean(StudyTypeEditorFxController.class);
        // `checkArchiveContent` is private, so it is called by reflection on the editor bean with
        // an archive path.
        Method check = StudyTypeEditorFxController.class.getDeclaredMethod("checkArchiveContent", String.class);
        check.setAccessible(true);
        Path folder = Files.createTempDirectory(ClientTestSupport.home(), "zips");
        // The accepted archive has an HTML file and a CSS file at the top level (the CSS name in
        // upper case is still accepted) and an image under images/. Each rejected archive lacks
        // one of these, keeps the HTML in a folder, or is not a zip at all.
        assertTrue((Boolean) check.invoke(editor, write(folder, "ok.zip", reportArchive("rapport.html", "RAPPORT.CSS", "images/logo.png"))));
        assertFalse((Boolean) check.invoke(editor, write(folder, "no-css.zip", reportArchive("rapport.html", "images/logo.png"))));
        assertFalse((Boolean) check.invoke(editor, write(folder, "nested.zip", reportArchive("modele/rapport.html", "rapport.css", "images/a.png"))));
        assertFalse((Boolean) check.invoke(editor, write(folder, "no-images.zip", reportArchive("rapport.html", "rapport.css"))));
        assertFalse((Boolean) check.invoke(editor, write(folder, "not-a-zip.zip", "rapport.html".getBytes())));
    }

    @Test
    void testTheStudyTypeWithATestStudy() {
        screen.select("Types d'études", "Diagnostic360");
        // The test study opens asynchronously, so the wait needs the return button visible and the
        // study title present.
        screen.click("Tester le type d'étude");
        waitFor("the test study", () -> screen.root.lookup("#goBackToStudyTypeButton").isVisible()
                && screen.root.lookup("#studyTypeTitle") != null);

        StudyType studyType = screen.client.bean(StudyTypeDao.class).findByUuid(screen.item("Types d'études", "Diagnostic360").getValue().getUuid().get());
        assertNotNull(screen.client.bean(StudyDao.class).loadAdminStudy(studyType));
        // The test study is loaded for the admin but is not among the auditor's studies.
        assertTrue(screen.client.bean(StudyService.class).getAllAuditorStudies().isEmpty());

        screen.click("Retour au type d'étude");
        assertTrue(visible("studyTypeGridPane"));
        // Back on the study type, the button now offers to continue the existing test.
        assertEquals("Continuer mon test", screen.button("Continuer mon test").getText());
    }

    /**
     * Each entry's content is simply the bytes of its own name. `toByteArray` runs only after
     * try-with-resources has closed the zip, so the archive is complete; an `IOException` is
     * rethrown unchecked.
     */
    static byte[] reportArchive(String... entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static String write(Path folder, String name, byte[] content) throws IOException {
        // Returns the path as a string, the argument type `checkArchiveContent` takes.
        return Files.write(folder.resolve(name), content).toString();
    }

    private CheckBox checkBoxOf(String questionName) {
        // The check box is the one in the same grid row as the label holding the question name;
        // `get()` fails the test if either is missing.
        return onFx(() -> {
            GridPane grid = (GridPane) screen.root.lookup("#studyTypeGridPane");
            Node name = grid.getChildren().stream()
                    .filter(node -> node instanceof Label && questionName.equals(((Label) node).getText()))
                    .findFirst().get();
            return (CheckBox) grid.getChildren().stream()
                    .filter(node -> node instanceof CheckBox && GridPane.getRowIndex(node).equals(GridPane.getRowIndex(name)))
                    .findFirst().get();
        });
    }

    private List<String> referenceData() {
        // Reads the display names of the code list's entries from the server, using the list's
        // tree item id.
        long setId = id("Listes de codes", "Types de production");
        return screen.client.bean(ReferenceDataDao.class).findReferenceDataByReferenceDataSet_Id(setId).stream()
                .map(data -> data.getDisplayName()).collect(Collectors.toList());
    }

    private Question question(String name) {
        // The item returned by `screen.item()` with no labels supplies the uuid used as the
        // catalog uuid, so questions are looked up in the draft being edited.
        String catalogUuid = screen.item().getValue().getUuid().get();
        return screen.client.bean(QuestionDao.class).findQuestionByNameAndCatalogUuid(name, catalogUuid);
    }

    private long id(String... labels) {
        return screen.item(labels).getValue().getId().get();
    }

    private void add(String... labels) {
        screen.select(labels);
        onFx(() -> {
            screen.designer.addElement(null);
            return null;
        });
    }

    private void type(String id, String text) {
        onFx(() -> {
            // The focus is taken before the text changes, so a later `leave` has a focused field
            // to leave. No key event is fired, so the editor reacts to the text itself.
            TextInputControl field = (TextInputControl) screen.root.lookup("#" + id);
            field.requestFocus();
            field.setText(text);
            return null;
        });
    }

    /**
     * The user moves to another field: the one left loses the focus.
     */
    private void leave(TextField field) {
        // Focusing the field and then the tree makes the field lose the focus, which triggers any
        // focus-lost checks. The wait covers a focus change that is not immediate.
        onFx(() -> {
            field.requestFocus();
            screen.designer.treeView.requestFocus();
            return null;
        });
        waitFor("the focus moved", () -> !field.isFocused());
    }

    /**
     * The text of a message label, empty when it has none.
     */
    private String message(String id) {
        // `defaultString` turns a null label text into "", so callers can test `isEmpty()`.
        return StringUtils.defaultString(((Label) screen.root.lookup("#" + id)).getText());
    }

    private String text(String id) {
        return onFx(() -> ((TextField) screen.root.lookup("#" + id)).getText());
    }

    private boolean visible(String id) {
        // A node counts as visible only if it and every ancestor are visible. When the lookup
        // finds nothing, the loop does not run and the result is true.
        return onFx(() -> {
            Node node = screen.root.lookup("#" + id);
            while (node != null) {
                if (!node.isVisible()) {
                    return false;
                }
                node = node.getParent();
            }
            return true;
        });
    }
}
