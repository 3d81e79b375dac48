/*
 * Maps one question name attached to a study type, together with a flag stored in the
 * automatic_selection column. Unlike the other entities, it does not extend Vision360Entity, so it
 * has no uuid or audit columns.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Data;
import lombok.ToString;

@Data
@Entity(name = "study_type_content")
public class StudyTypeContent {


	private static final String DB_SEQUENCE_NAME = "study_type_content_id_seq";
	@Id
	@GeneratedValue(strategy=SEQUENCE, generator=DB_SEQUENCE_NAME)
	@SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
	private Long id;


	@ManyToOne(fetch = LAZY)
	@JoinColumn(name = "study_type_id")
	@ToString.Exclude
	private StudyType studyType;

	@Basic
	@Column(name = "question_name")
	private String questionName;

	@Basic
	@Column(name = "automatic_selection")
	private boolean immplicitSelection;
}
