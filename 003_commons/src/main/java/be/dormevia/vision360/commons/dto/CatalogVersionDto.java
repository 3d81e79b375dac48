/*
 * Holds a full catalog version: its reference identity plus study types, themes and reference data
 * sets, with each theme nesting question groups and questions. refreshAllUuids gives the version a
 * uuid chosen by the caller and every nested element a fresh random one, while keeping each
 * question pointing at the right reference data set. getQuestionNames merges the question names of
 * all themes.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CatalogVersionDto extends CatalogVersionRefDto {
	
	private Collection<StudyTypeDto> studyTypes;
	private Collection<ThemeDto> themes;
	private Collection<ReferenceDataSetDto> referenceDatas;
	
	/**
	 * Copies only uuid, version and status from the reference; the three collections stay null
	 * until they are set.
	 */
	public CatalogVersionDto(CatalogVersionRefDto refDto) {
		this.setUuid(refDto.getUuid());
		this.setVersion(refDto.getVersion());
		this.setStatus(refDto.getStatus());
		
	}

	public void refreshAllUuids(String catalogVersionUuid) {
		this.setUuid(catalogVersionUuid);
		// Maps each reference data set's old uuid to its new one so that questions can be
		// repointed below; this map must be filled before the theme loop runs.
		Map<String, String> old2newRefDataSetUuid = new HashMap<String, String>();
		for (ReferenceDataSetDto referenceDataSetDto : CollectionUtils.emptyIfNull(this.referenceDatas)) {
			String newUuid = UUID.randomUUID().toString();
			old2newRefDataSetUuid.put(referenceDataSetDto.getUuid(), newUuid);
			referenceDataSetDto.setUuid(newUuid);
			
			for (ReferenceDataDto referenceDataDto : CollectionUtils.emptyIfNull(referenceDataSetDto.getReferenceData())) {
				referenceDataDto.setUuid(UUID.randomUUID().toString());
			}
		}

		for (StudyTypeDto studyTypeDto : CollectionUtils.emptyIfNull(this.studyTypes)) {
			studyTypeDto.setUuid(UUID.randomUUID().toString());
		}

		for (ThemeDto themeDto : CollectionUtils.emptyIfNull(this.themes)) {
			themeDto.setUuid(UUID.randomUUID().toString());
			for (QuestionGroupDto questionGroupDto : CollectionUtils.emptyIfNull(themeDto.getQuestionGroups())) {
				questionGroupDto.setUuid(UUID.randomUUID().toString());
				for (QuestionDto questionDto : CollectionUtils.emptyIfNull(questionGroupDto.getQuestions())) {
					questionDto.setUuid(UUID.randomUUID().toString());
					if (StringUtils.isNotBlank(questionDto.getReferenceDataSetUuid())){
						// The question's set uuid must name a set in this catalog's
						// referenceDatas, or the lookup returns null and that null is stored.
						questionDto.setReferenceDataSetUuid(old2newRefDataSetUuid.get(questionDto.getReferenceDataSetUuid()));
					}
				}
			}
		}
	}

	/**
	 * extract all questionNames from all themes of the current catalogVersion 
	 * @return The set of all questionNames for this catalogVersion
	 */
	public Set<String> getQuestionNames() {
		// A HashSet merges names repeated across themes; with null or empty themes the result is
		// an empty set.
		Set<String> result = new HashSet<>();
		for (ThemeDto themeDto : CollectionUtils.emptyIfNull(this.themes)) {
			result.addAll(themeDto.getQuestionNames());
		}
		return result;
	}
	
	
}
