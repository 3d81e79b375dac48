/*
 * Holds a single question name as study-type content, exposed to XML binding through @XmlType.
 */
package be.dormevia.vision360.commons.dto;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlType
public class StudyTypeContentDto{
    private String questionName;
}
