/*
 * Contract for exporting a study type's question selections to a file in a given directory.
 */
package be.dormevia.vision360.report;

import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface StudyTypeContentReportService {
    /**
     * The PDF implementation returns the created file's name, or null on failure.
     */
    String generateReport(DesignerStudyTypeFx designerStudyTypeFx, List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions, String destinationPath);
}
