/*
 * Tests the local database as it stands after login. A fresh home is created and one admin client
 * is logged in once for all tests, then closed after them. Catalogs are built as DTOs by catalog,
 * saved through CatalogService, and read back through the DAOs and mappers inside inTransaction,
 * so that each read and mapping runs in one transaction. The tests add to a shared database
 * without resetting it, so counts are checked as differences from before each step, and every
 * catalog gets random uuids and its own version number.
 */
package be.dormevia.vision360.ui.fx.dao;

import static be.dormevia.vision360.ClientTestSupport.ADMIN;
import static be.dormevia.vision360.ClientTestSupport.ADMIN_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.QuestionDto;
import be.dormevia.vision360.commons.dto.QuestionGroupDto;
import be.dormevia.vision360.commons.dto.ReferenceDataDto;
import be.dormevia.vision360.commons.dto.ReferenceDataSetDto;
import be.dormevia.vision360.commons.dto.ResponseDto;
import be.dormevia.vision360.commons.dto.StudyDto;
import be.dormevia.vision360.commons.dto.StudyTypeContentDto;
import be.dormevia.vision360.commons.dto.StudyTypeDto;
import be.dormevia.vision360.commons.dto.ThemeDto;
import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.User;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.commons.mapper.CatalogVersionMapper;
import be.dormevia.vision360.commons.mapper.StudyMapper;
import be.dormevia.vision360.commons.mapper.UserMapper;
import be.dormevia.vision360.commons.service.CommonCatalogVersionServiceHelper;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.service.StudyService;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The local database as the program builds it (Flyway at login) and uses it: the entity mappings,
 * the schema, the DAO queries and the mappers.
 */
class LocalDatabaseTest {

    /**
     * All tests share this client, so whatever one test writes is still there for the tests that
     * follow.
     */
    private static ClientTestSupport client;

    @BeforeAll
    static void login() throws Exception {
        ClientTestSupport.newHome();
        client = ClientTestSupport.login(ADMIN, ADMIN_PASSWORD);
    }

    @AfterAll
    static void close() {
        client.close();
    }

    @Test
    void aFarmAndItsStudyPrintAndHashWithoutGoingRoundInCircles() {
        Farm farm = new Farm();
        Study study = new Study();
        study.setFarm(farm);
        // The farm and the study now point at each other, a cycle that printing or hashing must
        // not follow forever.
        farm.getStudies().add(study);

        // The study is printed inside the farm, so it is the study's side that must not print the
        // farm back.
        assertTrue(farm.toString().contains("studies=[Study("));
        // Building the HashSet hashes both objects, and a hash that followed the link both ways
        // would overflow the stack.
        assertTrue(new HashSet<>(List.of(farm, study)).contains(study));
    }

    @Test
    void catalogContentIsSavedAndReadBackThroughItsMapper() {
        CatalogVersionDto draft = catalog(CatalogStatus.DRAFT, 21);
        // The draft is version 21 and the final catalog version 20, and findLatestCatalogVersion
        // must return the FINAL version 20, not the draft saved just before it.
        CatalogVersionDto published = catalog(CatalogStatus.FINAL, 20);
        client.bean(CatalogService.class).saveCatalogVersionInLocalDatabase(draft);
        client.bean(CatalogService.class).saveCatalogVersionInLocalDatabase(published);
        CatalogVersionDao catalogVersionDao = client.bean(CatalogVersionDao.class);

        // The round trip from DTO to entity and back to DTO must give an equal DTO, including the
        // 6000-character formula.
        assertEquals(published, inTransaction(() -> new CatalogVersionMapper().toDto(catalogVersionDao.findByUuid(published.getUuid()))));
        assertEquals(published.getUuid(), catalogVersionDao.findLatestCatalogVersion().getUuid());

        // Removing a catalog's content, as the designer does for a draft, removes the whole tree.
        long questions = client.bean(QuestionDao.class).count();
        long groups = client.bean(QuestionGroupDao.class).count();
        long codeLists = client.bean(ReferenceDataSetDao.class).count();
        long codes = client.bean(ReferenceDataDao.class).count();
        long contents = client.bean(StudyTypeContentDao.class).count();
        inTransaction(() -> {
            CatalogVersion version = catalogVersionDao.findByUuid(draft.getUuid());
            // The content is removed through the shared helper, which is given every DAO; the
            // version itself is then deleted, all within one transaction.
            new CommonCatalogVersionServiceHelper(client.bean(ThemeDao.class), client.bean(QuestionGroupDao.class),
                    client.bean(QuestionDao.class), client.bean(StudyTypeDao.class), client.bean(StudyTypeContentDao.class),
                    client.bean(ReferenceDataSetDao.class), client.bean(ReferenceDataDao.class)).deleteAllCatalogContent(version);
            catalogVersionDao.delete(version);
            return null;
        });
        // The draft held two questions, one group, one code list with two codes and one study-type
        // content, so each count drops by exactly that amount.
        assertEquals(questions - 2, client.bean(QuestionDao.class).count());
        assertEquals(groups - 1, client.bean(QuestionGroupDao.class).count());
        assertEquals(codeLists - 1, client.bean(ReferenceDataSetDao.class).count());
        assertEquals(codes - 2, client.bean(ReferenceDataDao.class).count());
        assertEquals(contents - 1, client.bean(StudyTypeContentDao.class).count());
    }

