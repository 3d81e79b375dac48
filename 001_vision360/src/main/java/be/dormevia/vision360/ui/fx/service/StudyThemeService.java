/*
 * Reads themes from the local database by study type uuid, inside a Spring transaction.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.ui.fx.dao.ThemeDao;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StudyThemeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyThemeService.class);

    private final ThemeDao themeDao;

    public StudyThemeService(ThemeDao themeDao) {
        this.themeDao = themeDao;
    }

    /**
     * Passes the study type uuid directly to ThemeDao and returns its list.
     */
    public List<Theme> getThemes(String studyTypeUuid) {
        return themeDao.findStudyThemeByStudyTypeUuid(studyTypeUuid);
    }
}
