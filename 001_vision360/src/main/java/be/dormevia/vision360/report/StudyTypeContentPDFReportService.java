/*
 * Writes a study type's questions into a landscape A4 PDF and returns the created file's name, or
 * null if anything fails. generateReport builds the name from the study type identifier and
 * catalog version and hands the full path to createPDF. createPDF builds a single seven-column
 * table: a full-width green title row, two identical label rows, then one row per
 * question/selection pair. truncateFormula shortens long formulas so one cell cannot grow without
 * bound.
 */
package be.dormevia.vision360.report;

import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StudyTypeContentPDFReportService implements StudyTypeContentReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyTypeContentPDFReportService.class);

    @Override
    public String generateReport(DesignerStudyTypeFx designerStudyTypeFx, List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions, String destinationPath) {
        // The identifier is used both in the file name and in the title row, so characters that
        // are awkward in file names end up in the path as well.
        String studyTypeName = designerStudyTypeFx.getIdentifier().getValue();
        String catalogVersion = designerStudyTypeFx.getCatalogFx().getVersionValue().toString();
        try {
            String filename = studyTypeName + "_" + catalogVersion + ".pdf";
            // destinationPath is treated as a directory. With identifier "A", version 3 and
            // destination "/tmp", the file is "/tmp/A_3.pdf" and "A_3.pdf" is returned.
            createPDF(allQuestions, destinationPath + "/" + filename, studyTypeName, catalogVersion);
            return filename;
        } catch (Exception e) {
            // Every exception, including a null getter result or an unwritable path, is logged and
            // swallowed, so callers must test the result for null.
            LOGGER.error("Cannot export StudyType", e);
        }
        return null;
    }

    private void createPDF(List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions, String dest, String studyTypeName, String catalogVersion) throws IOException, DocumentException {
        Document document = new Document(PageSize.A4.rotate());
        PdfWriter.getInstance(document, new FileOutputStream(dest));
        document.open();
        // There are seven relative widths, one for each value added per question row. The formula,
        // label and variable-name columns get the most space.
        float[] columnWidths = new float[]{2.2f, 2.0f, 1.0f, 2.0f, 6.0f, 5.0f, 6.0f};
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(100); // Width 100%
        table.getDefaultCell().setUseAscender(true);
        table.getDefaultCell().setUseDescender(true);
        // Standard Helvetica with the Cp1252 encoding, not embedded, which covers the accented
        // French labels such as "Thème" and "é".
        BaseFont helvetica = BaseFont.createFont("Helvetica", "Cp1252", false);
        Font f = new Font(helvetica, 13, Font.NORMAL, GrayColor.GRAYWHITE);

        // An explicit PdfPCell keeps its own white font and green background, unaffected by the
        // default-cell settings made after it.
        PdfPCell cell = new PdfPCell(new Phrase("Type d'étude : '" + studyTypeName + "' (version " + catalogVersion + " du catalogue)", f));
        cell.setBackgroundColor(new Color(71, 111, 77));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The title cell spans all seven columns, so it fills one complete row.
        cell.setColspan(columnWidths.length);
        table.addCell(cell);
        // Using Some colors for the cells header
        table.getDefaultCell().setBackgroundColor(new GrayColor(0.75f));
        // The label row is added twice. Together with the title row, that makes three header rows.
        for (int i = 0; i < 2; i++) {
            table.addCell("Thème");
            table.addCell("Groupe");
            table.addCell(" ");
            table.addCell("Type");
            table.addCell("Nom de la variable");
            table.addCell("Libellé");
            table.addCell("Formule");
        }
        // In iText the footer rows are taken from the end of the header rows. With three header
        // rows and one footer row, the title and first label row repeat at the top of each page,
        // and the second label row repeats at the bottom.
        table.setHeaderRows(3);
        // Headers Ended

        // setting footer
        table.setFooterRows(1);
        table.getDefaultCell().setBackgroundColor(GrayColor.GRAYWHITE);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        for (Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx> question : allQuestions) {
            DesignerQuestionFx designerQuestionFx = question.getLeft();
            StudyTypeQuestionSelectionFx selection = question.getRight();
            // Theme is the grandparent's display name and group is the parent's, so every question
            // needs both levels set.
            table.addCell(designerQuestionFx.getParent().getParent().getDisplayName().get());
            table.addCell(designerQuestionFx.getParent().getDisplayName().get());
            // A question is marked "X" when it is explicitly selected or selected by default.
            table.addCell(selection.isSelected() || selection.isSelectedByDefault() ? "X" : "");
            table.addCell(designerQuestionFx.getQuestionType().getValue().getLabel());
            table.addCell(designerQuestionFx.getName().getValue());
            table.addCell(designerQuestionFx.getDisplayName().getValue());
            // Only the formula cell is left-aligned. Alignment is reset to centered right after,
            // so the next row's first six cells stay centered.
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(truncateFormula(designerQuestionFx.getFormula().getValue(), 200));
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        }
        document.add(table);
        document.close();
    }

    /**
     * Returns null unchanged and keeps values of length up to maxLength as they are. With
     * maxLength 200, a 250-character formula becomes its first 199 characters plus " [...]", 205
     * characters in all.
     */
    static String truncateFormula(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, maxLength -1) + " [...]";
        }
        return value;
    }

}
