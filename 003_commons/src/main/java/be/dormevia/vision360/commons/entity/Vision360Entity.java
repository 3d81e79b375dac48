package be.dormevia.vision360.commons.entity;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * AuditingEntityListener fills the audit fields only when JPA auditing is enabled. created_by and
 * updated_by also need an auditor source.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class Vision360Entity implements Serializable {
	

	/**
	 * Chaque entité définit son propre identifiant
	 */
	public abstract Long getId();

	/**
	 * Accès JPA par property : la valeur passe par getUuid et setUuid
	 */
	@Access(AccessType.PROPERTY)
	@Basic
	private String uuid;

	/**
	 * Has no setter. It is written by the listener or by the constructor below.
	 */
	@CreatedDate
	private LocalDateTime creation_date;

	@LastModifiedDate
	private LocalDateTime update_date;

	@CreatedBy
	private String created_by;

	@LastModifiedBy
	private String updated_by;

	public Vision360Entity() {
	}

	/**
	 * Leaves uuid null; getUuid assigns one on first read.
	 */
	public Vision360Entity(LocalDateTime creation_date) {
		this.creation_date = creation_date;
	}

	/**
	 * A null or blank uuid is replaced with a random one.
	 */
	public Vision360Entity(String uuid) {
		this.uuid = (StringUtils.isNotBlank(uuid) ? uuid : UUID.randomUUID().toString());
	}

	/**
	 * Accesseur à la property uuid qui permet d'initalise une nouvelle valeur si
	 * celle-ci est null
	 * 
	 * @return the uuid value
	 */
	public String getUuid() {
		// Reading the uuid assigns a random one. JPA property access therefore stores a uuid even
		// for entities built with the no-arg constructor.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

	/**
	 * Permet de modifier la valeur de uuid. Si un valeur est déjà
	 * initialisé et différente de la valeur proposée, une exception est levée
	 * 
	 * @param uuid
	 * @throw IllegalStateException si on essaye de remplacer une valeur non nulle et
	 *        différente
	 */
	public void setUuid(String uuid) {
		// Setting the same value again is allowed, so JPA can load a row. Once a uuid is set, any
		// different value, including null, throws.
		if (this.uuid != null && !this.uuid.equals(uuid)) {
			throw new IllegalStateException("Uuid can not be changed once initialized");
		}
		this.uuid = uuid;
	}

	public String getCreated_by() {
		return created_by;
	}

	public LocalDateTime getCreation_date() {
		return creation_date;
	}

	public LocalDateTime getUpdate_date() {
		return update_date;
	}

}
