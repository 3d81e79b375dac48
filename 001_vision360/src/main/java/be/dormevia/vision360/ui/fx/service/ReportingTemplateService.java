/*
 * Server client for reporting templates, which are identified by hash. It can fetch a template
 * from the server, or push a locally stored template after asking the server whether it already
 * has that hash. It is not transactional. Both operations use the same root path and
 * trailing-slash URL style.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.ReportingTemplateDto;
import be.dormevia.vision360.commons.entity.ReportingTemplate;
import be.dormevia.vision360.commons.mapper.ReportingTemplateMapper;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReportingTemplateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportingTemplateService.class);
    /**
     * For example, hash "abc" gives "/reporting-templates/abc/" for a fetch and
     * "/reporting-templates/abc/exists/" for the existence check.
     */
    private static final String ROOT_API_URL = "/reporting-templates/";

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final ReportingTemplateDao reportingTemplateDao;

    public ReportingTemplateService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor, ReportingTemplateDao reportingTemplateDao) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.reportingTemplateDao = reportingTemplateDao;
    }

    /**
     * The executor result is returned unchanged, so callers inspect its error state themselves.
     */
    public HttpTaskExecutionResult<ReportingTemplateDto> getReportingTemplate(final String reportingTemplateHash) {
        return authenticatedHttpTaskExecutor.get(ROOT_API_URL + reportingTemplateHash + "/", ReportingTemplateDto.class);
    }

    /**
     * Does nothing when no local template has this hash or the server already has it. A failed
     * existence check is only logged, while a failed post throws HttpException.
     */
    public void sendReportingTemplate(final String reportingTemplateHash) throws HttpException {
        ReportingTemplate reportingTemplate = reportingTemplateDao.findReportingTemplateByHash(reportingTemplateHash);
        if (reportingTemplate != null) {
            HttpTaskExecutionResult<Boolean> alreadyExists = authenticatedHttpTaskExecutor.get(ROOT_API_URL + reportingTemplateHash + "/exists/", Boolean.class);
            if (alreadyExists == null || alreadyExists.isError()) {
                LOGGER.error("The report cannot be submitted, the error code received from the server is {}", (alreadyExists != null && alreadyExists.getErrorCode().isPresent() ? alreadyExists.getErrorCode().get() : null));
            } else if (!alreadyExists.getResponseData().orElse(false)) {
                // The mapped DTO is posted to the root path, with a Boolean response.
                HttpTaskExecutionResult<Boolean> postResponse = authenticatedHttpTaskExecutor.post(ROOT_API_URL, Boolean.class, new ReportingTemplateMapper().toDto(reportingTemplate));
                if (postResponse == null || postResponse.isError()) {
                    // The reason is "The returned response is null", the error code's name, or "No
                    // error code provided".
                    String reason = postResponse == null ? "The returned response is null" : postResponse.getErrorCode().map(Enum::toString).orElse("No error code provided");
                    throw new HttpException("An error occurred while pushing the report template to the server (reason: " + reason + ")");
                }
            }
        }
    }
}
