/*
 * Runs the editor's answer rules without Spring or a server. The helpers build a detached model: a
 * catalog version, a study type, a theme, a question group, then its questions and responses.
 * ResponseComponentFactory picks each component by question type. Every test runs its steps and
 * checks as one task on the FX thread through the private onFx, so a failed assertion comes back
 * to the JUnit thread through the future. The toolkit starts once for the class, and the saved
 * list records each text a save handler receives.
 */
package be.dormevia.vision360.ui.fx.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.component.vision360.question.QuestionComponent;
import be.dormevia.vision360.ui.fx.component.vision360.question.TableQuestionComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ChartResponseComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ResponseComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ResponseComponentFactory;
import be.dormevia.vision360.ui.fx.enumeration.ChartType;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.model.ThemeFx;
import be.dormevia.vision360.ui.fx.model.form.DateStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.NumericStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Courbe;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueCamembert;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueLineaire;

import eu.hansolo.medusa.Gauge;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.chart.PieChart;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the study editor's answers rest on, through the response components and the form model
 * as the editor joins them: numeric and date parsing, formulas over answered and unanswered
 * variables, validity of mandatory answers in the rows of a multi-valued group, the grid of a table
 * group, and read-only inputs.
 */
class StudyResponseRulesTest {

