/*
 * Transfer form of a question group, which carries its questions nested inside it instead of a
 * link to its theme.
 */
package be.dormevia.vision360.commons.dto;

import be.dormevia.vision360.commons.enumeration.QuestionGroupType;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionGroupDto extends Vision360Dto {
	private String name;
	private String displayName;
	private Integer position;
	private Integer columnCount;
	private QuestionGroupType questionGroupType;
	/**
	 * May be null; ThemeDto.getQuestionNames treats a null collection as empty.
	 */
	private Collection<QuestionDto> questions;
}
