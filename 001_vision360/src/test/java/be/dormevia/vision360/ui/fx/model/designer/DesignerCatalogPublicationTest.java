package be.dormevia.vision360.ui.fx.model.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import org.junit.jupiter.api.Test;

/**
 * Only a draft catalog is published: a published or an unknown catalog is refused.
 */
class DesignerCatalogPublicationTest {

    @Test
    void onlyADraftIsPublished() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport client = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        try {
            client.sync();
            DesignerService designer = client.bean(DesignerService.class);
            String published = client.bean(CatalogVersionDao.class).findLatestCatalogVersion().getUuid();

            HttpTaskExecutionResult<Boolean> again = designer.publishCatalog(published);
            assertEquals(ErrorCode.INVALID_VALUE, again.getErrorCode().get());
            assertEquals(ErrorCode.INVALID_VALUE, designer.publishCatalog("no-such-catalog").getErrorCode().get());

            assertEquals(CatalogStatus.FINAL, client.bean(CatalogVersionDao.class).findByUuid(published).getStatus());
        } finally {
            client.close();
        }
    }
}
