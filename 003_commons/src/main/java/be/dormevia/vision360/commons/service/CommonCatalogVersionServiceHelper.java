/*
 * Copies a catalog version's content from a transfer object into persisted entities, and removes
 * that content again. populateCatalogVersion walks three trees in a fixed order: reference data
 * sets, then themes, then study types. For each tree it saves every parent before its children,
 * and each child is linked to the instance that the repository returned. deleteAllCatalogContent
 * hands only the top-level themes, study types and reference data sets of a version to the
 * repositories. The seven repositories are injected once, and the methods share only those
 * repositories.
 */
package be.dormevia.vision360.commons.service;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.QuestionDto;
import be.dormevia.vision360.commons.dto.QuestionGroupDto;
import be.dormevia.vision360.commons.dto.ReferenceDataDto;
import be.dormevia.vision360.commons.dto.ReferenceDataSetDto;
import be.dormevia.vision360.commons.dto.StudyTypeContentDto;
import be.dormevia.vision360.commons.dto.StudyTypeDto;
import be.dormevia.vision360.commons.dto.ThemeDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.ReferenceData;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.StudyTypeContent;
import be.dormevia.vision360.commons.entity.Theme;

import java.util.Collection;

import static org.apache.commons.collections4.CollectionUtils.emptyIfNull;
import org.springframework.data.repository.CrudRepository;

public class CommonCatalogVersionServiceHelper {

    /**
     * Each repository persists one entity type of the catalog tree, keyed by Long.
     */
    private final CrudRepository<Theme, Long> themeDao;
    private final CrudRepository<QuestionGroup, Long> questionGroupDao;
    private final CrudRepository<Question, Long> questionDao;
    private final CrudRepository<StudyType, Long> studyTypeDao;
    private final CrudRepository<StudyTypeContent, Long> studyTypeContentDao;
    private final CrudRepository<ReferenceDataSet, Long> referenceDataSetDao;
    private final CrudRepository<ReferenceData, Long> referenceDataDao;

    /**
     * The repositories are stored as given, without null checks, so a null one fails only when its
     * save or delete is first reached.
     */
    public CommonCatalogVersionServiceHelper(CrudRepository<Theme, Long> themeDao,
                                       CrudRepository<QuestionGroup, Long> questionGroupDao,
                                       CrudRepository<Question, Long> questionDao,
                                       CrudRepository<StudyType, Long> studyTypeDao,
                                       CrudRepository<StudyTypeContent, Long> studyTypeContentDao,
                                       CrudRepository<ReferenceDataSet, Long> referenceDataSetDao,
                                       CrudRepository<ReferenceData, Long> referenceDataDao) {
        this.themeDao = themeDao;
        this.questionGroupDao = questionGroupDao;
        this.questionDao = questionDao;
        this.studyTypeDao = studyTypeDao;
        this.studyTypeContentDao = studyTypeContentDao;
        this.referenceDataSetDao = referenceDataSetDao;
        this.referenceDataDao = referenceDataDao;
    }

    /**
     * Adds to whatever the version already holds, because nothing here removes existing rows. A
     * null dto throws NullPointerException, while a null collection inside it is simply skipped by
     * emptyIfNull.
     */
    public void populateCatalogVersion(CatalogVersion existingCatalogVersion, CatalogVersionDto dto) {
        createAllReferenceDataSetInCatalogVersion(existingCatalogVersion, dto.getReferenceDatas());
        createAllThemesInCatalogVersion(existingCatalogVersion, dto.getThemes());
        createAllStudyTypesInCatalogVersion(existingCatalogVersion, dto.getStudyTypes());
    }

