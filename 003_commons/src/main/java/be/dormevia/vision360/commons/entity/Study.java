/*
 * Maps a study to the database. A study belongs to one study type and has an author user and an
 * optional farm. It owns its responses, which the database removes along with it. Both
 * constructors start a study as PENDING and CREATED_IN_LOCAL, dated today. getResponsesOf reads
 * the lazily loaded responses to pick out the answers to chosen questions. The uuid and audit
 * fields come from Vision360Entity.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

import org.springframework.lang.NonNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Entity
@ToString
@Data
@EqualsAndHashCode(callSuper = false)
public class Study extends Vision360Entity{


    private static final String DB_SEQUENCE_NAME = "study_id_seq";

    @Id
    @GeneratedValue(strategy=SEQUENCE, generator=DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;


    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "study_type_id", referencedColumnName = "id")
    @NonNull
    private StudyType studyType;

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "author_login", referencedColumnName = "login")
    @NonNull
    private User author;

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "farm_id", referencedColumnName = "id")
    @ToString.Exclude
    private Farm farm;

    @Basic
    @Column(name = "minimal_catalog_version")
    private long minimalCatalogVersion;

    /**
     * The JPA provider raises this counter on each update for optimistic locking; it is separate
     * from the plain version field below.
     */
    @Version
    @Column(name = "technical_version")
    private long technicalVersion;

    @Basic
    private long version;

    @Basic
    @Column(name = "version_on_server")
    private long versionOnServer;

    @Basic
    @NonNull
    @Column(name = "date")
    private LocalDate creationDate;

    @Basic
    @Enumerated(EnumType.STRING)
    private StudyStatus status;

    @Basic
    @Enumerated(EnumType.STRING)
    private StudySyncStatus sync;

    @Basic
    @Enumerated(EnumType.STRING)
    private StudyScope scope;

    /**
     * Deleting a study also deletes its responses. There is no setter, so callers change the list
     * returned by the getter. It starts empty so that getResponsesOf works on a new study.
     */
    @OneToMany(mappedBy = "study", fetch = LAZY, cascade = CascadeType.REMOVE)
    @Setter(AccessLevel.NONE)
    private Collection<Response> responses = new ArrayList<>();

    /**
     * The uuid stays null here until getUuid first creates a random one.
     */
    public Study() {
        super();
        status = StudyStatus.PENDING;
        sync = StudySyncStatus.CREATED_IN_LOCAL;
        creationDate = LocalDate.now();
    }

    /**
     * A blank uuid is replaced by a random one in the parent constructor.
     */
    public Study(String uuid) {
        super(uuid);
        status = StudyStatus.PENDING;
        sync = StudySyncStatus.CREATED_IN_LOCAL;
        creationDate = LocalDate.now();
    }

    /**
     * Returns a new list sorted by sequence number. For example, with names {q1, q3} and responses
     * q2 (seq 1), q3 (seq 2) and q1 (seq 5), it gives [q3, q1].
     */
    public List<Response> getResponsesOf(@NonNull Collection<String> questionNames) {
        return responses.stream()
                .filter(response -> questionNames.contains(response.getQuestionName()))
                .sorted(Comparator.comparing(Response::getSequenceNumber))
                .collect(Collectors.toList());
    }

}