    @Test
    void studyWithResponsesIsCopiedAndReadBack() {
        CatalogVersionDto catalog = catalog(CatalogStatus.FINAL, 5);
        client.bean(CatalogService.class).saveCatalogVersionInLocalDatabase(catalog);
        Farm farm = new Farm();
        farm.setSiren("552100554");
        // The farm carries only a SIREN, and the copy is later recognized by it.
        client.bean(FarmDao.class).save(farm);
        StudyService studyService = client.bean(StudyService.class);
        ResponseDao responseDao = client.bean(ResponseDao.class);
        String groupUuid = catalog.getThemes().iterator().next().getQuestionGroups().iterator().next().getUuid();
        // The group has no responses yet, so the maximal sequence is null rather than 0.
        assertNull(responseDao.findMaxSequenceResponseForGroup(groupUuid));

        // The test study is created on version 5, and the copy keeps 5 as its minimal catalog
        // version.
        Study study = studyService.createTestStudy(client.bean(StudyTypeDao.class).findByUuid(
                catalog.getStudyTypes().iterator().next().getUuid()), 5);
        // The value "12,5" is later replaced with "13" through the DAO's update query, which is
        // run inside a transaction.
        Response second = saveResponse(study, "surface", 2, "12,5");
        saveResponse(study, "surface", 1, "40");
        saveResponse(study, "comment", 1, "Très bien");
        inTransaction(() -> {
            responseDao.updateResponseValue(second.getId(), "13");
            return null;
        });

        Study copy = studyService.copyStudy(study.getId());
        StudyDto copied = inTransaction(() -> new StudyMapper().toDto(client.bean(StudyDao.class).loadStudy(copy.getUuid())));
        assertEquals(ADMIN, copied.getAuthorLogin());
        assertEquals("552100554", copied.getFarmSiren());
        assertEquals(5, copied.getMinimalCatalogVersion());
        // The copy carries all three answers, with the updated value; sorting the text makes the
        // assertion independent of order.
        assertEquals(List.of("comment 1 Très bien", "surface 1 40", "surface 2 13"),
                copied.getResponses().stream().map(LocalDatabaseTest::asText).sorted().toList());
        // Sequences 1 and 2 now exist for the group, so the maximum is 2.
        assertEquals(2, responseDao.findMaxSequenceResponseForGroup(groupUuid));

        // A test study is removed with its responses; the copy keeps its own.
        long responses = responseDao.count();
        studyService.deleteLocalStudy(study.getId());
        // Deleting the test study removes its three responses outright, while the copy keeps its
        // own three.
        assertEquals(responses - 3, responseDao.count());
    }

