package be.dormevia.vision360.report;

import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service in charge of generating a CSV report for a @{StudyTypeFx}
 */
@Service
public class StudyTypeContentCSVReportService implements StudyTypeContentReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyTypeContentCSVReportService.class);

    /**
     * OutputStreamWriter writes characters that have no mapping in this charset as '?'.
     */
    private static final Charset WINDOWS_LATIN1 = Charset.forName("Cp1252");

    private static final char CSV_SEPARATOR = ';';

    /**
     * Must equal the number of header columns filled below; every line array has this size.
     */
    private static final int LINE_LENGTH = 7;

    /**
     * Generate a report for a given @{code StudyTypeFx} object and export it to the supplied path
     *
     * @param designerStudyTypeFx the question set from which data will be imported
     * @param allQuestions        a list of pair of designer questions and their selection
     * @param destinationPath     Destination path for the CSV report
     */
    @Override
    public String generateReport(final DesignerStudyTypeFx designerStudyTypeFx, final List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions, final String destinationPath) {
        final String studyTypeName = designerStudyTypeFx.getIdentifier().getValue();
        final String catalogVersion = designerStudyTypeFx.getCatalogFx().getVersionValue().toString();

        try {
            final String filename = studyTypeName + "_" + catalogVersion + ".csv";
            createCSV(allQuestions, destinationPath + "/" + filename);
            return filename;
        } catch (Exception e) {
            LOGGER.error("Cannot export StudyType", e);
            return null;
        }
    }

    /**
     * Create a CSV report for the given questions
     *
     * @param allQuestions the questions to write in the CSV
     * @param dest         destination of the CSV
     */
    private void createCSV(final List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions, final String dest) throws IOException {
        List<String[]> lines = buildFullReport(allQuestions);
        try (FileOutputStream output = new FileOutputStream(dest)) {
            OutputStreamWriter writer = new OutputStreamWriter(output, WINDOWS_LATIN1);
            // This hint line names the separator for spreadsheet programs. It is written straight
            // to the writer so the CSV writer does not quote it.
            writer.write("sep=;\r\n");
            ICSVWriter csvWriter = new CSVWriterBuilder(writer)
                    .withSeparator(CSV_SEPARATOR)
                    .withQuoteChar('"')
                    .withEscapeChar('"')
                    .withLineEnd("\r\n")
                    .build();
            for (String[] line : lines) {
                csvWriter.writeNext(line);
            }
            // Closing the CSV writer flushes it and closes the underlying writer as well.
            csvWriter.close();
            writer.close();
        }
    }

    /**
     * Build the different lines of the report CSV
     *
     * @return a list of string array
     */
    private List<String[]> buildFullReport(final List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions) {
        List<String[]> result = new ArrayList<>();

        String[] header = new String[LINE_LENGTH];
        header[0] = "Th\u00eame";
        header[1] = "Groupe";
        header[2] = " ";
        header[3] = "Type";
        header[4] = "Nom de la variable";
        header[5] = "Libell\u00e9";
        header[6] = "Formule";
        result.add(header);

        for (Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx> question : allQuestions) {
            String[] line = new String[LINE_LENGTH];
            DesignerQuestionFx designerQuestionFx = question.getLeft();
            StudyTypeQuestionSelectionFx selection = question.getRight();

            // The question's parent is its group, and the group's parent is its theme.
            line[0] = designerQuestionFx.getParent().getParent().getDisplayName().get();
            line[1] = designerQuestionFx.getParent().getDisplayName().get();
            // A question counts as included when either flag is set.
            line[2] = (selection.isSelected() || selection.isSelectedByDefault()) ? "X" : "";
            line[3] = designerQuestionFx.getQuestionType().getValue().getLabel();
            line[4] = designerQuestionFx.getName().getValue();
            line[5] = designerQuestionFx.getDisplayName().getValue();
            // Long formulas are cut to 500 characters by the shared helper of the PDF report
            // service.
            line[6] = StudyTypeContentPDFReportService.truncateFormula(designerQuestionFx.getFormula().getValue(), 500);

            result.add(line);
        }
        return result;
    }
}