    /**
     * Builds a three-level tree. For example, 2 themes that each hold 3 question groups of 4
     * questions lead to 2 + 6 + 24 = 32 save calls, all in nested-loop order.
     */
    private void createAllThemesInCatalogVersion(CatalogVersion existingCatalogVersion, Collection<ThemeDto> themes) {
        for (ThemeDto themeDto : emptyIfNull(themes)) {
            Theme theme = new Theme(themeDto.getUuid());
            theme.setName(themeDto.getName());
            theme.setDisplayName(themeDto.getDisplayName());
            theme.setPosition(themeDto.getPosition());
            theme.setCatalogVersion(existingCatalogVersion);
            // The returned instance replaces the local one because a CrudRepository save may hand
            // back a different object. The child groups must point at that persisted instance.
            theme = themeDao.save(theme);
            for (QuestionGroupDto questionGroupDto : emptyIfNull(themeDto.getQuestionGroups())) {
                QuestionGroup questionGroup = new QuestionGroup(questionGroupDto.getUuid());
                questionGroup.setName(questionGroupDto.getName());
                questionGroup.setDisplayName(questionGroupDto.getDisplayName());
                questionGroup.setPosition(questionGroupDto.getPosition());
                questionGroup.setColumnCount(questionGroupDto.getColumnCount());
                questionGroup.setQuestionGroupType(questionGroupDto.getQuestionGroupType());
                questionGroup.setTheme(theme);
                questionGroup = questionGroupDao.save(questionGroup);
                for (QuestionDto questionDto : emptyIfNull(questionGroupDto.getQuestions())) {
                    // Unlike themes and groups, a question also receives the catalog version's
                    // uuid in its constructor. It gets no direct link to the version, only one
                    // through its group.
                    Question question = new Question(questionDto.getUuid(), existingCatalogVersion.getUuid());
                    question.setName(questionDto.getName());
                    question.setDisplayName(questionDto.getDisplayName());
                    question.setPosition(questionDto.getPosition());
                    question.setMandatory(questionDto.getMandatory());
                    // The reference data set is tied only by uuid, not by an entity link, so no
                    // lookup against the sets saved earlier in this call happens here.
                    question.setReferenceDataSetUuid(questionDto.getReferenceDataSetUuid());
                    question.setQuestionType(questionDto.getQuestionType());
                    question.setValidationRules(questionDto.getValidationRules());
                    question.setFormula(questionDto.getFormula());
                    question.setApplyStyleOnFormulaResult(questionDto.getApplyStyleOnFormulaResult());
                    question.setGroovyType(questionDto.getGroovyType());
                    question.setQuestionGroup(questionGroup);
                    // The result is discarded because a question has no children to attach.
                    questionDao.save(question);
                }
            }
        }
    }

    /**
     * Saves each study type under the version, then its content rows, which point back at the
     * saved study type.
     */
    private void createAllStudyTypesInCatalogVersion(CatalogVersion existingCatalogVersion,
                                                     Collection<StudyTypeDto> studyTypes) {
        for (StudyTypeDto studyTypeDto : emptyIfNull(studyTypes)) {
            StudyType studyType = new StudyType(studyTypeDto.getUuid());
            studyType.setIdentifier(studyTypeDto.getIdentifier());
            studyType.setReportHash(studyTypeDto.getReportHash());
            studyType.setCatalogVersion(existingCatalogVersion);
            studyType = studyTypeDao.save(studyType);
            for (StudyTypeContentDto studyTypeContentDto : emptyIfNull(studyTypeDto.getContents())) {
                // Content rows have no uuid from the DTO. They identify a question only by the
                // name string copied next, and nothing here checks that name against the saved
                // questions.
                StudyTypeContent studyTypeContent = new StudyTypeContent();
                studyTypeContent.setQuestionName(studyTypeContentDto.getQuestionName());
                studyTypeContent.setStudyType(studyType);
                studyTypeContentDao.save(studyTypeContent);
            }
        }
    }

    /**
     * This runs first in populateCatalogVersion. It follows the same pattern of saving the set,
     * reusing the returned instance, and then saving each reference data entry linked to it.
     */
    private void createAllReferenceDataSetInCatalogVersion(CatalogVersion existingCatalogVersion,
                                                           Collection<ReferenceDataSetDto> referenceDataSets) {
        for (ReferenceDataSetDto referenceDataSetDto : emptyIfNull(referenceDataSets)) {
            ReferenceDataSet referenceDataSet = new ReferenceDataSet(referenceDataSetDto.getUuid());
            referenceDataSet.setName(referenceDataSetDto.getName());
            referenceDataSet.setDisplayName(referenceDataSetDto.getDisplayName());
            referenceDataSet.setPosition(referenceDataSetDto.getPosition());
            referenceDataSet.setCatalogVersion(existingCatalogVersion);
            referenceDataSet = referenceDataSetDao.save(referenceDataSet);
            for (ReferenceDataDto referenceDataDto : emptyIfNull(referenceDataSetDto.getReferenceData())) {
                ReferenceData referenceData = new ReferenceData(referenceDataDto.getUuid());
                referenceData.setName(referenceDataDto.getName());
                referenceData.setDisplayName(referenceDataDto.getDisplayName());
                referenceData.setPosition(referenceDataDto.getPosition());
                referenceData.setReferenceDataSet(referenceDataSet);
                referenceDataDao.save(referenceData);
            }
        }
    }

    /**
     * Deletes themes, then study types, then reference data sets. Groups, questions, contents and
     * reference data entries are not passed to any repository here. The version itself is not
     * deleted, and its in-memory collections are left unchanged.
     */
    public void deleteAllCatalogContent(CatalogVersion existingCatalogVersion) {
        for (Theme theme : emptyIfNull(existingCatalogVersion.getThemes())) {
            themeDao.delete(theme);
        }
        // A null collection on the version is treated as empty, so a version with no content at
        // all makes no repository calls.
        for (StudyType studyType : emptyIfNull(existingCatalogVersion.getStudyTypes())) {
            studyTypeDao.delete(studyType);
        }
        for (ReferenceDataSet referenceDataSet : emptyIfNull(existingCatalogVersion.getReferenceDataSets())) {
            referenceDataSetDao.delete(referenceDataSet);
        }
    }
}
