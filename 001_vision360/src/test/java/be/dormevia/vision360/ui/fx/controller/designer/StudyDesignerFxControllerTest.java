/*
 * Drives the study designer through a DesignerScreen opened fresh for each test and closed after
 * it. Most tests first call createDraft, because the seeded catalog v.1 is final and its editor is
 * read-only. They then act on the tree by selecting an item through its label path and calling the
 * controller's addElement or removeElement on the FX thread. Results are checked twice: in the UI
 * (tree labels, the status label, the failure message label) and in the local database through DAO
 * beans taken from the client's context.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.ReportingTemplate;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.model.designer.DesignElementFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerCatalogFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerThemeFx;
import be.dormevia.vision360.ui.fx.service.DesignerService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.google.common.hash.Hashing;
import com.jfoenix.controls.JFXComboBox;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The catalog screen of the study designer, as an admin sees it after a sync with the
 * central server's stand-in.
 */
class StudyDesignerFxControllerTest {

    /**
     * Label of the catalog's first section, under which the themes hang; most tree paths start
     * with it.
     */
    private static final String THEMES = "Thèmes et questions";

    /**
     * Replaced before every test by openDesigner. publishDraftWithItsReportTemplate closes it
     * itself and sets it to null, which is why closeDesigner checks for null.
     */
    private DesignerScreen screen;

    @BeforeEach
    void openDesigner() throws Exception {
        screen = DesignerScreen.open();
    }

    @AfterEach
    void closeDesigner() {
        if (screen != null) {
            screen.close();
        }
    }

    /**
     * Publishing changes what the server holds, so the server is reset to its seed once more after
     * this class, for the test classes that follow.
     */
    @AfterAll
    static void seedBackForOtherTests() {
        ClientTestSupport.restartServer();
    }

    /**
     * The seed holds a single final catalog with three sections. An element of a final catalog
     * opens in a read-only editor: its display name field can't be edited and the add button stays
     * disabled.
     */
    @Test
    void browseCatalogVersionsAndTree() {
        assertEquals(List.of("Catalogue v.1"), versionLabels());
        assertEquals("Final", status());
        assertEquals(List.of(THEMES, "Types d'études", "Listes de codes"), labels(screen.item()));
        assertEquals(List.of("Identification de l'exploitation", "Résultats économiques", "Assolement"), labels(screen.item(THEMES)));

        screen.select(THEMES, "Résultats économiques");
        // The tree shows the theme's label, while the editor's name field holds the stored name,
        // "economie".
        assertEquals("economie", ((TextField) screen.node("name")).getText());
        assertFalse(((TextField) screen.node("displayName")).isEditable());
        assertTrue(screen.node("addElementButton").isDisabled());
    }

    /**
     * A draft is listed first, as v.2, and blocks another "Nouvelle version" while it exists. It
     * starts out as a copy, with the same three themes.
     */
    @Test
    void newDraftCatalog() {
        createDraft(screen);

        assertEquals(List.of("Catalogue v.2", "Catalogue v.1"), versionLabels());
        assertTrue(screen.button("Nouvelle version").isDisabled());
        // The draft's uuid comes from the catalog model at the tree root, and its status is then
        // read back from the local database.
        CatalogVersion draft = screen.client.bean(CatalogVersionDao.class).findByUuid(currentCatalog().getUuid().get());
        assertEquals(CatalogStatus.DRAFT, draft.getStatus());
        assertEquals(3, labels(screen.item(THEMES)).size());
    }

