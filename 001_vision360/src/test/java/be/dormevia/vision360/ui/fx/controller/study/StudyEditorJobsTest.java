/*
 * Shares one client for the whole class: a new home, the user logged in, and the main application
 * shown through its start-up sync. Each test makes its own study for the first active farm, with
 * the Diagnostic360 type of the published catalog, so no test sees another test's answers; answers
 * filters by study id for the same reason. The editor opens through RootFxController. The helpers
 * move the focus as a user does, because an answer is saved when its field loses focus, and then
 * read the saved Response rows.
 */
package be.dormevia.vision360.ui.fx.controller.study;

import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.report.ReportService;
import be.dormevia.vision360.ui.fx.controller.RootFxController;
import be.dormevia.vision360.ui.fx.dao.ResponseDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.exception.InvalidStatusException;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.service.FarmService;
import be.dormevia.vision360.ui.fx.service.StudyEditableCheckHelper;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;
import be.dormevia.vision360.ui.fx.service.UserService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleNode;

import eu.hansolo.medusa.Gauge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.PieChart;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The study editor's jobs from the program's start: a study created for a farm after the start-up
 * sync is opened in the main window (RootFxController.loadStudyEditor) and filled in, given
 * and relieved of a row of its multi-valued group, completed and turned into its PDF
 * report; then the editability rule these jobs rest on.
 */
class StudyEditorJobsTest {

    /**
     * Shared by all tests; it is created once in loginAndSync and closed once in close.
     */
    private static ClientTestSupport client;

