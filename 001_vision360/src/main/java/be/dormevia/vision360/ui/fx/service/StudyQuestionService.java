/*
 * Builds the rows of a theme's question groups from a study's responses, turning each stored
 * answer, or a blank placeholder where none exists, into a typed response fx that the group holds
 * by row and sequence. For each group the responses of all its questions are fetched once, their
 * sequence numbers define the rows, and every question gets a cell in every row. Each editable
 * cell gets a save handler that passes the new value to
 * StudyResponseService.createOrUpdateResponse. That method updates the stored response when the fx
 * has an ID, and otherwise creates one and copies its ID and UUID back. The fill method must run
 * inside a transaction the caller has already opened.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.ThemeFx;
import be.dormevia.vision360.ui.fx.model.form.BooleanStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.DateStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.DropdownStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.NumericStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StringStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers every public method; fillQuestionsForTheme overrides it with
 * MANDATORY, so it joins the caller's transaction and fails if none is active.
 */
@Service
@Transactional
public class StudyQuestionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StudyQuestionService.class);

	private final StudyDao studyDao;
	private final QuestionDao questionDao;
	/**
	 * Captured by the save handlers, which run later when the user edits a cell, not while the
	 * theme is being filled.
	 */
	private final StudyResponseService studyResponseService;
	private final ApplicationState state;
	private final ReferenceDataSetDao referenceDataSetDao;

	public StudyQuestionService(StudyDao studyDao, QuestionDao questionDao, StudyResponseService studyResponseService,
	    ApplicationState state, ReferenceDataSetDao referenceDataSetDao) {
		this.studyDao = studyDao;
		this.questionDao = questionDao;
		this.studyResponseService = studyResponseService;
		this.state = state;
		this.referenceDataSetDao = referenceDataSetDao;
	}

	/**
	 * Fills the question groups of the theme with the responses of the study, one row per response sequence.
	 *
	 * @param themeFx The theme to work on
	 * @param study the study object
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	public void fillQuestionsForTheme(ThemeFx themeFx, Study study) {
		// emptyIfNull lets a theme with a null group collection build nothing instead of failing.
		for (final QuestionGroupFx questionGroupFx : CollectionUtils.emptyIfNull(themeFx.questionGroupFxesProperty())) {

			// Sequences are collected across all questions of the group, so a sequence answered by
			// only one question still yields a full row for every question. They are kept in
			// ascending order, the order of the rows.
			final Set<Integer> availableSequences = new TreeSet<>();

			// A single lookup for the whole group; the per-cell filter below searches this list
			// instead of asking the study again for each cell.
			final List<Response> allResponsesToAllQuestionsOfGroup =
			    study.getResponsesOf(questionGroupFx.getStudyQuestions().stream().map(QuestionFx::getName).collect(Collectors.toList()));

			for (Response response : CollectionUtils.emptyIfNull(allResponsesToAllQuestionsOfGroup)) {
				availableSequences.add(response.getSequenceNumber());
			}

			// A group that is not MULTI_VALUED and has no answers still gets one empty row with
			// sequence 1; a MULTI_VALUED group with no answers gets zero rows.
			if (availableSequences.isEmpty() && questionGroupFx.getQuestionGroupType() != QuestionGroupType.MULTI_VALUED) {
				// create default response sequence if no response sequence present for the question group
				availableSequences.add(1);
			}

			// The row index is positional and ignores gaps in sequence numbers: sequences {2, 5}
			// become rows 0 and 1.
			int zeroBasedRow = 0;

			for (Integer sequence : availableSequences) {

				for (QuestionFx questionFx : CollectionUtils.emptyIfNull(questionGroupFx.getStudyQuestions())) {

					// Matches on both question name and sequence; if several responses share them,
					// only the first in list order is used.
					Optional<Response> response = allResponsesToAllQuestionsOfGroup.stream().filter(
					    r -> r.getQuestionName().equals(questionFx.getName()) && r.getSequenceNumber() == sequence).findFirst();

					StudyResponseFx<?> studyResponseFx = null;

					// A cell without a stored response gets a new Response that has no ID, so its
					// first save takes the create path of createOrUpdateResponse. The starting
					// value depends on the type: booleans start as "false", dates as null, strings
					// as "", and numeric and dropdown cells leave it unset.
					switch (questionFx.getQuestionType()) {

						case BOOLEAN:
							BooleanStudyResponseFx booleanStudyResponseFx;
							if (response.isPresent()) {
								booleanStudyResponseFx = new BooleanStudyResponseFx(questionFx, response.get());
							} else {
								Response newResponse = new Response(sequence);
								newResponse.setStudy(study);
								newResponse.setValue(Boolean.FALSE.toString());
								newResponse.setQuestionName(questionFx.getName());
								booleanStudyResponseFx = new BooleanStudyResponseFx(questionFx, newResponse);
							}
							// The lambda captures this cell, so each handler saves only its own
							// question and sequence.
							booleanStudyResponseFx.setSaveHandler((value) -> studyResponseService.createOrUpdateResponse(value,
							    booleanStudyResponseFx));
							studyResponseFx = booleanStudyResponseFx;
							break;
						case DATEPICKER:
							DateStudyResponseFx dateStudyResponseFx;
							if (response.isPresent()) {
								dateStudyResponseFx = new DateStudyResponseFx(questionFx, response.get());
							} else {
								Response newResponse = new Response(sequence);
								newResponse.setStudy(study);
								newResponse.setValue(null);
								newResponse.setQuestionName(questionFx.getName());
								dateStudyResponseFx = new DateStudyResponseFx(questionFx, newResponse);
							}
							dateStudyResponseFx.setSaveHandler((value) -> studyResponseService.createOrUpdateResponse(value,
							    dateStudyResponseFx));
							studyResponseFx = dateStudyResponseFx;
							break;
						case SHORT_STRING:
						case LONG_STRING:
						case COMMENT:
							StringStudyResponseFx stringStudyResponseFx;
							if (response.isPresent()) {
								stringStudyResponseFx = new StringStudyResponseFx(questionFx, response.get());
							} else {
								Response newResponse = new Response(sequence);
								newResponse.setStudy(study);
								newResponse.setValue("");
								newResponse.setQuestionName(questionFx.getName());
								stringStudyResponseFx = new StringStudyResponseFx(questionFx, newResponse);
							}
							stringStudyResponseFx.setSaveHandler((value) -> studyResponseService.createOrUpdateResponse(value,
							    stringStudyResponseFx));
							studyResponseFx = stringStudyResponseFx;
							break;
						case NUMERIC:
							NumericStudyResponseFx numericStudyResponseFx;
							if (response.isPresent()) {
								numericStudyResponseFx = new NumericStudyResponseFx(questionFx, response.get());
							} else {
								Response newResponse = new Response(sequence);
								newResponse.setStudy(study);
								newResponse.setQuestionName(questionFx.getName());
								numericStudyResponseFx = new NumericStudyResponseFx(questionFx, newResponse);
							}
							numericStudyResponseFx.setSaveHandler((value) -> studyResponseService.createOrUpdateResponse(value,
							    numericStudyResponseFx));
							studyResponseFx = numericStudyResponseFx;
							break;
						case DROPDOWN:
							DropdownStudyResponseFx dropdownStudyResponseFx;
							if (response.isPresent()) {
								dropdownStudyResponseFx = new DropdownStudyResponseFx(questionFx, response.get());
							} else {
								Response newResponse = new Response(sequence);
								newResponse.setStudy(study);
								newResponse.setQuestionName(questionFx.getName());
								dropdownStudyResponseFx = new DropdownStudyResponseFx(questionFx, newResponse);
							}
							dropdownStudyResponseFx.setSaveHandler((value) -> studyResponseService.createOrUpdateResponse(value,
							    dropdownStudyResponseFx));
							studyResponseFx = dropdownStudyResponseFx;
							break;
						// Computed cell types never look up a stored response and get no save
						// handler; they receive the row index, which StudyResponseService
						// documents as used by formulas.
						case FORMULA:
						case SCRIPT:
						case LINEAR_GAUGE:
						case FUEL_GAUGE:
						case LINEAR_CHART:
						case RADAR_CHART:
						case PIE_CHART:
							// Computed items: no stored response is looked up
							Response newResponse = new Response(sequence);
							newResponse.setStudy(study);
							newResponse.setQuestionName(questionFx.getName());
							studyResponseFx = new FormulaStudyResponseFx(questionFx, newResponse, zeroBasedRow);
							break;
						// Question types not listed produce no cell, so that question is left
						// without an entry in the row.
						default:
							break;
					}

					// Guards against the default branch, where no cell was built.
					if (studyResponseFx != null) {
						questionGroupFx.addResponse(zeroBasedRow, sequence, studyResponseFx);
					}
				}
				// Incremented once per sequence, after all of its questions, so every cell in a
				// row shares the same index.
				zeroBasedRow++;
			}
		}

		LOGGER.debug("Theme {} is built !", themeFx.getDisplayName());
	}

	/**
	 * Returns true if the study sent in parameter is editable. False otherwise.
	 *
	 * @param study The study
	 *
	 * @return True if the study status is <b>PENDING</b> and <code>StudySyncStatus != OUT_OF_SYNC</code> and the current connected user is the study author.
	 */
	private boolean isThemeEditable(Study study) {
		// The login comparison dereferences both the study author and the current user, so a null
		// for either throws a NullPointerException rather than returning false.
		return StudyStatus.PENDING.equals(study.getStatus()) &&
			!StudySyncStatus.OUT_OF_SYNC.equals(study.getSync()) &&
			study.getAuthor().getLogin().equals(state.getCurrentUser().getLogin());
	}
}
