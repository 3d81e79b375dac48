/*
 * Transfer form of a question, matching the Question entity's columns without its id, group link
 * or catalog uuid.
 */
package be.dormevia.vision360.commons.dto;

import be.dormevia.vision360.commons.enumeration.QuestionType;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionDto extends Vision360Dto {
	private String name;
	private String displayName;
	private Integer position;
	private QuestionType questionType;
	private String validationRules;
	private String formula;
	private String applyStyleOnFormulaResult;
	private String groovyType;
	/**
	 * A boxed Boolean, so it may be null here, while the entity starts at FALSE.
	 */
	private Boolean mandatory;
	private String referenceDataSetUuid;
}