    @BeforeAll
    static void loginAndSync() throws Exception {
        ClientTestSupport.newHome();
        client = ClientTestSupport.login(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        client.showMainApplication();
        // The tab pane appears only with the workspace, once the start-up sync is done; the tests
        // need what it brings, such as the published study types and the active farms.
        waitFor("the workspace after the start-up sync", () -> client.mainStage().getScene().lookup(".tab-pane") != null);
    }

    @AfterAll
    static void close() {
        client.close();
    }

    /**
     * Theme 1 has the answer fields for produits and charges. The comma in "400,5" is kept as
     * typed, and the formula shows 1000 minus 400,5, which is 599,5. The gauge holds the same
     * value as a number, and the chart has one slice for each of the two answers.
     */
    @Test
    void fillInAnswersComputesFormulaGaugeAndChart() {
        Study study = newStudy();
        openEditor(study);
        theme(1);
        List<Node> numbers = all(".jfx-text-field");
        // The third argument only says where the focus goes next; leaving the field is what saves
        // the answer.
        type((TextField) numbers.get(1), "1000", numbers.get(2));
        type((TextField) numbers.get(2), "400,5", numbers.get(0));

        assertEquals(Map.of("produits", "1000", "charges", "400,5"), answers(study));
        assertEquals("599,5", onFx(() -> ((Text) lookup(".formula-response Text")).getText()));
        assertEquals(599.5, onFx(() -> ((Gauge) lookup("Gauge")).getValue()));
        assertEquals(2, onFx(() -> ((PieChart) lookup("PieChart")).getData().size()));
    }

    /**
     * Theme 2 holds the multi-valued group; its add button creates a row whose first text field
     * receives culture_nom.
     */
    @Test
    void addAndRemoveARowOfTheMultiValuedGroup() {
        Study study = newStudy();
        openEditor(study);
        theme(2);
        onFx(() -> {
            ((JFXButton) lookup("#addButton")).fire();
            return null;
        });
        List<Node> texts = all(".text-field");
        type((TextField) texts.get(0), "Blé", texts.get(1));
        assertEquals(Map.of("culture_nom", "Blé"), answers(study));

        // The first button in the remove container, the delete control of the only row.
        JFXButton remove = onFx(() -> ((Parent) lookup("#removeButtonContainer")).getChildrenUnmodifiable().stream()
                .filter(JFXButton.class::isInstance).map(JFXButton.class::cast).findFirst().orElseThrow());
        // a click takes the focus first, so the field being left saves before the row goes
        onFx(() -> {
            remove.requestFocus();
            return null;
        });
        waitFor("the focus on the remove button", remove::isFocused);
        ClientTestSupport.fire(remove);
        // Removing the row deletes its saved answer as well as its fields.
        assertTrue(answers(study).isEmpty());
        assertTrue(all(".text-field").isEmpty());
    }

    /**
     * answeredStudy already has its mandatory answers, so the complete button becomes enabled. The
     * confirm button is looked up in the same FX task, right after the first click, so the dialog
     * is already in the scene by then. Once the study is finished, theme 0's fields are disabled
     * too.
     */
    @Test
    void completeAStudyMakesTheEditorReadOnly() {
        Study study = answeredStudy();
        openEditor(study);
        JFXButton complete = onFx(() -> button("Clôturer l'étude"));
        waitFor("the complete button of a valid study", () -> !complete.isDisabled());
        onFx(() -> {
            complete.fire();
            button("Confirmer").fire();
            return null;
        });

        assertEquals(StudyStatus.FINISHED, client.bean(StudyDao.class).findStudyByUuid(study.getUuid()).getStatus());
        theme(0);
        assertTrue(onFx(() -> complete.isDisabled() && lookup(".text-field").isDisabled()));
    }

    /**
     * Builds the study model the way the report needs it: prepareQuestions runs before
     * generateReport. The PDF is named after the type and the farm's SIREN, and its text must hold
     * the nom_exploitant answer and the farm's name.
     */
    @Test
    void reportOfAStudyIsAPdfFromItsTemplate() throws Exception {
        Study study = answeredStudy();
        openEditor(study);
        assertFalse(onFx(() -> button("Générer le rapport").isDisabled()));

        // The report folder is made inside the client's home.
        File folder = Files.createTempDirectory(ClientTestSupport.home(), "rapports").toFile();
        String login = ClientTestSupport.USER;
        String file = onFx(() -> {
            StudyFx studyFx = new StudyFx(client.bean(StudyService.class).getStudy(study.getUuid()), client.bean(UserService.class).getUser(login), login);
            client.bean(StudyService.class).prepareQuestions(studyFx);
            return client.bean(ReportService.class).generateReport(studyFx, null, folder.getPath());
        });

        assertEquals("Rapport-Diagnostic360-" + farm().getSiren() + ".pdf", file);
        try (PDDocument pdf = PDDocument.load(new File(folder, file))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Jean Dupont"));
            assertTrue(text.contains(farm().getName()));
        }
    }

    /**
     * Four cases of the rule: a pending, locally modified study is editable for the login
     * "CONSEILLER", while another user's study, an out-of-sync study and a finished study are not.
     * The service enforces the same rule: a finished study can be neither completed again nor
     * deleted locally.
     */
    @Test
    void onlyThePendingStudiesOfTheirAuthorCanBeChanged() {
        StudyEditableCheckHelper rule = client.bean(StudyEditableCheckHelper.class);
        assertTrue(rule.isEditable("CONSEILLER", StudyStatus.PENDING, StudySyncStatus.MODIFIED_IN_LOCAL));
        assertFalse(rule.isEditable(ClientTestSupport.OTHER_USER, StudyStatus.PENDING, StudySyncStatus.CREATED_IN_LOCAL));
        assertFalse(rule.isEditable(ClientTestSupport.USER, StudyStatus.PENDING, StudySyncStatus.OUT_OF_SYNC));
        assertFalse(rule.isEditable(ClientTestSupport.USER, StudyStatus.FINISHED, StudySyncStatus.CREATED_IN_LOCAL));

        StudyService studies = client.bean(StudyService.class);
        Study study = newStudy();
        studies.completeStudy(study.getId());
        assertThrows(InvalidStatusException.class, () -> studies.completeStudy(study.getId()));
        assertThrows(InvalidStatusException.class, () -> studies.deleteLocalStudy(study.getId()));
    }

    /**
     * Each call creates a new study; none of the tests reuse one.
     */
    private static Study newStudy() {
        return client.bean(StudyService.class).createStudy(
                client.bean(StudyTypeService.class).getStudyTypesForPublishedCatalog().get("Diagnostic360"),
                farm());
    }

    /**
     * The first active farm in the service's iteration order; newStudy and the report checks both
     * call it.
     */
    private static FarmFx farm() {
        return client.bean(FarmService.class).getActiveFarms().iterator().next();
    }

    /**
     * A study whose mandatory questions were answered in an earlier session.
     */
    private static Study answeredStudy() {
        Study study = newStudy();
        // Saved straight to the database, as if typed in an earlier session. "Jean Dupont" is the
        // text the report test looks for in the PDF.
        Map.of("nom_exploitant", "Jean Dupont", "date_visite", "15/03/2026", "surface_totale", "120", "produits", "1000", "charges", "400")
                .forEach((question, value) -> {
                    Response response = new Response(1);
                    response.setStudy(study);
                    response.setQuestionName(question);
                    response.setValue(value);
                    client.bean(ResponseDao.class).save(response);
                });
        return study;
    }

    /**
     * The editor runs inside an FX task, and the wait that follows runs outside it.
     */
    private static void openEditor(Study study) {
        onFx(() -> {
            client.bean(RootFxController.class).loadStudyEditor(study.getUuid());
            return null;
        });
        // The Diagnostic360 editor shows three theme toggles, which themes 0 to 2 in the tests
        // index.
        waitFor("the study editor", () -> client.mainStage().getScene().getRoot().lookupAll("JFXToggleNode").size() == 3);
        // the theme form is inside a scroll pane, which shows its content once it has its skin
        waitFor("the theme form", () -> client.mainStage().getScene().lookup("#questionPane") != null);
    }

    /**
     * Calls the toggle's click handler directly, with a null event, instead of simulating a mouse
     * click.
     */
    private static void theme(int index) {
        onFx(() -> {
            JFXToggleNode theme = (JFXToggleNode) all("JFXToggleNode").get(index);
            theme.getOnMouseClicked().handle(null);
            return null;
        });
        // each question group is a titled pane, which shows its content once it has its skin
        waitFor("the theme's questions", () -> client.mainStage().getScene().lookup(".question") != null);
    }

    /**
     * Types into the field and moves the focus on, as a user does; the answer is saved on focus loss.
     */
    private static void type(TextField field, String text, Node next) {
        onFx(() -> {
            field.requestFocus();
            field.setText(text);
            return null;
        });
        // Each focus change is awaited before the next one, so the field really gained and then
        // lost focus, and its save handler ran before the answers are read.
        waitFor("the focus on the field", field::isFocused);
        onFx(() -> {
            next.requestFocus();
            return null;
        });
        waitFor("the focus to leave the field", () -> !field.isFocused());
    }

    /**
     * Reads every stored response and keeps this study's. Collectors.toMap would throw on two
     * saved answers to the same question.
     */
    private static Map<String, String> answers(Study study) {
        return client.bean(ResponseDao.class).findAll().stream()
                .filter(response -> response.getStudy().getId().equals(study.getId()))
                .collect(Collectors.toMap(Response::getQuestionName, Response::getValue));
    }

    private static JFXButton button(String text) {
        return (JFXButton) ClientTestSupport.button(client.mainStage().getScene().getRoot(), text);
    }

    /**
     * The first node in the scene matching the selector.
     */
    private static Node lookup(String selector) {
        return onFx(() -> client.mainStage().getScene().lookup(selector));
    }

    /**
     * Copied inside the FX task, so the caller gets a fixed snapshot of the matches.
     */
    private static List<Node> all(String selector) {
        return onFx(() -> List.copyOf(client.mainStage().getScene().getRoot().lookupAll(selector)));
    }
}
