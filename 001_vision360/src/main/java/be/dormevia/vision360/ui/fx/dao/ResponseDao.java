package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.Response;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ResponseDao extends JpaRepository<Response, Long> {

    /**
     * Bulk update: a Response already loaded keeps its old value until reloaded.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Response response set response.value = :value WHERE response.id = :id")
    void updateResponseValue(@Param("id") long id, @Param("value") String value);

    /**
     * Links responses to questions by question name, not by id, then takes the highest sequence
     * number within the group, or null when the group has no responses.
     */
    @Query("select max(response.sequenceNumber) " +
            "from be.dormevia.vision360.commons.entity.Response response " +
            "left join be.dormevia.vision360.commons.entity.Question question on response.questionName = question.name " +
            "where question.questionGroup.uuid = :groupUuid")
    Integer findMaxSequenceResponseForGroup(@Param("groupUuid") String groupUuid);
}
