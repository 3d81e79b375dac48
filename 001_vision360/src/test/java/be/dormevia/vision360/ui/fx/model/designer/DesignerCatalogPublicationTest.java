/*
 * Tests the designer service on a logged-in admin client: publishing catalog versions, and how
 * question formulas interact with study type selections and type checks. Helpers start a client on
 * a fresh home, turn the latest catalog version into a designer model, and build two questions in
 * which the formula of "Aa" reads "BB". Every model change runs through onFx. Formula compilation
 * finishes later, so waitFor polls until the compiled state is there. Each test closes its client
 * in a finally block.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import org.junit.jupiter.api.Test;

/**
 * Only a draft catalog is published: a published or an unknown catalog is refused. Questions added
 * to a catalog: their formulas, gauges and study type selections.
 */
class DesignerCatalogPublicationTest {

    @Test
    void onlyADraftIsPublished() throws Exception {
        // The home is reset and the server restarted before login, then sync fills the local DAO
        // that is read just below.
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport client = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        try {
            client.sync();
            DesignerService designer = client.bean(DesignerService.class);
            // After sync the latest version is already FINAL, as the last assertion checks, so
            // publishing it again must be refused.
            String published = client.bean(CatalogVersionDao.class).findLatestCatalogVersion().getUuid();

            HttpTaskExecutionResult<Boolean> again = designer.publishCatalog(published);
            assertEquals(ErrorCode.INVALID_VALUE, again.getErrorCode().get());
            // An unknown uuid gets the same INVALID_VALUE code as an already published catalog.
            assertEquals(ErrorCode.INVALID_VALUE, designer.publishCatalog("no-such-catalog").getErrorCode().get());

            // The refused publish leaves the stored status unchanged.
            assertEquals(CatalogStatus.FINAL, client.bean(CatalogVersionDao.class).findByUuid(published).getStatus());
        } finally {
            client.close();
        }
    }

    @Test
    void selectingAFormulaAddedAfterTheStudyTypeSelectsItsVariable() throws Exception {
        ClientTestSupport client = designerClient();
        try {
            DesignerCatalogFx catalog = catalog(client);
            // The study type is created before the questions, so its selections for "Aa" and "BB"
            // must cover questions added later.
            DesignerStudyTypeFx studyType = onFx(() -> client.bean(DesignerService.class).createStudyType(catalog, "Essai"));
            formulaUsingAnotherQuestion(client, catalog);
            onFx(() -> {
                // Selecting the formula question must also mark the question its formula reads as
                // selected by default.
                studyType.getQuestionSelection("Aa").setSelected(true);
                return null;
            });
            assertTrue(onFx(() -> studyType.getQuestionSelection("BB").isSelectedByDefault()));
        } finally {
            client.close();
        }
    }

    @Test
    void aFormulaUsingADeletedQuestionCanStillBeSelected() throws Exception {
        ClientTestSupport client = designerClient();
        try {
            DesignerCatalogFx catalog = catalog(client);
            DesignerStudyTypeFx studyType = onFx(() -> client.bean(DesignerService.class).createStudyType(catalog, "Essai"));
            DesignerQuestionFx[] questions = formulaUsingAnotherQuestion(client, catalog);
            onFx(() -> {
                // questions[1] is "BB", the variable the formula of "Aa" reads; the selection for
                // "Aa" must still exist after "BB" is deleted.
                questions[1].delete();
                return null;
            });
            assertNotNull(onFx(() -> studyType.getQuestionSelection("Aa")));
        } finally {
            client.close();
        }
    }

    @Test
    void gaugeAndChartFormulasAreCheckedAgainstTheirType() throws Exception {
        ClientTestSupport client = designerClient();
        try {
            DesignerQuestionFx question = formulaUsingAnotherQuestion(client, catalog(client))[0];
            onFx(() -> {
                // As a linear gauge, the bare gauge returned as Object gets an error, while a
                // Vision360Gauge subclass declared in the script gets none.
                question.getQuestionType().set(QuestionType.LINEAR_GAUGE);
                return null;
            });
            assertFalse(formulaError(question, "return (Object) new Vision360Gauge(0, 200, 42, false, 'S', 'ha')").isEmpty());
            assertEquals("", formulaError(question, "class Jauge extends Vision360Gauge { Jauge() { super(0, 200, 42, false, 'S', 'ha') } }\nnew Jauge()"));
            onFx(() -> {
                question.getQuestionType().set(QuestionType.PIE_CHART);
                return null;
            });
            // As a pie chart, a script that declares a Vision360Chart subclass compiles without
            // error.
            assertEquals("", formulaError(question, "class Camembert extends Vision360Chart {}\nnew Camembert()"));
        } finally {
            client.close();
        }
    }

    /**
     * The error shown once the formula has compiled to the type it names.
     */
    private static String formulaError(DesignerQuestionFx question, String formula) {
        onFx(() -> {
            question.getFormula().set(formula);
            return null;
        });
        // Compilation is asynchronous, so wait until the compiled type is the class this formula
        // names, such as Jauge, and not the type left by the previous formula, before reading the
        // error.
        waitFor("the formula compiled", () -> question.getCompiledFormula().getType() != null && formula.contains(question.getCompiledFormula().getType().getNameWithoutPackage()));
        return onFx(() -> question.getFormulaError().get());
    }

    /**
     * A fresh home, an admin login and a sync, without the server restart used in
     * onlyADraftIsPublished.
     */
    private static ClientTestSupport designerClient() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport client = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        client.sync();
        return client;
    }

    /**
     * Builds the designer model of the latest local catalog version on the FX thread.
     */
    private static DesignerCatalogFx catalog(ClientTestSupport client) {
        String uuid = client.bean(CatalogVersionDao.class).findLatestCatalogVersion().getUuid();
        return onFx(() -> client.bean(DesignerService.class).getCatalogFx(uuid));
    }

    /**
     * Two new questions of the catalog, "Aa" whose formula uses "BB" (their names share one hash
     * code), once the formula has compiled.
     */
    private static DesignerQuestionFx[] formulaUsingAnotherQuestion(ClientTestSupport client, DesignerCatalogFx catalog) {
        DesignerService designer = client.bean(DesignerService.class);
        DesignerQuestionFx[] questions = onFx(() -> {
            DesignerQuestionGroupFx group = designer.createQuestionGroup(designer.createTheme(catalog, 90), 1);
            // The questions are created as "a" and "b" and renamed afterwards, so the formula
            // depends on the name properties and not on the creation arguments.
            DesignerQuestionFx user = designer.createQuestion(group, "a", 1, 1);
            DesignerQuestionFx used = designer.createQuestion(group, "b", 1, 2);
            // "Aa" and "BB" have the same String.hashCode (65*31+97 = 66*31+66 = 2112), so the
            // tests show that the two names stay apart wherever they are hashed.
            used.getName().set("BB");
            user.getName().set("Aa");
            user.getQuestionType().set(QuestionType.FORMULA);
            // The formula reads BB; getUsedVariables is filled only once compilation ends, hence
            // the wait below.
            user.getFormula().set("BB + 1");
            return new DesignerQuestionFx[] {user, used};
        });
        waitFor("the formula of Aa uses BB", () -> questions[0].getCompiledFormula().getUsedVariables().contains("BB"));
        return questions;
    }
}
