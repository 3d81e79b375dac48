/*
 * Gets the JPA EntityManager from the Spring context the first time detach or flush is called, and
 * hands both calls straight to it.
 */
package be.dormevia.vision360.ui.fx.service;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class JpaHelperService
{

    private final ApplicationContext springCtx;

    /**
     * volatile together with the double check in getEntityManager lets each thread see the fully
     * set reference, and the bean is looked up at most once.
     */
    private volatile EntityManager entityManager;

    public JpaHelperService(final ApplicationContext springCtx)
    {
        this.springCtx = springCtx;
    }

    public void detach(Object entity)
    {
        getEntityManager().detach(entity);
    }

    public void flush()
    {
        getEntityManager().flush();
    }

    private EntityManager getEntityManager()
    {
        if (this.entityManager == null)
        {
            synchronized (this)
            {
                if (this.entityManager == null)
                {
                    this.entityManager = springCtx.getBean(EntityManager.class);
                }

            }
        }
        return this.entityManager;
    }
}
