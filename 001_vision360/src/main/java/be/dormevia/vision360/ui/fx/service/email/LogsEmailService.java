/*
 * Emails the application log file to a support address, but only when the machine has internet
 * access. sendEmail creates an SMTP session with no authentication. It takes the subject and
 * sender from the current user in ApplicationState. It then builds a two-part message: an HTML
 * body rendered by buildMessageContent from a Freemarker template, and the log file under the
 * user's home as an attachment. Messaging, I/O and template failures are logged and not rethrown,
 * so callers never see them.
 */
package be.dormevia.vision360.ui.fx.service.email;

import be.dormevia.vision360.ui.fx.controller.VersionController;
import be.dormevia.vision360.ui.fx.service.InternetConnectionService;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogsEmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogsEmailService.class);
    /**
     * Host, port and recipient are static finals, read once when the class is initialized, so a
     * later change to the properties is not seen by this class.
     */
    private static final String SMTP_HOST = PropertyReaderHelper.getPropertyOrDefault("smtpHost", "mailhog.vendor.example");
    private static final String SMTP_PORT = PropertyReaderHelper.getPropertyOrDefault("smtpPort", "1025");
    /**
     * Only the domain part of the sender. sendEmail prefixes it with "vision360-" and the current
     * user's login, so login "abc" gives vision360-abc followed by this suffix.
     */
    private static final String EMAIL_FROM = "@vendor.example";
    private static final String EMAIL_TO = PropertyReaderHelper.getPropertyOrDefault("emailTo", "support@vendor.example");
    /**
     * Built from the user.home system property once, at class initialization.
     */
    private static final File LOGS_FILE_PATH = new File(System.getProperty("user.home") + "/.vision360/logs/vision360.log");

    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private final ApplicationState state;
    private final VersionController versionController;

    private final InternetConnectionService internetConnectionService;

    public LogsEmailService(ApplicationState state, VersionController versionController, InternetConnectionService internetConnectionService) {
        this.state = state;
        this.versionController = versionController;
        this.internetConnectionService = internetConnectionService;
    }

    /**
     * When isConnectedToInternet is false, this only logs a warning and builds nothing. A current
     * user must be set in ApplicationState, since both the subject and the sender address read
     * from it.
     */
    public void sendEmail() {

        if (internetConnectionService.isConnectedToInternet()) {
            LOGGER.info("Try send logs to {}", EMAIL_TO);

            try {
                // A new Session is made on each call from buildSmtpProperties, and Transport.send
                // below uses this session's host and port.
                Message message = new MimeMessage(Session.getInstance(buildSmtpProperties()));

                message.setSubject("[Vision360] Logs applicatifs de '" + this.state.getCurrentUser().getDisplayName() + "'");
                message.setFrom(new InternetAddress("vision360-" + this.state.getCurrentUser().getLogin() + EMAIL_FROM));
                // InternetAddress.parse accepts a comma-separated list, so the emailTo property
                // can name several recipients.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(EMAIL_TO));

                // First body part (HTML message)
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.setContent(buildMessageContent(), "text/html");

                // Second body part (attachment = application logs)
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                attachmentBodyPart.attachFile(LOGS_FILE_PATH);

                // Whole body parts
                Multipart multipart = new MimeMultipart();
                // The HTML part is added before the attachment, so it comes first in the multipart
                // message and mail clients show it as the body.
                multipart.addBodyPart(mimeBodyPart);
                multipart.addBodyPart(attachmentBodyPart);

                // Combining the message with attachments
                message.setContent(multipart);

                Transport.send(message);
                LOGGER.info("Application logs have been successfully sent by email to '{}'", EMAIL_TO);

            } catch (MessagingException | IOException | TemplateException e) {
                LOGGER.error("Cannot send application logs to '{}'", EMAIL_TO, e);
            }
        } else {
            LOGGER.warn("Unable to send logs because no internet access");
        }

    }

    /**
     * auth is false, so the server is contacted without credentials, using only host and port.
     */
    private Properties buildSmtpProperties() {
        Properties prop = new Properties();
        prop.put("mail.smtp.auth", false);
        prop.put("mail.smtp.host", SMTP_HOST);
        prop.put("mail.smtp.port", SMTP_PORT);
        return prop;
    }

    /**
     * Renders mailTemplate.ftl from the classpath root using a map of runtime and host details.
     * The keys put below must match the names the template uses; otherwise Freemarker raises a
     * TemplateException, which sendEmail catches.
     */
    private String buildMessageContent() throws IOException, TemplateException {

        // Freemarker
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
        configuration.setClassForTemplateLoading(this.getClass(), "/");
        Template template = configuration.getTemplate("mailTemplate.ftl");
        Map<String, Object> dataModel = new HashMap<>();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        File[] roots = File.listRoots();
        String fileSystemRoot = null;
        String totalSpace = "";
        String freeSpace = "";
        String usableSpace = "";

        // Each pass overwrites the four values, so the mail reports only the last root returned by
        // File.listRoots. With no roots, fileSystemRoot stays null and the three sizes stay empty
        // strings.
        for (File root : roots) {
            fileSystemRoot = root.getAbsolutePath();
            // Bytes are divided by 10^9 and printed with three decimals, so 256,000,000,000 bytes
            // gives 256.000. String.format uses the default locale, so the decimal separator may
            // be a comma.
            totalSpace = String.format("%.3f", root.getTotalSpace() / Math.pow(10, 9));
            freeSpace = String.format("%.3f", root.getFreeSpace() / Math.pow(10, 9));
            usableSpace = String.format("%.3f", root.getUsableSpace() / Math.pow(10, 9));
        }

        dataModel.put("dateTime", LocalDateTime.now().format(formatter));
        dataModel.put("javaVersion", System.getProperty("java.version"));
        // Negated because the state holds whether sync is disabled, while this key reports whether
        // the server is connected.
        dataModel.put("isServerConnected", !this.state.getSyncDisabled().get());
        dataModel.put("version", versionController.getCurrentVersion());
        dataModel.put("osName", System.getProperty("os.name"));
        dataModel.put("osVersion", System.getProperty("os.version"));
        dataModel.put("freeMemory", String.format("%.3f", (Runtime.getRuntime().freeMemory() / Math.pow(10, 9))));
        dataModel.put("availableProcessors", Runtime.getRuntime().availableProcessors());
        dataModel.put("maxMemory", String.format("%.3f", (Runtime.getRuntime().maxMemory() / Math.pow(10, 9))));
        dataModel.put("totalMemory", String.format("%.3f", (Runtime.getRuntime().totalMemory() / Math.pow(10, 9))));
        dataModel.put("fileSystemRoot", fileSystemRoot);
        dataModel.put("totalSpace", totalSpace);
        dataModel.put("freeSpace", freeSpace);
        dataModel.put("usableSpace", usableSpace);

        StringWriter writer = new StringWriter();
        template.process(dataModel, writer);

        return writer.toString();
    }

}
