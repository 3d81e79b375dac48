package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.entity.User;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * DAO to allow JPA instantiation of proxy entity reference.
 * A proxy is an "empty" virtual entity - you cannot access it's properties
 * except the ID.
 * The interest is that you can INSERT an entity that needs to reference
 * actual entity, without the need to fetch that entity eagerly
 *
 */
@Component
public class HelperDao {

    /**
     * Injected lazily. The real entity manager is only resolved when a reference is first
     * requested.
     */
    private final EntityManager em;

    public HelperDao(@Lazy EntityManager em) {
        this.em = em;
    }

    /**
     * No select is issued here. If no row has this id, EntityNotFoundException is thrown only when
     * a field other than the id is first read.
     */
    public CatalogVersion getCatalogVersionReference(long id) {
        return em.getReference(CatalogVersion.class, id);
    }

    public Farm getFarmReference(long id) {
        return em.getReference(Farm.class, id);
    }

    public User getUserReference(long id) {
        return em.getReference(User.class, id);
    }

    public StudyType getStudyTypeReference(long id) {
        return em.getReference(StudyType.class, id);
    }

    /**
     * Despite the "Study" prefix in the name, this returns a plain Theme reference.
     */
    public Theme getStudyThemeReference(long id) {
        return em.getReference(Theme.class, id);
    }

    /**
     * Returns a QuestionGroup reference. The sub-theme naming applies only to this method.
     */
    public QuestionGroup getStudySubThemeReference(long id) {
        return em.getReference(QuestionGroup.class, id);
    }

    /**
     * Returns a Question reference, loaded lazily like the others.
     */
    public Question getStudyQuestionReference(long id) {
        return em.getReference(Question.class, id);
    }

    public ReferenceDataSet getReferenceDataSetReference(long id) {
        return em.getReference(ReferenceDataSet.class, id);
    }
}
