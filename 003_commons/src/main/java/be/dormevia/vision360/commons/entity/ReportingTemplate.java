package be.dormevia.vision360.commons.entity;

import static javax.persistence.GenerationType.SEQUENCE;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a report template archive (zip), found by the hash of its content. Study
 * types refer to it by that hash.
 */
@Entity(name = "reporting_template")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class ReportingTemplate extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "reporting_template_id_seq";

    private static final int PRETTY_HASH_LENGTH = 8;

    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @Column(unique = true)
    @ToString.Include
    private String hash;

    @Lob
    private byte[] data;

    public ReportingTemplate() {
        super();
    }

    public ReportingTemplate(String uuid) {
        super(uuid);
    }

    /**
     * Short form of the hash for display: its first characters, or an empty string without hash.
     */
    public String prettyHash() {
        return StringUtils.left(StringUtils.defaultString(hash), PRETTY_HASH_LENGTH);
    }
}
