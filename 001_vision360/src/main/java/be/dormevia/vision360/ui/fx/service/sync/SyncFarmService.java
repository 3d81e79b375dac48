/*
 * Pulls farms changed on the server since the newest sync timestamp known locally, and upserts
 * them into the local database by SIREN. syncPull gets that timestamp from FarmDao and sends it as
 * a query parameter on a GET through AuthenticatedHttpTaskExecutor. For each returned FarmDto it
 * loads or creates the Farm, copies every field plus the server version and sync timestamp, and
 * saves it. syncPush always throws, and SyncService only calls syncPull here.
 */
package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.commons.dto.FarmDto;
import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.ui.fx.dao.FarmDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class SyncFarmService extends SyncServiceTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncFarmService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final FarmDao farmDao;

    public SyncFarmService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor,
                           FarmDao farmDao) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.farmDao = farmDao;
    }

    @Override
    public void syncPush() {
        // There is nothing to push with farms
        throw new NotImplementedException();
    }

    @Override
    @Transactional
    public void syncPull() {
        // Get the farms changed since the most recent sync
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

        // When the DAO returns null, an empty string is sent instead, so the lastSyncTimestamp
        // parameter is always present in the request.
        LocalDateTime mostRecentSync = farmDao.getMostRecentSyncTimestamp();
        queryParams.add("lastSyncTimestamp", mostRecentSync != null ? mostRecentSync.toString() : "");
        HttpTaskExecutionResult<FarmDto[]> result = authenticatedHttpTaskExecutor.get("/farms/", queryParams, FarmDto[].class);

        // A null result, an error flag or an empty body all lead to the RuntimeException below,
        // which stops SyncService's chain before the user pull.
        if (result != null && !result.isError() && result.getResponseData().isPresent()) {

            FarmDto[] farms = result.getResponseData().get();

            if (farms.length > 0) {

                // Each farm is saved right after it is mapped. An exception part way through
                // leaves this @Transactional method, and under Spring's default rule for unchecked
                // exceptions that rolls back the farms already saved in the same call.
                Arrays.stream(farms).forEach(farmDto -> {
                    LOGGER.info("Farm {} just arrived", farmDto.getSiren());

                    /*
                     * Go to DB and get the farm for this siren.
                     * If not found, create it.
                     */
                    LOGGER.info("I don't know farm '{}' in version '{}'. Saving it.", farmDto.getSiren(), farmDto.getVersion());
                    LOGGER.info("Now save the details of {}", farmDto.getSiren());

                    // Lookup is by SIREN, not by UUID. A known farm keeps its local identity and
                    // only has its fields overwritten; an unknown one is created with the UUID
                    // sent by the server.
                    Farm farm = farmDao.getFarmBySiren(farmDto.getSiren()).orElse(null);

                    if (farm == null) {
                        farm = new Farm(farmDto.getUuid());
                    }

                    farm.setActive(farmDto.isActive());
                    farm.setSiren(farmDto.getSiren());
                    farm.setName(farmDto.getName());
                    farm.setLegalForm(farmDto.getLegalForm());

                    farm.setOfficialRecipient(farmDto.getOfficialRecipient());
                    farm.setOfficialStreet(farmDto.getOfficialStreet());
                    farm.setOfficialAdditionalInfo(farmDto.getOfficialAdditionalInfo());
                    farm.setOfficialPostalCode(farmDto.getOfficialPostalCode());
                    farm.setOfficialLocality(farmDto.getOfficialLocality());

                    farm.setMailingRecipient(farmDto.getMailingRecipient());
                    farm.setMailingStreet(farmDto.getMailingStreet());
                    farm.setMailingAdditionalInfo(farmDto.getMailingAdditionalInfo());
                    farm.setMailingPostalCode(farmDto.getMailingPostalCode());
                    farm.setMailingLocality(farmDto.getMailingLocality());

                    farm.setPhone(farmDto.getPhone());
                    farm.setMobilePhone(farmDto.getMobilePhone());
                    farm.setEmail(farmDto.getEmail());

                    // Sync columns
                    farm.setVersionOnServer(farmDto.getVersion());
                    farm.setSyncTimestamp(farmDto.getSyncTimestamp());

                    // Finally save this farm
                    farmDao.save(farm);
                });

            } else {
                LOGGER.info("We have all farms locally. Good news !");
            }
        } else {
            // The message carries the server's error code when present, or the text "no error
            // code" when the result is null or holds no code.
            String errorMessage = "HttpTaskExecution finished with an error " + (result != null && result.getErrorCode().isPresent() ? result.getErrorCode().get() : "no error code");
            LOGGER.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

}
