package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.dao.ResponseDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.exception.InvalidStatusException;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.form.BooleanStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.DateStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.DropdownStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.NumericStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StringStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StudyResponseService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StudyResponseService.class);

	private final ResponseDao responseDao;
	private final StudyDao studyDao;
	private final StudyResponseService studyResponseServiceProxy;
	private final StudyEditableCheckHelper studyEditableCheckHelper;

	public StudyResponseService(ResponseDao responseDao, StudyDao studyDao,
	    @Lazy StudyResponseService studyResponseServiceProxy, StudyEditableCheckHelper studyEditableCheckHelper) {
		this.responseDao = responseDao;
		this.studyDao = studyDao;
		this.studyResponseServiceProxy = studyResponseServiceProxy;
		this.studyEditableCheckHelper = studyEditableCheckHelper;
	}

	/**
	 * Creates a response to the question of the provided response fx inside its study.
	 *
	 * @param value           The response value
	 * @param studyResponseFx The response fx holding the question and the study
	 *
	 * @return The {@link Response} instance
	 *
	 * @throws InvalidStatusException If the study is not editable
	 */
	private Response createStudyResponse(String value, StudyResponseFx<?> studyResponseFx) {

		// orElseThrow() with no argument throws NoSuchElementException when the study id is
		// unknown.
		Study study = studyDao.findById(studyResponseFx.getStudyId()).orElseThrow();

		if (studyEditableCheckHelper.isEditable(study.getAuthor().getLogin(), study.getStatus(), study.getSync())) {

			// The first edit of a study that is in sync with central marks it as modified locally.
			// Any other sync status is left unchanged.
			if (StudySyncStatus.SYNC_WITH_CENTRAL.equals(study.getSync())) {
				study.setSync(StudySyncStatus.MODIFIED_IN_LOCAL);
			}

			Response response = new Response(studyResponseFx.getSequenceNumber());
			// Null, empty and whitespace-only values are all stored as an empty string.
			response.setValue(StringUtils.isNotBlank(value) ? value : "");
			response.setQuestionName(studyResponseFx.getQuestionFx().getName());
			response.setStudy(study);

			// The saved entity is returned so the caller can copy its generated id and uuid onto
			// the response fx.
			return responseDao.save(response);
		}
		// A study that is not editable never gets a response created; the exception propagates to
		// the save handler's caller.
		throw new InvalidStatusException(String.format("Response in study with id %d cannot be created since it's not editable", study.getId()));
	}

	/**
	 * Updates the value of a response of the given study
	 *
	 * @param studyId ID of the study to modify
	 * @param responseId ID of the response to modify
	 * @param value      String value of the response
	 */
	private void updateResponseValue(long studyId, long responseId, String value) {

		Study study = studyDao.findById(studyId)
			.orElseThrow(() -> new RuntimeException("Study not found studyId=" + studyId));

		// Updates follow the same editability and sync-status rules as creation.
		if (studyEditableCheckHelper.isEditable(study.getAuthor().getLogin(), study.getStatus(), study.getSync())) {
			if (StudySyncStatus.SYNC_WITH_CENTRAL.equals(study.getSync())) {
				study.setSync(StudySyncStatus.MODIFIED_IN_LOCAL);
			}
			responseDao.updateResponseValue(responseId, value);
		} else {
			throw new InvalidStatusException(String.format("Response in study with id %d cannot be updated since it's not editable", study.getId()));
		}
	}

	/**
	 * Creates or updates a response in the database.
	 *
	 * @param value         The new response value
	 * @param studyResponseFx The corresponding response fx object
	 */
	public void createOrUpdateResponse(String value, StudyResponseFx studyResponseFx) {

		// BooleanUtils.isFalse is true only for Boolean.FALSE, so a null editable flag does not
		// block the save.
		if (BooleanUtils.isFalse(studyResponseFx.getQuestionFx().isEditable())) {
			LOGGER.info("Please, do not update a response in a non-editable study !");
			return;
		}

		// A non-null id means the response already exists and is updated in place.
		if (studyResponseFx.getId() != null) {
			LOGGER.debug("Mise à jour de la valeur '{}' pour la question '{}' in study {}", value,
			    studyResponseFx.getQuestionFx().getName(), studyResponseFx.getStudyId());

			// Blank values are normalised to an empty string here. On the create path,
			// createStudyResponse normalises them.
			updateResponseValue(studyResponseFx.getStudyId(), studyResponseFx.getId(), StringUtils.isNotBlank(value) ? value : "");
		} else {
			// The responseFx has no ID. It has never been saved
			LOGGER.debug("Création de la nouvelle valeur '{}' pour la question '{}'", value,
			    studyResponseFx.getQuestionFx().getName());
			Response response = createStudyResponse(value, studyResponseFx);
			// Copying the id back makes the next save from the same cell an update instead of a
			// second insert.
			studyResponseFx.setId(response.getId());
			studyResponseFx.setUuid(response.getUuid());
		}
	}

	/**
	 * Creates a new StudyResponseFx instance according to the question type
	 *
	 * @param question       The question FX instance
	 * @param sequence       The sequence to initialize for this item
	 * @param zeroBasedRowNumber The 0 based row number (used by formulas)
	 *
	 * @return The {@link StudyResponseFx} instance, or null for an unsupported question type
	 */
	public StudyResponseFx<?> createStudyResponse(QuestionFx question, int sequence, int zeroBasedRowNumber) {

		// The study is resolved through the question's group and theme by uuid, so the question
		// must already be attached to a theme.
		Study study = studyDao.findStudyByUuid(question.getQuestionGroupFx().getThemeFx().getStudyUuid());
		Response newResponse = new Response(sequence);
		newResponse.setStudy(study);
		newResponse.setQuestionName(question.getName());

		switch (question.getQuestionType()) {

			case BOOLEAN:
				BooleanStudyResponseFx booleanStudyResponseFx = new BooleanStudyResponseFx(question, newResponse);
				booleanStudyResponseFx.setSaveHandler(
				    (value) -> studyResponseServiceProxy.createOrUpdateResponse(value, booleanStudyResponseFx));
				return booleanStudyResponseFx;
			case SHORT_STRING:
			case LONG_STRING:
			case COMMENT:
				StringStudyResponseFx stringStudyResponseFx = new StringStudyResponseFx(question, newResponse);
				stringStudyResponseFx.setSaveHandler((value) -> studyResponseServiceProxy.createOrUpdateResponse(value, stringStudyResponseFx));
				return stringStudyResponseFx;
			case NUMERIC:
				NumericStudyResponseFx numericStudyResponseFx = new NumericStudyResponseFx(question, newResponse);
				numericStudyResponseFx.setSaveHandler((value) -> studyResponseServiceProxy.createOrUpdateResponse(value, numericStudyResponseFx));
				return numericStudyResponseFx;
			case DATEPICKER:
				DateStudyResponseFx dateStudyResponseFx = new DateStudyResponseFx(question, newResponse);
				dateStudyResponseFx.setSaveHandler((value) -> studyResponseServiceProxy.createOrUpdateResponse(value, dateStudyResponseFx));
				return dateStudyResponseFx;
			case DROPDOWN:
				DropdownStudyResponseFx dropdownStudyResponseFx = new DropdownStudyResponseFx(question, newResponse);
				dropdownStudyResponseFx.setSaveHandler((value) -> studyResponseServiceProxy.createOrUpdateResponse(value, dropdownStudyResponseFx));
				return dropdownStudyResponseFx;
			case FORMULA:
				// Formula responses get no save handler because their value is computed.
				return new FormulaStudyResponseFx(question, newResponse, zeroBasedRowNumber);
			default:
				// Any other type, including the chart and gauge types, yields null, and callers
				// must check for it.
				LOGGER.error("Invalid question type provided ! Unable to return the corresponding StudyResponseFx.");
				return null;
		}
	}

	/**
	 * Deletes a list of responses from the database. Only the saved responses whose question type has a response in the database are removed;
	 * the others are ignored.
	 *
	 * @param responses The responses to delete
	 */
	public void deleteResponses(List<StudyResponseFx<?>> responses) {
		responses.forEach((r) -> {
			// Unsaved responses (null id) and question types with no stored response are skipped
			// without error.
			if (r.getQuestionFx().getQuestionType().hasResponseInDb() && r.getId() != null) {
				responseDao.deleteById(r.getId());
			}
		});
	}
}
