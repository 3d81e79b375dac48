/*
 * Maps a theme of a catalog version to the theme table, and reaches its QuestionGroup rows through
 * their theme field. Removing a theme through the entity manager cascades the remove to those
 * groups. THEME_POSITION_COMPARATOR sorts by position with null read as 0. For example, positions
 * 2, null and -1 sort as -1, null, 2. Themes with equal keys keep their input order under a stable
 * sort such as List.sort.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a theme of a catalog version. Deleting a theme deletes its question groups.
 */
@Entity(name = "theme")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class Theme extends Vision360Entity implements BaseTheme {

    /**
     * Themes in ascending position; a null position counts as 0.
     */
    public static final Comparator<Theme> THEME_POSITION_COMPARATOR =
            Comparator.comparingInt(t -> t.getPosition() == null ? 0 : t.getPosition());

    private static final String DB_SEQUENCE_NAME = "theme_id_seq";

    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @ToString.Include
    private String name;

    @Basic
    @Column(name = "display_name")
    private String displayName;

    /**
     * Included in toString next to name, so a logged theme shows where it sorts.
     */
    @Basic
    @ToString.Include
    private Integer position;

    /**
     * Lazy link to the owning catalog version, loaded only on first access.
     */
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "catalog_version_id")
    private CatalogVersion catalogVersion;

    /**
     * No setter keeps this list the only instance. A group only belongs to the theme once its own
     * theme field is set, because mappedBy makes that side the owner.
     */
    @OneToMany(mappedBy = "theme", fetch = LAZY, cascade = CascadeType.REMOVE)
    @Setter(AccessLevel.NONE)
    private Collection<QuestionGroup> questionGroups = new ArrayList<>();

    public Theme() {
        super();
    }

    public Theme(String uuid) {
        super(uuid);
    }
}
