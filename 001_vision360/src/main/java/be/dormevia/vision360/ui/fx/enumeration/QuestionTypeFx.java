/*
 * Wraps a QuestionType with a string id and a mandatory-flag setting, with Lombok generating the
 * accessors, equals and hashCode.
 */
package be.dormevia.vision360.ui.fx.enumeration;

import be.dormevia.vision360.commons.enumeration.QuestionType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class QuestionTypeFx {

	private String id;
	private boolean mandatoryFlagAllowed;
	private QuestionType questionType;

	/**
	 * Builds one new wrapper per QuestionType constant, in declaration order, without reading this
	 * instance's fields; the id is the lower-cased toString (for example "ABC" gives "abc"), and
	 * mandatoryFlagAllowed stays false.
	 */
	public List<QuestionTypeFx> getAvailableQuestionTypes() {
		return Arrays.asList(QuestionType.values()).stream().map(questionType -> {
			var questionTypeFx = new QuestionTypeFx();
			questionTypeFx.setQuestionType(questionType);
			questionTypeFx.setId(questionType.toString().toLowerCase());
			return questionTypeFx;
		}).collect(Collectors.toList());
	}
}