    /**
     * Adds a question to a draft, stores a report template and points the first study type at it,
     * then publishes. Another user, syncing into an empty home, must then receive version 2, the
     * added question and the template's exact bytes.
     */
    @Test
    void publishDraftWithItsReportTemplate() throws Exception {
        createDraft(screen);
        String draftUuid = currentCatalog().getUuid().get();
        // The selected group already holds three questions, so the added one is its fourth; after
        // the sync it is looked up as assolement_Question_1_4.
        screen.select(THEMES, "Assolement", "Cultures de l'exploitation");
        onFx(() -> {
            screen.designer.addElement(null);
            return null;
        });
        // a new template, stored as the study type editor's upload stores it
        byte[] archive = DesignerItemEditorsTest.reportArchive("rapport.html", "rapport.css", "images/logo.png");
        // The template is keyed by the SHA-256 hex of its archive. The study type refers to it
        // only through this hash, which is how the user's sync finds it at the end.
        String hash = Hashing.sha256().hashBytes(archive).toString();
        ReportingTemplate template = new ReportingTemplate();
        template.setHash(hash);
        template.setData(archive);
        screen.client.bean(ReportingTemplateDao.class).save(template);
        StudyTypeDao studyTypeDao = screen.client.bean(StudyTypeDao.class);
        // Loads the stored study type by the uuid of the first study type in the tree model, so
        // the hash is written to the database row and not only to the model.
        StudyType studyType = studyTypeDao.findByUuid(currentCatalog().getStudyTypes().get(0).getUuid().get());
        studyType.setReportHash(hash);
        studyTypeDao.save(studyType);

        // The first click hits the screen's button. The second hits the confirmation in the
        // dialog, which DesignerScreen.button also searches because dialogs are hosted in the root
        // pane.
        screen.click("Publier");
        screen.click("Publier");
        // Publishing runs in the background; the screen is done once the status reads Final and a
        // new version can be started again.
        waitFor("the published catalog", () -> "Final".equals(status()) && !screen.button("Nouvelle version").isDisabled());
        assertEquals(CatalogStatus.FINAL, screen.client.bean(CatalogVersionDao.class).findByUuid(draftUuid).getStatus());
        screen.close();

        // A new home gives an empty local database, so everything the user has after the sync came
        // from the server. screen is cleared so that closeDesigner does not close it a second
        // time.
        ClientTestSupport.newHome();
        screen = null;
        ClientTestSupport user = ClientTestSupport.login(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        try {
            user.sync();
            assertEquals(2, user.bean(CatalogVersionDao.class).findLatestCatalogVersion().getVersion());
            assertNotNull(user.bean(QuestionDao.class).findQuestionByNameAndCatalogUuid("assolement_Question_1_4", draftUuid));
            assertArrayEquals(archive, user.bean(ReportingTemplateDao.class).findReportingTemplateByHash(hash).getData());
        } finally {
            user.close();
        }
    }

    /**
     * The draft's removal is confirmed in a dialog. Afterwards only v.1 remains, both in the
     * dropdown and in the local database, and a new version can be started again.
     */
    @Test
    void cancelDraft() {
        createDraft(screen);

        screen.click("Supprimer le brouillon");
        screen.click("Supprimer");

        waitFor("the draft removed", () -> versionLabels().equals(List.of("Catalogue v.1")) && "Final".equals(status()));
        assertEquals(1, screen.client.bean(CatalogVersionDao.class).count());
        assertFalse(screen.button("Nouvelle version").isDisabled());
    }

    /**
     * The kind of element added follows the selected item: the themes section gets a theme, a
     * theme gets a group, a group gets a question. The study type and code list sections get their
     * own default names. A question can't take children, so adding under one shows a failure
     * message instead.
     */
    @Test
    void addElements() {
        createDraft(screen);

        add(THEMES);
        add(THEMES, "Theme 4");
        add(THEMES, "Theme 4", "Groupe 1");
        // Finds the new group's id in the tree model, then loads the stored entity, to check the
        // defaults it was saved with: linear type, one column.
        QuestionGroup group = screen.client.bean(QuestionGroupDao.class).findById(screen.item(THEMES, "Theme 4", "Groupe 1").getValue().getId().get()).get();
        assertEquals(QuestionGroupType.LINEAR, group.getQuestionGroupType());
        assertEquals(1, group.getColumnCount());
        // A question's tree label is its name, " - ", then its display name, here "Question".
        assertEquals(List.of("Theme4_Question_1_1 - Question"), labels(screen.item(THEMES, "Theme 4", "Groupe 1")));
        Question question = screen.client.bean(QuestionDao.class)
                .findQuestionByNameAndCatalogUuid("Theme4_Question_1_1", currentCatalog().getUuid().get());
        assertEquals("Question", question.getDisplayName());
        add("Types d'études");
        add("Listes de codes");
        assertTrue(labels(screen.item("Types d'études")).contains("NouveauType"));
        assertTrue(labels(screen.item("Listes de codes")).contains("NouveauSetDeDonnees"));

        add(THEMES, "Theme 4", "Groupe 1", "Theme4_Question_1_1 - Question");
        assertEquals("Il n'est pas prévu de créer un élément sous celui-ci.", failure());
    }

    /**
     * A theme with children can't be removed. A question without children is removed both from the
     * tree and from the database. A code list can be removed, but its section never can, even once
     * it is empty.
     */
    @Test
    void removeElements() {
        createDraft(screen);
        String draftUuid = currentCatalog().getUuid().get();

        remove(THEMES, "Assolement");
        assertEquals("Il n'est pas possible de supprimer cet élément car il contient encore un ou plusieurs sous-élément(s).", failure());
        // The refusal was shown in a dialog in the root pane; its Fermer button closes it before
        // the next step.
        screen.click("Fermer");

        TreeItem<DesignElementFx> group = screen.item(THEMES, "Assolement", "Cultures de l'exploitation");
        // Takes the third question's label from the tree rather than spelling it out; it belongs
        // to culture_irriguee, as the database check below confirms.
        String irrigated = labels(group).get(2);
        remove(THEMES, "Assolement", "Cultures de l'exploitation", irrigated);
        assertEquals(2, labels(group).size());
        assertNull(screen.client.bean(QuestionDao.class).findQuestionByNameAndCatalogUuid("culture_irriguee", draftUuid));

        // the code list of the catalog, then its empty section
        remove("Listes de codes", "Types de production");
        assertEquals(List.of(), labels(screen.item("Listes de codes")));
        // The query is by catalog id, so it counts only this draft's code lists and not those
        // still held by v.1.
        assertEquals(0, screen.client.bean(ReferenceDataSetDao.class).findReferenceDataSetByCatalogVersion_Id(currentCatalog().getId().get()).size());
        remove("Listes de codes");
        assertEquals("Il n'est pas prévu de supprimer cet élément.", failure());
    }

    /**
     * Makes the same model calls the tree cells make on a drop, then reloads the catalog from
     * storage through DesignerService, so the assertions prove the new order was saved and not
     * only shown.
     */
    @Test
    void reorderAndMoveByDragAndDrop() {
        createDraft(screen);
        DesignerCatalogFx catalog = currentCatalog();
        DesignElementFx assolement = screen.item(THEMES, "Assolement").getValue();
        DesignElementFx identification = screen.item(THEMES, "Identification de l'exploitation").getValue();
        DesignElementFx culture = screen.item(THEMES, "Assolement", "Cultures de l'exploitation").getValue();
        DesignElementFx charges = catalog.getQuestion("charges");

        // what the tree cells do on a drop: onto an element of the same level, onto a parent
        onFx(() -> {
            // A drop onto a sibling: Assolement moves from third place to second, just after
            // Identification.
            assolement.moveAfter(identification);
            // A drop onto a parent: charges, taken from the catalog by name wherever it sits,
            // becomes the first question of the group.
            charges.moveAsFirstChild(culture);
            return null;
        });

        DesignerCatalogFx reloaded = screen.client.bean(DesignerService.class).getCatalogFx(catalog.getUuid().get());
        assertEquals(List.of("Identification de l'exploitation", "Assolement", "Résultats économiques"),
                reloaded.getThemes().stream().map(t -> t.getDisplayName().get()).collect(Collectors.toList()));
        // After the reorder, index 1 is Assolement, whose first group now starts with charges.
        DesignerThemeFx movedTheme = reloaded.getThemes().get(1);
        assertEquals(List.of("charges", "culture_nom", "culture_surface", "culture_irriguee"),
                movedTheme.getQuestionGroupFxes().get(0).getQuestions().stream().map(Object::toString).collect(Collectors.toList()));
    }

    /**
     * The tree is shorter than the window, so at least one empty cell follows the last row. The
     * event carries no gesture source and no dragboard. The test passes only if the cell's
     * drag-over handler returns without throwing.
     */
    @Test
    void dragOverAnEmptyRowBelowTheTree() {
        createDraft(screen);
        TreeCell<?> emptyRow = onFx(() -> screen.designer.treeView.lookupAll(".tree-cell").stream()
                .map(TreeCell.class::cast).filter(TreeCell::isEmpty).findFirst().get());

        // the handler runs on the FX thread; what it throws comes back here
        onFx(() -> {
            emptyRow.fireEvent(new DragEvent(DragEvent.DRAG_OVER, null, 0, 0, 0, 0, TransferMode.MOVE, null, null, null));
            return null;
        });
    }

    /**
     * Two clicks: the screen's "Nouvelle version", then "Créer" in its dialog. The copy is made in
     * the background, so this waits until the status reads Brouillon and the tree is enabled
     * again.
     */
    static void createDraft(DesignerScreen screen) {
        screen.click("Nouvelle version");
        screen.click("Créer");
        waitFor("the new draft", () -> "Brouillon".equals(
                ((Label) screen.root.lookup("#currentStatus")).getText()) && !screen.designer.treeView.isDisabled());
    }

    /**
     * addElement acts on the current selection, so the selection must come first. The handler is
     * called with a null event, as throughout these tests.
     */
    private void add(String... labels) {
        screen.select(labels);
        onFx(() -> {
            screen.designer.addElement(null);
            return null;
        });
    }

    /**
     * Like add: the selection must come first, since removeElement acts on the selected item.
     */
    private void remove(String... labels) {
        screen.select(labels);
        onFx(() -> {
            screen.designer.removeElement(null);
            return null;
        });
    }

    /**
     * Text of the dialog shown when the designer refuses an action; see addElements and
     * removeElements.
     */
    private String failure() {
        return onFx(() -> ((Label) screen.root.lookup("#actionFailedMessage")).getText());
    }

    /**
     * The tree root's value is the catalog model itself, which gives the uuid and id of the
     * version on screen.
     */
    private DesignerCatalogFx currentCatalog() {
        return (DesignerCatalogFx) screen.item().getValue();
    }

    private String status() {
        return onFx(() -> ((Label) screen.root.lookup("#currentStatus")).getText());
    }

    /**
     * Labels in dropdown order, newest first, as newDraftCatalog shows: v.2 before v.1.
     */
    private List<String> versionLabels() {
        JFXComboBox<ComboBoxLabel<CatalogVersionRefDto>> versions = screen.node("catalogVersionDropdown");
        return onFx(() -> versions.getItems().stream().map(ComboBoxLabel::getText).collect(Collectors.toList()));
    }

    /**
     * Only the item's direct children, in tree order; deeper levels are reached by passing a
     * longer path to screen.item.
     */
    private static List<String> labels(TreeItem<DesignElementFx> item) {
        return onFx(() -> item.getChildren().stream()
                .map(child -> child.getValue().getTreeItemName().get())
                .collect(Collectors.toList()));
    }
}