    @Test
    void userIsFoundByLoginAndLoginsAreUnique() {
        UserDto admin = inTransaction(() -> new UserMapper().toDto(client.bean(UserDao.class).findUserByLogin(ADMIN)));
        assertEquals(ADMIN, admin.getLogin());
        assertTrue(admin.isAdmin() && admin.isActive());
        assertTrue(admin.getManagers().isEmpty());

        User twin = new User();
        twin.setLogin(ADMIN);
        // A second user with the same login breaks the unique constraint, and Spring reports it as
        // DataIntegrityViolationException.
        assertThrows(DataIntegrityViolationException.class, () -> client.bean(UserDao.class).save(twin));
    }

    private static Response saveResponse(Study study, String questionName, int sequence, String value) {
        Response response = new Response(sequence);
        response.setStudy(study);
        response.setQuestionName(questionName);
        response.setValue(value);
        return client.bean(ResponseDao.class).save(response);
    }

    private static String asText(ResponseDto response) {
        return response.getQuestionName() + " " + response.getSequenceNumber() + " " + response.getValue();
    }

    private static <T> T inTransaction(Supplier<T> work) {
        // Runs the work in one transaction of the client's transaction manager and returns its
        // result.
        return new TransactionTemplate(client.bean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    /**
     * A catalog as the server sends it: a code list, a theme with a multi-valued group of a
     * numeric question (long formula, linked to the code list) and a comment, and a study type.
     */
    private static CatalogVersionDto catalog(CatalogStatus status, long version) {
        ReferenceDataSetDto codes = new ReferenceDataSetDto();
        codes.setUuid(uuid());
        codes.setName("cultures");
        codes.setDisplayName("Cultures");
        codes.setPosition(1);
        codes.setReferenceData(List.of(referenceData("ble", 1), referenceData("orge", 2)));

        QuestionDto surface = question("surface", 1, QuestionType.NUMERIC);
        // "1 + 1 " is 6 characters, and repeating it 1000 times gives a 6000-character formula
        // that must survive saving and reading back.
        surface.setFormula("1 + 1 ".repeat(1000));
        surface.setGroovyType(BigDecimal.class.getName());
        surface.setMandatory(true);
        surface.setReferenceDataSetUuid(codes.getUuid());
        QuestionGroupDto group = new QuestionGroupDto();
        group.setUuid(uuid());
        group.setName("parcelles");
        group.setDisplayName("Parcelles");
        group.setPosition(1);
        group.setColumnCount(2);
        group.setQuestionGroupType(QuestionGroupType.MULTI_VALUED);
        group.setQuestions(List.of(surface, question("comment", 2, QuestionType.COMMENT)));
        ThemeDto theme = new ThemeDto();
        theme.setUuid(uuid());
        theme.setName("cultures");
        theme.setDisplayName("Cultures");
        theme.setPosition(1);
        theme.setQuestionGroups(List.of(group));

        StudyTypeContentDto content = new StudyTypeContentDto();
        content.setQuestionName("surface");
        StudyTypeDto studyType = new StudyTypeDto();
        studyType.setUuid(uuid());
        // The identifier includes the version, so the study type of each catalog built here has
        // its own identifier.
        studyType.setIdentifier("Diagnostic " + version);
        studyType.setReportHash("ab".repeat(32));
        studyType.setContents(List.of(content));

        CatalogVersionDto catalog = new CatalogVersionDto();
        catalog.setUuid(uuid());
        catalog.setStatus(status);
        catalog.setVersion(version);
        catalog.setReferenceDatas(List.of(codes));
        catalog.setThemes(List.of(theme));
        catalog.setStudyTypes(List.of(studyType));
        return catalog;
    }

    private static QuestionDto question(String name, int position, QuestionType type) {
        QuestionDto question = new QuestionDto();
        question.setUuid(uuid());
        question.setName(name);
        question.setDisplayName(name.toUpperCase());
        question.setPosition(position);
        question.setQuestionType(type);
        question.setMandatory(false);
        return question;
    }

    private static ReferenceDataDto referenceData(String name, int position) {
        ReferenceDataDto data = new ReferenceDataDto();
        data.setUuid(uuid());
        data.setName(name);
        data.setDisplayName(name.toUpperCase());
        data.setPosition(position);
        return data;
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }
}