    /**
     * Gets each text handed to a save handler; the date test checks it.
     */
    private final List<String> saved = new ArrayList<>();

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // the date test's window closes without ending the toolkit
        Platform.setImplicitExit(false);
    }

    @Test
    void numericAnswersTakeACommaAndRejectADot() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            NumericStudyResponseFx answer = new NumericStudyResponseFx(question(group, "surface", QuestionType.NUMERIC, false, null), response(1));
            answer.setSaveHandler(saved::add);
            group.addResponse(0, 1, answer);
            // Builds the component the factory gives for a NUMERIC question and binds it to this
            // answer.
            ResponseComponent<?, ?> component = component(answer);
            TextField field = (TextField) component.lookup(".text-field");

            // A comma is the decimal separator: "12,5" gives 12.5.
            field.setText("12,5");
            assertEquals(new BigDecimal("12.5"), answer.valueProperty().getValue());
            assertTrue(group.getThemeFx().isValid());

            // A dot is not taken as the separator, so the answer is invalid and the whole theme
            // with it.
            field.setText("1.5");
            assertFalse(group.getThemeFx().isValid());

            field.setText("-3e2");
            assertTrue(group.getThemeFx().isValid());
            // compareTo, not equals: BigDecimal equality also compares scale, and -3e2 may be read
            // as -3E+2 with scale -2.
            assertEquals(0, new BigDecimal("-300").compareTo(answer.valueProperty().getValue()));

            // Making the theme read-only reaches down to the inputs of its answers.
            group.getThemeFx().setEditable(false);
            assertTrue(field.isDisabled());
        });
    }

    @Test
    void datesAreReadAsDayMonthYearAndOnlyValidDatesAreSaved() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            DateStudyResponseFx answer = new DateStudyResponseFx(question(group, "visite", QuestionType.DATEPICKER, false, null), response(1));
            answer.setSaveHandler(saved::add);
            group.addResponse(0, 1, answer);
            DatePicker picker = (DatePicker) component(answer).lookup(".date-picker");

            picker.getEditor().setText("31/12/2024");
            // commitValue makes the picker read the editor's text at once, without waiting for
            // Enter or focus loss.
            picker.commitValue();
            assertEquals(LocalDate.of(2024, 12, 31), answer.valueProperty().getValue());
            assertFalse(picker.getStyleClass().contains("error"));

            // An ISO date does not match day/month/year, so the value becomes null and the picker
            // shows the error class.
            picker.getEditor().setText("2024-12-30");
            picker.commitValue();
            assertNull(answer.valueProperty().getValue());
            assertTrue(picker.getStyleClass().contains("error"));
            // Only the valid date reached the save handler; the rejected text was not saved.
            assertEquals(List.of("31/12/2024"), saved);
        });
    }

    @Test
    void formulaCountsUnansweredVariablesAsZero() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            NumericStudyResponseFx a = new NumericStudyResponseFx(question(group, "a", QuestionType.NUMERIC, false, null), response(1));
            NumericStudyResponseFx b = new NumericStudyResponseFx(question(group, "b", QuestionType.NUMERIC, false, null), response(1));
            group.addResponse(0, 1, a);
            group.addResponse(0, 1, b);
            // The formula names the variables a and b by their question names.
            FormulaStudyResponseFx total = new FormulaStudyResponseFx(question(group, "total", QuestionType.FORMULA, false, "a + b"), response(1), 0);
            group.addResponse(0, 1, total);
            Text shown = (Text) component(total).lookup("Text");

            // With neither a nor b answered, each counts as 0, so the sum shows 0.
            assertEquals("0", shown.getText());
            a.valueProperty().setValue(new BigDecimal("2"));
            assertEquals("2", shown.getText());
            b.valueProperty().setValue(new BigDecimal("3.5"));
            // 2 + 3.5 = 5.5, shown with a comma as 5,5; the text follows each change at once.
            assertEquals("5,5", shown.getText());
            a.valueProperty().setValue(new BigDecimal("10"));
            // 10 + 3.5 = 13,5: changing one variable recomputes with the other one's current
            // value.
            assertEquals("13,5", shown.getText());
            assertTrue(group.getThemeFx().isValid());
        });
    }

    @Test
    void eachEmptyMandatoryRowKeepsTheThemeInvalidUntilFilledOrRemoved() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.MULTI_VALUED);
            QuestionFx animals = question(group, "animaux", QuestionType.NUMERIC, true, null);
            List<NumericStudyResponseFx> rows = new ArrayList<>();
            for (int row = 0; row < 3; row++) {
                NumericStudyResponseFx answer = new NumericStudyResponseFx(animals, response(row));
                // The row number goes in as both arguments, so each answer lands in its own row of
                // the multi-valued group.
                group.addResponse(row, row, answer);
                rows.add(answer);
            }
            ThemeFx theme = group.getThemeFx();
            // The question is mandatory and all three rows are empty.
            assertFalse(theme.isValid());

            rows.get(0).valueProperty().setValue(BigDecimal.ONE);
            // Row 0 is filled and row 1 is removed; row 2 is still empty, so the theme stays
            // invalid.
            group.removeResponses(1, 1);
            assertFalse(theme.isValid());
            rows.get(2).valueProperty().setValue(BigDecimal.TEN);
            assertTrue(theme.isValid());
            // Removing row 1 does not renumber the others: the response map keeps keys 0 and 2.
            assertEquals(List.of(0, 2), new ArrayList<>(group.getResponseMap().keySet()));
        });
    }

    @Test
    void tableGroupFillsItsGridRowByRowWithoutTitles() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.TABLE);
            for (String name : List.of("ble", "orge", "mais")) {
                group.addResponse(0, 1, new NumericStudyResponseFx(question(group, name, QuestionType.NUMERIC, false, null), response(1)));
            }
            // The group from group() has two columns, so three questions wrap onto a second row.
            GridPane grid = (GridPane) new TableQuestionComponent(group).lookup("GridPane");

            List<String> cells = new ArrayList<>();
            // Each cell is written as "column,row", with " titled" added when its question title
            // is visible.
            grid.getChildren().forEach(cell -> cells.add(GridPane.getColumnIndex(cell) + "," + GridPane.getRowIndex(cell)
                    + (((QuestionComponent<?>) cell).lookup(".question-title").getParent().isVisible() ? " titled" : "")));
            // Placement runs row by row: (0,0) and (1,0), then (0,1). No cell is titled.
            assertEquals(List.of("0,0", "1,0", "0,1"), cells);
        });
    }

    @Test
    void anUnparsableDateTypedInAnEmptyFieldIsReportedOnLeavingIt() throws Exception {
        // A list lets the lambdas below share the stage made on the FX thread.
        List<Stage> stage = new ArrayList<>();
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            DateStudyResponseFx answer = new DateStudyResponseFx(question(group, "visite", QuestionType.DATEPICKER, false, null), response(1));
            group.addResponse(0, 1, answer);
            // The component is built directly, not with component(), since this test needs a shown
            // window.
            ResponseComponent<?, ?> component = new ResponseComponentFactory<>().getResponseComponent(QuestionType.DATEPICKER);
            component.setResponse(answer);
            stage.add(new Stage());
            // The text field beside the picker gives the focus somewhere to move.
            stage.get(0).setScene(new Scene(new VBox(component, new TextField())));
            stage.get(0).show();
            // Focus is only given in a shown window, and it arrives later, so the test waits for
            // it off the FX thread.
            component.lookup(".date-picker").requestFocus();
        });
        // waitUntil blocks on runLater, so it must run outside onFx.
        waitUntil(() -> stage.get(0).getScene().getFocusOwner() instanceof DatePicker && stage.get(0).getScene().getFocusOwner().isFocused());
        onFx(() -> {
            DatePicker picker = (DatePicker) stage.get(0).getScene().getFocusOwner();
            // The field was empty and gets text that is not a date; nothing has committed it yet.
            picker.getEditor().setText("demain");
            // Moving the focus away is the only thing that reports the bad text: the value stays
            // null and the picker gets the error class.
            stage.get(0).getScene().lookup("VBox > .text-field").requestFocus();
            assertFalse(picker.isFocused());
            assertNull(picker.getValue());
            assertTrue(picker.getStyleClass().contains("error"));
            stage.get(0).close();
        });
    }

    @Test
    void aGaugeSplitsItsWholeRangeInThirdsAndKeepsItsDrawingWhenTheFormulaGivesNothing() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            NumericStudyResponseFx solde = new NumericStudyResponseFx(question(group, "solde", QuestionType.NUMERIC, false, null), response(1));
            group.addResponse(0, 1, solde);
            FormulaStudyResponseFx jauge = new FormulaStudyResponseFx(question(group, "jauge", QuestionType.LINEAR_GAUGE, false,
                    "solde > 100 ? null : new Vision360Gauge(-90, 90, solde, true, \"Solde\", \"k€\")"), response(1), 0);
            group.addResponse(0, 1, jauge);
            // The gauge is the first child of the component's first child pane.
            Gauge gauge = (Gauge) ((Pane) component(jauge).getChildren().get(0)).getChildren().get(0);
            List<Throwable> errors = new ArrayList<>();
            // Exceptions thrown in JavaFX property listeners go to the thread's uncaught exception
            // handler and do not reach the test, so this collects them.
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));

            solde.valueProperty().setValue(new BigDecimal("12"));
            // The whole range is 180 wide, so each third is 60: -90..-30, -30..30, 30..90.
            assertEquals(List.of("-90.0..-30.0", "-30.0..30.0", "30.0..90.0"),
                    gauge.getSections().stream().map(section -> section.getStart() + ".." + section.getStop()).toList());
            // Above 100 the formula gives null; that must throw nothing, and the gauge must keep
            // its last value.
            solde.valueProperty().setValue(new BigDecimal("500"));
            // The handler is reset before the assertions, so a failing assertion is not caught by
            // it.
            Thread.currentThread().setUncaughtExceptionHandler(null);
            assertEquals(List.of(), errors);
            // The value 12 from before the null result stays shown.
            assertEquals(12, gauge.getValue());
        });
    }

    @Test
    void aPieShowsOnlyTheSlicesOfItsLatestValue() throws Exception {
        onFx(() -> {
            ChartResponseComponent pie = new ChartResponseComponent(ChartType.PIE);
            Vision360GraphiqueCamembert first = new Vision360GraphiqueCamembert();
            first.ajouterDonnee("Blé", 60);
            first.ajouterDonnee("Orge", 40);
            pie.updateValues(first);
            Vision360GraphiqueCamembert next = new Vision360GraphiqueCamembert();
            next.ajouterDonnee("Maïs", 100);
            // The second value replaces the slices of the first instead of adding to them.
            pie.updateValues(next);
            assertEquals(List.of("Maïs"), ((PieChart) pie.lookup("PieChart")).getData().stream().map(PieChart.Data::getName).toList());
        });
    }

    @Test
    void aLinearChartShowsOnlyTheCurvesOfItsLatestValue() throws Exception {
        onFx(() -> {
            ChartResponseComponent chart = new ChartResponseComponent(ChartType.LINEAR);
            chart.updateValues(new Vision360GraphiqueLineaire(new Courbe("Marge", Map.of(0, BigDecimal.ONE, 1, BigDecimal.TEN))));
            chart.updateValues(new Vision360GraphiqueLineaire(new Courbe("EBE", Map.of(0, BigDecimal.TEN, 1, BigDecimal.ONE))));
            // The only label left is the latest curve's name, so the first curve is gone.
            assertEquals(List.of("EBE"), chart.lookupAll("Label").stream().map(label -> ((Label) label).getText()).toList());
        });
    }

    @Test
    void aGroupMadeReadOnlyDisablesItsAnswers() throws Exception {
        onFx(() -> {
            QuestionGroupFx group = group(QuestionGroupType.LINEAR);
            NumericStudyResponseFx answer = new NumericStudyResponseFx(question(group, "surface", QuestionType.NUMERIC, false, null), response(1));
            group.addResponse(0, 1, answer);
            ResponseComponent<?, ?> component = component(answer);
            // Unlike the numeric test, the read-only flag is set on the group, not on the theme.
            group.setEditable(false);
            assertTrue(component.lookup(".text-field").isDisabled());
        });
    }

    /**
     * Builds the component for the answer's question type and binds it to the answer.
     */
    private static ResponseComponent<?, ?> component(StudyResponseFx<?> answer) {
        ResponseComponent<?, ?> component = new ResponseComponentFactory<>().getResponseComponent(answer.getQuestionFx().getQuestionType());
        component.setResponse(answer);
        // Applying CSS in a scene creates the controls' skins, so lookups can reach nodes that the
        // skins add.
        new Scene(component).getRoot().applyCss();
        return component;
    }

    private static QuestionGroupFx group(QuestionGroupType type) {
        // A detached entity chain: catalog version 1, study type "essai", then a theme and a
        // two-column group of the given type.
        CatalogVersion catalogVersion = new CatalogVersion();
        catalogVersion.setVersion(1L);
        StudyType studyType = new StudyType();
        studyType.setIdentifier("essai");
        studyType.setCatalogVersion(catalogVersion);
        Theme theme = new Theme();
        theme.setDisplayName("Thème");
        QuestionGroup questionGroup = new QuestionGroup();
        questionGroup.setDisplayName("Groupe");
        questionGroup.setQuestionGroupType(type);
        questionGroup.setColumnCount(2);
        return new QuestionGroupFx(new ThemeFx(theme, "study", new StudyTypeFx(studyType)), questionGroup);
    }

    private static QuestionFx question(QuestionGroupFx group, String name, QuestionType type, boolean mandatory, String formula) {
        // The question name is also its formula variable name, as "a + b" above uses it.
        Question question = new Question("catalog");
        question.setName(name);
        question.setDisplayName(name);
        question.setQuestionType(type);
        question.setMandatory(mandatory);
        question.setFormula(formula);
        boolean multiValued = group.getQuestionGroupType() == QuestionGroupType.MULTI_VALUED;
        // In a multi-valued group the variable is an array of BigDecimal, named in the JVM's array
        // form; otherwise it is a single BigDecimal.
        question.setGroovyType(multiValued ? "[L" + BigDecimal.class.getName() + ";" : BigDecimal.class.getName());
        QuestionFx questionFx = new QuestionFx(group, question, null);
        group.getStudyQuestions().add(questionFx);
        return questionFx;
    }

    /**
     * A response with this sequence number, attached to a study with id 1.
     */
    private static Response response(int sequence) {
        Study study = new Study();
        study.setId(1L);
        Response response = new Response(sequence);
        response.setStudy(study);
        return response;
    }

    /**
     * Checks up to 100 times on the FX thread, 100 ms apart, so roughly ten seconds plus check
     * time before failing. It blocks on runLater, so calling it on the FX thread would hang until
     * the 30-second timeout.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            CompletableFuture<Boolean> holds = new CompletableFuture<>();
            Platform.runLater(() -> holds.complete(condition.getAsBoolean()));
            if (holds.get(30, TimeUnit.SECONDS)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met");
    }

    /**
     * Runs the check as one FX-thread task and waits up to 30 seconds. Any Throwable, failed
     * assertions included, completes the future exceptionally, so get rethrows it on the test
     * thread wrapped in an ExecutionException.
     */
    private static void onFx(Runnable check) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                check.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }
}
