/*
 * Builds a PDF report for one study by running a fixed chain of steps on one shared temp
 * directory: clear it, write the template ZIP found by hash in the local DB, unzip it, fill
 * rapport.html with FreeMarker, swap line-break tokens for <br/>, then render the HTML to PDF with
 * openhtmltopdf. The template values come from the farm, the author and the study's Groovy
 * variables; chart and gauge questions are drawn as JavaFX nodes and passed to the template as
 * base64 PNG data URIs. Each step reads the files the previous one left under fixed names, so the
 * order of calls in generateReport must be kept, and one generation must finish before another
 * starts.
 */
package be.dormevia.vision360.report;

import be.dormevia.vision360.commons.entity.ReportingTemplate;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.component.vision360.response.ChartResponseComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.GaugeResponseComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ResponseComponentFactory;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.ThemeFx;
import be.dormevia.vision360.ui.fx.model.groovy.Vision360Gauge;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueCamembert;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueLineaire;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueRadar;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    /**
     * Static, so every instance and every report uses this same directory under java.io.tmpdir; it
     * doubles as the FreeMarker template root.
     */
    private static final File REPORT_TEMP_DIR_PATH = new File(System.getProperty("java.io.tmpdir"), "rapport-vision360");

    private final Configuration freemarkerConfiguration;

    /**
     * Written by applyStudyValuesOnTemplate, rewritten in place by restoreLineBreaks and finally
     * read by buildPDF.
     */
    private final String htmlReportFileName = "rapport-ready2print.html";

    /**
     * Plain-text marker put into multi-line values before templating; it passes through FreeMarker
     * as ordinary text and is turned into <br/> only afterwards, so the tag never goes through the
     * template's handling of the value.
     */
    private final String newLineToken = "__BR__";

    private final ReportingTemplateDao reportingTemplateDao;

    public ReportService(final ReportingTemplateDao reportingTemplateDao) throws IOException {
        this.reportingTemplateDao = reportingTemplateDao;

        // Freemarker config
        freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_31);
        LOGGER.debug("Temp dir for reports is {}", REPORT_TEMP_DIR_PATH);
        // Creates only the last directory level and ignores the result; the directory must exist
        // before it is set as the template root just below.
        REPORT_TEMP_DIR_PATH.mkdir();
        // Templates are loaded by name from the temp directory, so rapport.html must have been
        // unzipped there before getTemplate is called.
        freemarkerConfiguration.setDirectoryForTemplateLoading(REPORT_TEMP_DIR_PATH);
        freemarkerConfiguration.setDefaultEncoding("UTF-8");
        // In classic-compatible mode a null or missing value prints as an empty string instead of
        // failing, which covers variables with no computed value.
        freemarkerConfiguration.setClassicCompatible(true);
        // Template errors propagate as TemplateException up to generateReport, which turns them
        // into a null result.
        freemarkerConfiguration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // FreeMarker does not log the error itself because applyStudyValuesOnTemplate already logs
        // it before rethrowing.
        freemarkerConfiguration.setLogTemplateExceptions(false);
        freemarkerConfiguration.setWrapUncheckedExceptions(true);
        freemarkerConfiguration.setFallbackOnNullLoopVariable(false);
    }

    /**
     * Generate a report for a given @{code StudyFx} object and export it to the supplied path
     *
     * @param studyFx         Object from which data will be imported
     * @param destinationPath Destination path for the PDF report
     * @return the name of the file, or null if something went wrong
     */
    public String generateReport(final StudyFx studyFx, final Collection<ThemeFx> themes, final String destinationPath) {

        // Built from the study type identifier and the farm's SIREN, e.g. identifier "T1" and
        // SIREN "123" give "Rapport-T1-123.pdf"; the same study always overwrites the same file in
        // destinationPath.
        final String filename = "Rapport-" + studyFx.getStudyType().getIdentifier() + "-" + studyFx.getFarmFx().getSiren() + ".pdf";

        try {
            // Clearing first keeps files of an earlier report from mixing with the new template; a
            // failure here is only logged and the chain goes on.
            cleanTmpDir();
            // With a blank hash nothing is written, so after the cleanup rapport.zip is missing
            // and unzipReportTemplate fails, which makes this method return null.
            downloadReportTemplate(studyFx.getStudyType().getReportHash());
            unzipReportTemplate();
            applyStudyValuesOnTemplate(studyFx);
            restoreLineBreaks();
            buildPDF(destinationPath, filename);
            return filename;
        } catch (IOException | TemplateException e) {
            // Each step has already logged its own error, so the caller only sees null.
            return null;
        }
    }

    private void cleanTmpDir() {
        LOGGER.info("Cleaning tmp directory  ({}) ...", REPORT_TEMP_DIR_PATH);
        try {
            // Removes the directory's contents but keeps the directory, so the template root set
            // in the constructor stays valid.
            FileUtils.cleanDirectory(REPORT_TEMP_DIR_PATH);
        } catch (IOException e) {
            LOGGER.error("Cannot clean tmp directory", e);
        }
    }

    private void downloadReportTemplate(final String reportTemplateHash) throws IOException {
        LOGGER.info("Downloading template ...");
        ReportingTemplate reportingTemplate = null;

        // A blank hash skips the lookup entirely; a non-blank hash with no DB row throws
        // FileNotFoundException.
        if (StringUtils.isNotBlank(reportTemplateHash)) {
            reportingTemplate = reportingTemplateDao.findReportingTemplateByHash(reportTemplateHash);
            if (reportingTemplate == null) {
                LOGGER.error("The report with hash {} cannot be found in the local DB", reportTemplateHash);
                throw new FileNotFoundException("The report with hash " + reportTemplateHash + " cannot be found in the local DB");
            } else {
                // The fixed name rapport.zip is the one unzipReportTemplate opens.
                try (FileOutputStream stream = new FileOutputStream(REPORT_TEMP_DIR_PATH + "/rapport.zip")) {
                    stream.write(reportingTemplate.getData());
                } catch (IOException ioe) {
                    LOGGER.error("Cannot write ZIP to " + REPORT_TEMP_DIR_PATH, ioe);
                    throw ioe;
                }
            }
        }
    }

    private void unzipReportTemplate() throws IOException {
        LOGGER.info("Unzipping template ...");

        // Unzip the report from local DB
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(REPORT_TEMP_DIR_PATH + "/rapport.zip"))) {

            // Reused copy buffer; its size only affects how many reads each entry takes.
            byte[] buffer = new byte[1024];

            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // Every entry path goes through newFile so nothing is written outside the temp
                // directory.
                File newFile = newFile(REPORT_TEMP_DIR_PATH, zipEntry);
                if (zipEntry.isDirectory()) {
                    // Directory entries may be absent from the archive, so file entries also
                    // create their parent directories below.
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Failed to create directory " + newFile);
                    }
                } else {
                    File parent = newFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory " + parent);
                    }
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                // getNextEntry closes the previous entry itself, so only the last one needs the
                // closeEntry after the loop.
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (IOException e) {
            LOGGER.error("Cannot unzip archive", e);
            throw e;
        }
    }

    /**
     * Rejects any entry whose canonical path leaves the destination directory: "../x" resolves
     * next to the temp directory and fails the check.
     */
    private File newFile(final File destinationDir, final ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // The trailing separator matters: without it, a path like ".../rapport-vision360-other/x"
        // would pass a plain prefix test against ".../rapport-vision360".
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    private void applyStudyValuesOnTemplate(final StudyFx studyFx) throws IOException, TemplateException {
        LOGGER.info("Building report ...");

        final FarmFx farmFx = studyFx.getFarmFx();

        try {
            final Map<String, Object> values = new HashMap<>();

            // Both "today" and "vision360_study_date" hold the current date as day/month/year with
            // two-digit day and month, not a date stored on the study.
            values.put("today", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            values.put("vision360_exploitation_display_name", farmFx.getName());
            values.put("vision360_exploitation_rue", farmFx.getOfficialStreet());
            values.put("vision360_exploitation_codep", farmFx.getOfficialPostalCode());
            values.put("vision360_exploitation_commune", farmFx.getOfficialLocality());
            values.put("vision360_exploitation_siren", farmFx.getSiren());
            values.put("vision360_study_date", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            values.put("vision360_study_auteur", studyFx.getAuthor().getDisplayName());

            // Values from the study's variables
            final Map<String, Object> variables = studyFx.getStudyType().getGroovyRuntimeContext().getVariables();

            // Walks themes, then question groups, then questions; each question's name is both the
            // lookup key into the Groovy variables and the template key, so a later question with
            // the same name, or one named like a fixed key such as "today", replaces the earlier
            // entry.
            studyFx.getThemes().forEach(themeFx -> themeFx.questionGroupFxesProperty()
                    .forEach(questionGroupFx -> questionGroupFx.getStudyQuestions().forEach(studyQuestionFx -> {

                        switch (studyQuestionFx.getQuestionType()) {
                            case RADAR_CHART:
                                LOGGER.debug("Storing the base64 code of a radar chart");
                                // Each chart component is filled from the Groovy variable cast to
                                // the chart model type and placed in a 400x400 scene before
                                // encodeNodeToBase64 takes its snapshot; the minimum sizes set the
                                // smallest size it is drawn at.
                                final ChartResponseComponent radarChart = new ResponseComponentFactory<ChartResponseComponent>()
                                        .getResponseComponent(QuestionType.RADAR_CHART);
                                radarChart.updateValues((Vision360GraphiqueRadar) variables.get(studyQuestionFx.getName()));
                                radarChart.setMinWidth(250);
                                radarChart.setMinHeight(250);
                                final Scene radarScene = new Scene(new Group(), 400, 400);
                                ((Group) radarScene.getRoot()).getChildren().add(radarChart);
                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(),
                                        encodeNodeToBase64(radarChart), studyQuestionFx.isMandatory()));
                                break;
                            case LINEAR_CHART:
                                LOGGER.debug("Storing the base64 code of a linear chart");
                                final ChartResponseComponent linearChart = new ResponseComponentFactory<ChartResponseComponent>()
                                        .getResponseComponent(QuestionType.LINEAR_CHART);
                                linearChart.updateValues((Vision360GraphiqueLineaire) variables.get(studyQuestionFx.getName()));
                                linearChart.setMinWidth(250);
                                linearChart.setMinHeight(250);
                                final Scene linearScene = new Scene(new Group(), 400, 400);
                                ((Group) linearScene.getRoot()).getChildren().add(linearChart);
                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(),
                                        encodeNodeToBase64(linearChart), studyQuestionFx.isMandatory()));
                                break;
                            case PIE_CHART:
                                LOGGER.debug("Storing the base64 code of a pie chart");
                                final ChartResponseComponent pieChartComponent = new ResponseComponentFactory<ChartResponseComponent>()
                                        .getResponseComponent(QuestionType.PIE_CHART);
                                pieChartComponent.updateValues((Vision360GraphiqueCamembert) variables.get(studyQuestionFx.getName()));
                                // Pie charts get a 400 minimum, larger than the 250 used for radar
                                // and linear charts.
                                pieChartComponent.setMinWidth(400);
                                pieChartComponent.setMinHeight(400);

                                final Scene pieChartScene = new Scene(new Group(), 400, 400);
                                ((Group) pieChartScene.getRoot()).getChildren().add(pieChartComponent);
                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(),
                                        encodeNodeToBase64(pieChartComponent), studyQuestionFx.isMandatory()));
                                break;
                            case FUEL_GAUGE:
                                LOGGER.debug("Storing the base64 code of a fuel gauge");
                                final GaugeResponseComponent fuelGauge = new ResponseComponentFactory<GaugeResponseComponent>()
                                        .getResponseComponent(QuestionType.FUEL_GAUGE);
                                // Gauges are snapshotted without being placed in a scene; only the
                                // linear gauge gets a preferred width.
                                fuelGauge.updateValues((Vision360Gauge) variables.get(studyQuestionFx.getName()));

                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(),
                                        encodeNodeToBase64(fuelGauge), studyQuestionFx.isMandatory()));
                                break;
                            case LINEAR_GAUGE:
                                LOGGER.debug("Storing the base64 code of a linear gauge");
                                final GaugeResponseComponent linearGauge = new ResponseComponentFactory<GaugeResponseComponent>()
                                        .getResponseComponent(QuestionType.LINEAR_GAUGE);
                                linearGauge.updateValues((Vision360Gauge) variables.get(studyQuestionFx.getName()));
                                linearGauge.setPrefWidth(250);

                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(),
                                        encodeNodeToBase64(linearGauge), studyQuestionFx.isMandatory()));
                                break;
                            case FORMULA:
                                LOGGER.debug("Processing the data for a formula");
                                // Formula results go to the template as the raw variable object,
                                // with no line-break handling.
                                values.put(studyQuestionFx.getName(),
                                        new ReportResponse(studyQuestionFx.getQuestionTitle(), variables.get(studyQuestionFx.getName()), studyQuestionFx.isMandatory()));
                                break;
                            case LONG_STRING:
                            case COMMENT:
                                // Long text and comments get their line breaks replaced by the
                                // token, which restoreLineBreaks later turns into <br/>.
                                values.put(studyQuestionFx.getName(), new ReportResponse(studyQuestionFx.getQuestionTitle(), escapeLineBreaksWithSpecialToken(
                                        variables.get(studyQuestionFx.getName())), studyQuestionFx.isMandatory()));
                                break;
                            default:
                                LOGGER.debug("Processing data for a question of type {}", studyQuestionFx.getQuestionType());
                                values.put(studyQuestionFx.getName(),
                                        new ReportResponse(studyQuestionFx.getQuestionTitle(), variables.get(studyQuestionFx.getName()), studyQuestionFx.isMandatory()));
                                break;
                        }
                    })));

            // template is rapport.html in the temp directory
            final Template freemarkerTemplate = freemarkerConfiguration.getTemplate("rapport.html");
            // Written as UTF-8 to match the configured default encoding and the UTF-8 read in
            // restoreLineBreaks.
            try (FileWriter myWriter = new FileWriter(REPORT_TEMP_DIR_PATH + "/" + htmlReportFileName, StandardCharsets.UTF_8)) {
                freemarkerTemplate.process(values, myWriter);
            }
        } catch (IOException | TemplateException e) {
            LOGGER.error("Cannot build report", e);
            throw e;
        }
    }

    private void restoreLineBreaks() throws IOException {
        try {
            // Files.readString decodes as UTF-8, the same charset the HTML was written with.
            String htmlContent = Files.readString(Paths.get(REPORT_TEMP_DIR_PATH + "/" + htmlReportFileName));
            // Replaces every occurrence, e.g. "a__BR__b" becomes "a<br/>b".
            String processedHtml = htmlContent.replace(newLineToken, "<br/>");
            Files.write(Paths.get(REPORT_TEMP_DIR_PATH + "/" + htmlReportFileName), processedHtml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("Cannot restore line breaks on HTML report", e);
            throw e;
        }
    }

    private void buildPDF(final String destinationPath, final String filename) throws IOException {
        LOGGER.info("Generating PDF ...");

        // The PDF is written straight into destinationPath under the name built in generateReport,
        // replacing any file already there.
        try (OutputStream os = new FileOutputStream(destinationPath + "/" + filename)) {
            final PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // The HTML is given as a file, so relative references in it, such as images or styles
            // from the unzipped template, are looked up next to it in the temp directory.
            builder.withFile(new File(REPORT_TEMP_DIR_PATH + "/" + htmlReportFileName));
            builder.toStream(os);
            builder.run();
        } catch (IOException e) {
            LOGGER.error("Cannot generate PDF", e);
            throw e;
        }

    }

    /**
     * Export a JavaFx Node to an image encoded in base64
     *
     * @param node the node to encode
     */
    private String encodeNodeToBase64(final Node node) {
        // Node.snapshot must run on the JavaFX application thread, so generateReport must be
        // called from that thread.
        final WritableImage writableImage = node.snapshot(new SnapshotParameters(), null);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // On a write failure the buffer stays empty and the method still returns the data URI
            // prefix with empty base64 content.
            ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "PNG", baos);
        } catch (IOException e) {
            // Do nothing
        }
        final byte[] pngBytes = baos.toByteArray();
        // Returned as a data URI so the template can use it directly as an image source without a
        // separate file.
        return "data:image/png;base64, " + Base64.getEncoder().encodeToString(pngBytes);
    }

    /**
     * Escape the line breaks from a string
     */
    private Object escapeLineBreaksWithSpecialToken(final Object s) {
        // Non-string values are returned unchanged; "\r\n" is replaced before "\n" so a Windows
        // line break becomes one token, e.g. "a\r\nb\nc" gives "a__BR__b__BR__c".
        if (s instanceof String) {
            return ((String) s).replace("\r\n", newLineToken).replace("\n", newLineToken);
        }
        return s;
    }
}
