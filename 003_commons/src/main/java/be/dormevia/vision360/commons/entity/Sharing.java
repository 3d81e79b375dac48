/*
 * Records that an assigner user shared a study with an assignee user at a given access right,
 * stored in the sharing table. The study is referenced by its uuid string rather than by a
 * relation. Lombok's equals and hashCode cover every field declared here, including both users,
 * but no superclass fields.
 */
package be.dormevia.vision360.commons.entity;

import be.dormevia.vision360.commons.enumeration.AccessRight;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing the sharing of a study with a user.
 *
 */
@Entity(name = "sharing")
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class Sharing extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "sharing_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @Column(name = "study_uuid")
    private String studyUuid;

    /**
     * Both user links are many-to-one, so JPA fetches them eagerly by default. They join on the
     * user's id through assignee_id and assigner_id.
     */
    @ManyToOne
    @JoinColumn(name = "assignee_id", referencedColumnName = "id")
    private User assignee;

    @ManyToOne
    @JoinColumn(name = "assigner_id", referencedColumnName = "id")
    private User assigner;

    /**
     * New sharings default to read-only. The enum constant's name is stored as text, so renaming a
     * constant leaves existing rows unreadable.
     */
    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "access_right")
    private AccessRight accessRight = AccessRight.READ_ONLY;
}
