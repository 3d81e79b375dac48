/*
 * Maps a farm to the farm table, with its registration number, active flag, official and mailing
 * addresses, contact details and server version, and exposes the studies that refer to it.
 * Lombok's @Data adds accessors plus equals and hashCode over every field of this class except
 * studies. Superclass fields are left out of equality, and toString prints each field marked for
 * inclusion.
 */
package be.dormevia.vision360.commons.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Data
@ToString(onlyExplicitlyIncluded = true)
public class Farm extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "farm_id_seq";

    /**
     * Ids are drawn from farm_id_seq and reserved 25 at a time.
     */
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = DB_SEQUENCE_NAME)
    @Id
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    @ToString.Include
    private Long id;

    @Basic
    @ToString.Include
    private String siren;

    @Basic
    @ToString.Include
    private Boolean active;

    @Basic
    @Column(name = "sync_timestamp")
    @ToString.Include
    private LocalDateTime syncTimestamp;

    @Basic
    @ToString.Include
    private String name;

    @Basic
    @Column(name = "legal_form")
    @ToString.Include
    private String legalForm;

    @Basic
    @Column(name = "official_recipient")
    @ToString.Include
    private String officialRecipient;

    @Basic
    @Column(name = "official_street")
    @ToString.Include
    private String officialStreet;

    @Basic
    @Column(name = "official_additional_info")
    @ToString.Include
    private String officialAdditionalInfo;

    @Basic
    @Column(name = "official_postal_code")
    @ToString.Include
    private String officialPostalCode;

    @Basic
    @Column(name = "official_locality")
    @ToString.Include
    private String officialLocality;

    @Basic
    @Column(name = "mailing_recipient")
    @ToString.Include
    private String mailingRecipient;

    @Basic
    @Column(name = "mailing_street")
    @ToString.Include
    private String mailingStreet;

    @Basic
    @Column(name = "mailing_additional_info")
    @ToString.Include
    private String mailingAdditionalInfo;

    @Basic
    @Column(name = "mailing_postal_code")
    @ToString.Include
    private String mailingPostalCode;

    @Basic
    @Column(name = "mailing_locality")
    @ToString.Include
    private String mailingLocality;

    @Basic
    @ToString.Include
    private String phone;

    @Basic
    @Column(name = "mobile_phone")
    @ToString.Include
    private String mobilePhone;

    @Basic
    @ToString.Include
    private String email;

    /**
     * Here the field named version is JPA's optimistic-lock counter, raised on each update, and a
     * write with a stale value is rejected. Because version and id both feed equals and hashCode,
     * a Farm's hash changes after it is persisted or updated. Do not keep a Farm in a hash-based
     * collection across those steps.
     */
    @Version
    @ToString.Include
    private long version;

    /**
     * This is a plain column that JPA does not increment, so it holds only what callers set.
     */
    @Basic
    @Column(name = "version_on_server")
    @ToString.Include
    private long versionOnServer;

    /**
     * This is part of toString, so printing a Farm reads this lazily loaded collection. Only
     * Study's farm reference is persisted. Equality leaves it out, as Study's toString leaves out
     * its farm, so neither recurses into the other.
     */
    @OneToMany(mappedBy = "farm", fetch = FetchType.LAZY)
    @ToString.Include
    @EqualsAndHashCode.Exclude
    private Collection<Study> studies = new ArrayList<>();

    /**
     * Both constructors make a new farm active, whether or not a uuid is given.
     */
    public Farm() {
        this.active = true;
    }

    public Farm(final String uuid) {
        super(uuid);
        this.active = true;
    }
}
