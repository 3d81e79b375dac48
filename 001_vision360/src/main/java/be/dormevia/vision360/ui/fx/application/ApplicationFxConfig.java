/*
 * Spring configuration for the logged-in context, built only after login. It imports LoginConfig
 * and scans be.dormevia but excludes ApplicationState and AnonymousHttpTaskExecutor types, which
 * come from LoginConfig instead. It enables JPA auditing and repositories that are created lazily.
 * It wires a per-user H2 file database, a lazy Hibernate entity manager factory over the entity
 * package, a JPA transaction manager that is also given to the AspectJ transaction aspect, and a
 * Jackson mapper with java.time support.
 */
package be.dormevia.vision360.ui.fx.application;

import be.dormevia.vision360.ui.fx.executor.AnonymousHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@Configuration
@Import(LoginConfig.class)
@EnableTransactionManagement(mode = AdviceMode.PROXY)
@ComponentScan(basePackages = "be.dormevia",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = {ApplicationState.class, AnonymousHttpTaskExecutor.class}))
@EnableJpaAuditing
@EnableJpaRepositories(basePackages = "be.dormevia.vision360.ui.fx.dao", bootstrapMode = BootstrapMode.LAZY)
public class ApplicationFxConfig {

    // Set by Vision360JavaFxApplication before refresh as environment plus user. For example,
    // "dev" and "u1" give "dev-u1", whose database file is ~/.vision360/vision360-dev-u1-db.
    @Value("${vision360.database.name}")
    private String databaseName;


    @Bean
    @Primary
    public DataSource dataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        // IFEXISTS=FALSE creates the file on first use. DB_CLOSE_DELAY=-1 keeps the database open
        // while the JVM runs. AUTO_SERVER=TRUE lets other processes open the same file. INIT
        // creates the vision360 schema selected below, and DATABASE_TO_LOWER lowercases unquoted
        // identifiers.
        dataSource.setUrl("jdbc:h2:file:" + System.getProperty("user.home") + "/.vision360/vision360-" + databaseName
                + "-db;DATABASE_TO_LOWER=TRUE;DB_CLOSE_ON_EXIT=FALSE;IFEXISTS=FALSE;DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE;INIT=CREATE SCHEMA IF NOT EXISTS vision360");
        dataSource.setDriverClassName("org.h2.Driver");
        dataSource.setUsername("vision360-client");
        dataSource.setPassword("<database-password>");
        dataSource.setSchema("vision360");
        return dataSource;
    }

    @Bean
    @Lazy
    @DependsOn("dataSource")
    public AbstractEntityManagerFactoryBean entityManagerFactory() {
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setJpaVendorAdapter(vendorAdapter);
        // Inside a @Configuration class, this call returns the same singleton dataSource bean
        // rather than a new instance.
        factory.setDataSource(dataSource());
        factory.setPackagesToScan("be.dormevia.vision360.commons.entity");
        return factory;
    }

    @Bean
    @Lazy
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        JpaTransactionManager txManager = new JpaTransactionManager();
        txManager.setEntityManagerFactory(entityManagerFactory);
        // The AspectJ-woven @Transactional code also gets this manager, so it uses the same
        // transactions as the proxy-based advice.
        AnnotationTransactionAspect.aspectOf().setTransactionManager(txManager);
        return txManager;
    }

    @Bean
    @Lazy
    public ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
    }
}
