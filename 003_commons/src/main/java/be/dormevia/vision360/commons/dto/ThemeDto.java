/*
 * Transfer form of a theme, holding its question groups, which in turn hold their questions. It
 * can also collect every question name across those groups into a set.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
public class ThemeDto extends Vision360Dto {
	private String name;
	private String displayName;
	private Integer position;
	private Collection<QuestionGroupDto> questionGroups;

	/**
	 * The names of the questions of all groups of this theme; null groups give an empty set.
	 */
	public Set<String> getQuestionNames() {
		Set<String> result = new HashSet<>();
		// emptyIfNull guards both levels, so a group with null questions adds nothing. Duplicate
		// names collapse in the set, and a null name is kept as a null element.
		for (QuestionGroupDto questionGroupDto : CollectionUtils.emptyIfNull(this.questionGroups)) {
			for (QuestionDto questionDto : CollectionUtils.emptyIfNull(questionGroupDto.getQuestions())) {
				result.add(questionDto.getName());
			}
		}
		return result;
	}
}
