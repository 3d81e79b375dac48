/*
 * Spring-managed transactional service holding a QuestionGroupDao injected through its
 * constructor. It declares no methods besides that constructor.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QuestionGroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionGroupService.class);

    private final QuestionGroupDao questionGroupDao;

    public QuestionGroupService(QuestionGroupDao questionGroupDao) {
        this.questionGroupDao = questionGroupDao;
    }
}
