package be.dormevia.vision360.stub;

import be.dormevia.vision360.commons.actuator.HealthDto;
import be.dormevia.vision360.commons.dto.ClientVersionDto;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the central Vision360 server, which is not part of this code. It serves, on this
 * machine and at the addresses of the client's settings file (conf/vision360.properties, or the
 * file named by the system property vision360.conf): the API at apiUrl, the health answer at
 * healthUrl, the client version check at newVersionUrl, and a local SMTP server (GreenMail) at
 * smtpHost:smtpPort that logs every mail it receives. Its data starts from seed/seed.json and
 * lives in memory.
 */
public class CentralServerStub {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentralServerStub.class);

    private final Map<Integer, HttpServer> servers = new LinkedHashMap<>();
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemon("stub-http"));
    private final ScheduledExecutorService mailWatcher = Executors.newSingleThreadScheduledExecutor(daemon("stub-mail"));
    private final ObjectMapper mapper;
    private final GreenMail mailServer;
    private int mailsSeen;

    private CentralServerStub(Properties settings) {
        mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mailServer = new GreenMail(new ServerSetup(Integer.parseInt(settings.getProperty("smtpPort", "1025")),
                settings.getProperty("smtpHost", "localhost"), ServerSetup.PROTOCOL_SMTP));
    }

    /**
     * Binds the HTTP servers of the settings' addresses to the API, health and version handlers.
     */
    private void serve(Properties settings) throws IOException {
        CentralStore store = CentralStore.fromSeed(mapper, "seed/seed.json");

        URI api = URI.create(settings.getProperty("apiUrl", "http://localhost:8080"));
        context(api, new CentralApi(store, mapper));

        URI health = URI.create(settings.getProperty("healthUrl", "http://localhost:8081/actuator"));
        HealthDto up = new HealthDto();
        up.setStatus("UP");
        context(health, json(health, up));

        String newVersionUrl = settings.getProperty("newVersionUrl", "");
        if (!newVersionUrl.isBlank()) {
            URI versionUri = URI.create(newVersionUrl);
            ClientVersionDto versions = new ClientVersionDto();
            versions.setVersions(store.acceptedClientVersions);
            versions.setUrl(store.clientDownloadUrl);
            context(versionUri, json(versionUri, versions));
            URI download = URI.create(store.clientDownloadUrl);
            if (servers.containsKey(download.getPort())) {
                String page = "Vision 360 : versions du client acceptées par le serveur central : " + String.join(", ", store.acceptedClientVersions) + "\n";
                context(download, exchange -> CentralApi.send(exchange, 200, "text/plain;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /**
     * Starts the servers with the settings file of the client's working directory (or the one
     * named by the system property vision360.conf) and fresh seed data.
     */
    public static CentralServerStub start() throws IOException {
        Properties settings = new Properties();
        String file = System.getProperty("vision360.conf", "../conf/vision360.properties");
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            LOGGER.warn("No settings file {}: default addresses are used", file);
        }
        CentralServerStub stub = new CentralServerStub(settings);
        try {
            stub.serve(settings);
            stub.mailServer.start();
            stub.servers.values().forEach(HttpServer::start);
        } catch (IOException | RuntimeException e) {
            stub.stop();
            throw e;
        }
        stub.mailWatcher.scheduleWithFixedDelay(stub::logNewMails, 1, 1, TimeUnit.SECONDS);
        LOGGER.info("Central server stand-in started: HTTP on port(s) {}, SMTP on port {}", stub.servers.keySet(),
                stub.mailServer.getSmtp().getPort());
        return stub;
    }

    public void stop() {
        servers.values().forEach(s -> s.stop(0));
        mailServer.stop();
        mailWatcher.shutdownNow();
        httpThreads.shutdownNow();
        LOGGER.info("Central server stand-in stopped");
    }

    /**
     * Every mail the SMTP server has received since it started.
     */
    public MimeMessage[] receivedMails() {
        return mailServer.getReceivedMessages();
    }

    public static void main(String[] args) throws Exception {
        CentralServerStub stub = start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }

    private void context(URI uri, HttpHandler handler) throws IOException {
        HttpServer server = servers.get(uri.getPort());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.setExecutor(httpThreads);
            servers.put(uri.getPort(), server);
        }
        String path = uri.getPath().isEmpty() ? "/" : uri.getPath();
        HttpContext context = server.createContext(path, handler);
        LOGGER.debug("Serving {} with {}", context.getPath(), handler.getClass().getSimpleName());
    }

    /**
     * Answers one anonymous GET at exactly this address (a trailing slash aside) with a JSON body.
     */
    private HttpHandler json(URI uri, Object answer) {
        return exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            if (exchange.getRequestMethod().equals("GET") && path.equals(uri.getPath().replaceAll("/+$", ""))) {
                CentralApi.send(exchange, 200, "application/json", mapper.writeValueAsBytes(answer));
            } else {
                CentralApi.send(exchange, 404, "application/json", "{\"message\":\"ENTITY_NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /**
     * Logs each newly received mail: sender, recipients, subject and the names of its attachments.
     */
    private void logNewMails() {
        MimeMessage[] mails = mailServer.getReceivedMessages();
        for (; mailsSeen < mails.length; mailsSeen++) {
            try {
                MimeMessage mail = mails[mailsSeen];
                List<String> attachments = new ArrayList<>();
                collectAttachments(mail, attachments);
                LOGGER.info("Mail received from {} to {}: \"{}\", attachments {}", Arrays.toString(mail.getFrom()),
                        Arrays.stream(mail.getAllRecipients()).map(Address::toString).collect(Collectors.joining(", ")),
                        mail.getSubject(), attachments);
            } catch (Exception e) {
                LOGGER.warn("Cannot read received mail", e);
            }
        }
    }

    private static void collectAttachments(Part part, List<String> names) throws Exception {
        if (part.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), names);
            }
        } else if (part.getFileName() != null) {
            names.add(part.getFileName() + " (" + part.getInputStream().readAllBytes().length + " bytes)");
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
