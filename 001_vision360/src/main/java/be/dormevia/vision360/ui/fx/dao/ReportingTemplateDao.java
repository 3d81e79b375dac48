/*
 * Reporting template repository adding a lookup by hash, which returns null when no template
 * matches.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.ReportingTemplate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReportingTemplateDao extends JpaRepository<ReportingTemplate, Long> {

    ReportingTemplate findReportingTemplateByHash(String hash);

}
