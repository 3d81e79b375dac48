package be.dormevia.vision360.stub;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.dto.FarmDto;
import be.dormevia.vision360.commons.dto.ReportingTemplateDto;
import be.dormevia.vision360.commons.dto.ResponseDto;
import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.commons.dto.StudyDetailedRefDto;
import be.dormevia.vision360.commons.dto.StudyDto;
import be.dormevia.vision360.commons.dto.StudyRefDto;
import be.dormevia.vision360.commons.enumeration.AccessRight;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.stub.CentralStore.StubUser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the central server's API: every call the client makes, under HTTP Basic
 * authentication, with JSON bodies and errors as {"message": "<ErrorCode name>"}. It answers from
 * the {@link CentralStore} and keeps there what the client sends.
 */
class CentralApi implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentralApi.class);

    /**
     * A refused call: the error code the client reads and the HTTP status sent with it.
     */
    static class ApiException extends RuntimeException {
        final int status;
        final ErrorCode code;

        ApiException(int status, ErrorCode code) {
            super(code.name());
            this.status = status;
            this.code = code;
        }
    }

    private final CentralStore store;
    private final ObjectMapper mapper;

    CentralApi(CentralStore store, ObjectMapper mapper) {
        this.store = store;
        this.mapper = mapper;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String pathInApi = path.substring(exchange.getHttpContext().getPath().replaceAll("/+$", "").length());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer;
            synchronized (store) {
                StubUser caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                answer = route(method, Arrays.stream(pathInApi.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new),
                        query(exchange.getRequestURI().getRawQuery()), body, caller);
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "text/csv;charset=UTF-8", (byte[]) answer);
            } else {
                send(exchange, 200, "application/json", mapper.writeValueAsBytes(answer));
            }
            LOGGER.info("{} {} -> 200", method, path);
        } catch (ApiException e) {
            LOGGER.info("{} {} -> {} {}", method, path, e.status, e.code);
            send(exchange, e.status, "application/json", mapper.writeValueAsBytes(Map.of("message", e.code.name())));
        } catch (Exception e) {
            LOGGER.error("{} {} failed", method, path, e);
            send(exchange, 400, "application/json", mapper.writeValueAsBytes(Map.of("message", ErrorCode.INVALID_VALUE.name())));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * A missing or wrong login/password, or an inactive user, is refused with UNAUTHORIZED.
     */
    private StubUser authenticate(String authorization) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            StubUser user = colon < 0 ? null : store.usersByLogin.get(credentials.substring(0, colon));
            if (user != null && user.ref.isActive() && user.password.equals(credentials.substring(colon + 1))) {
                return user;
            }
        }
        throw new ApiException(401, ErrorCode.UNAUTHORIZED);
    }

    private Object route(String method, String[] p, Map<String, String> query, byte[] body, StubUser caller) throws IOException {
        String call = method + " /" + String.join("/", p);
        if (is(p, "users", "me") && method.equals("GET")) {
            return store.userDto(caller);
        } else if (is(p, "users") && method.equals("GET")) {
            return store.usersByLogin.values().stream().map(u -> u.ref).collect(Collectors.toList());
        } else if (is(p, "users", "details") && method.equals("GET")) {
            admin(caller);
            return store.usersByLogin.values().stream().map(store::userDto).collect(Collectors.toList());
        } else if (is(p, "users", "*", "manager", "*") && (method.equals("PUT") || method.equals("DELETE"))) {
            admin(caller);
            return changeManager(p[1], p[3], method.equals("PUT"));
        } else if (is(p, "farms") && method.equals("GET")) {
            return farms(query.get("lastSyncTimestamp"));
        } else if (is(p, "catalogs", "missing") && method.equals("PUT")) {
            Set<String> known = Arrays.stream(mapper.readValue(body, CatalogVersionRefDto[].class))
                    .map(CatalogVersionRefDto::getUuid).collect(Collectors.toSet());
            return store.catalogsByUuid.values().stream().filter(c -> !known.contains(c.getUuid()))
                    .filter(c -> c.getStatus() == CatalogStatus.FINAL || caller.ref.isAdmin())
                    .sorted(Comparator.comparingLong(CatalogVersionDto::getVersion)).collect(Collectors.toList());
        } else if (is(p, "catalogs") && method.equals("POST")) {
            admin(caller);
            return newDraftCatalog(new String(body, StandardCharsets.UTF_8).trim());
        } else if (is(p, "catalogs", "*", "status", "FINAL") && method.equals("PUT")) {
            admin(caller);
            return publishCatalog(p[1], mapper.readValue(body, CatalogVersionDto.class));
        } else if (is(p, "catalogs", "*") && method.equals("DELETE")) {
            admin(caller);
            draftCatalog(p[1]);
            store.catalogsByUuid.remove(p[1]);
            return true;
        } else if (is(p, "reporting-templates", "*") && method.equals("GET")) {
            return found(store.templatesByHash.get(p[1]));
        } else if (is(p, "reporting-templates", "*", "exists") && method.equals("GET")) {
            return store.templatesByHash.containsKey(p[1]);
        } else if (is(p, "reporting-templates") && method.equals("POST")) {
            admin(caller);
            return addTemplate(mapper.readValue(body, ReportingTemplateDto.class));
        } else if (is(p, "studies") && method.equals("POST")) {
            return createStudy(mapper.readValue(body, StudyDto.class), caller);
        } else if (is(p, "studies", "*") && method.equals("PUT")) {
            return updateStudy(p[1], mapper.readValue(body, StudyDto.class), caller);
        } else if (is(p, "studies", "*", "author") && method.equals("GET")) {
            return store.usersByLogin.get(liveStudy(p[1]).getAuthorLogin()).ref;
        } else if (is(p, "studies", "mine") && method.equals("GET")) {
            return myStudies(caller);
        } else if (is(p, "studies", "details") && method.equals("GET")) {
            admin(caller);
            return store.studiesByUuid.values().stream().map(this::detailed).collect(Collectors.toList());
        } else if (is(p, "studies", "*", "author", "*") && method.equals("PUT")) {
            admin(caller);
            return changeAuthor(p[1], p[3]);
        } else if (is(p, "studies", "*") && method.equals("DELETE")) {
            admin(caller);
            liveStudy(p[1]).setStatus(StudyStatus.DELETED);
            return true;
        } else if (is(p, "reports", "studies", "csv") && method.equals("GET")) {
            admin(caller);
            return studiesCsv();
        } else if (is(p, "sharings", "study", "*", "existing") && method.equals("GET")) {
            StudyDto study = studyManagedBy(p[2], caller);
            return sharingsOf(study.getUuid());
        } else if (is(p, "sharings", "study", "*", "available") && method.equals("GET")) {
            return availableSharings(studyManagedBy(p[2], caller));
        } else if (is(p, "sharings", "study", "*", "user", "*") && method.equals("POST")) {
            return share(studyManagedBy(p[2], caller), p[4], caller);
        } else if (is(p, "sharings", "*") && method.equals("DELETE")) {
            SharingDto sharing = found(store.sharingsByUuid.get(p[1]));
            studyManagedBy(sharing.getStudyUuid(), caller);
            store.sharingsByUuid.remove(sharing.getUuid());
            return true;
        }
        LOGGER.warn("No such call: {}", call);
        throw new ApiException(404, ErrorCode.ENTITY_NOT_FOUND);
    }

    private static boolean is(String[] path, String... pattern) {
        if (path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void admin(StubUser caller) {
        if (!caller.ref.isAdmin()) {
            throw new ApiException(403, ErrorCode.UNAUTHORIZED);
        }
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new ApiException(404, ErrorCode.ENTITY_NOT_FOUND);
        }
        return value;
    }

    private <T> T copy(Object value, Class<T> type) throws IOException {
        return mapper.treeToValue(mapper.valueToTree(value), type);
    }

    private Object changeManager(String userUuid, String managerUuid, boolean add) {
        StubUser user = found(store.findUserByUuid(userUuid).orElse(null));
        StubUser manager = found(store.findUserByUuid(managerUuid).orElse(null));
        if (add ? user == manager || !manager.ref.isActive() || !user.managerUuids.add(managerUuid)
                : !user.managerUuids.remove(managerUuid)) {
            throw new ApiException(400, ErrorCode.INVALID_USER);
        }
        return store.userDto(user);
    }

    /**
     * The farms changed after the given time, or all of them when it is blank.
     */
    private List<FarmDto> farms(String lastSyncTimestamp) {
        LocalDateTime since = lastSyncTimestamp == null || lastSyncTimestamp.isBlank() ? null : LocalDateTime.parse(lastSyncTimestamp);
        return store.farmsBySiren.values().stream()
                .filter(f -> since == null || f.getSyncTimestamp().isAfter(since))
                .collect(Collectors.toList());
    }

    /**
     * The next version, as a DRAFT copy of its parent with fresh uuids (empty without a parent).
     * Only one DRAFT may exist at a time.
     */
    private CatalogVersionDto newDraftCatalog(String parentUuid) throws IOException {
        if (store.catalogsByUuid.values().stream().anyMatch(c -> c.getStatus() == CatalogStatus.DRAFT)) {
            throw new ApiException(409, ErrorCode.DRAFT_ALREADY_EXISTS);
        }
        CatalogVersionDto draft;
        if (parentUuid.isEmpty()) {
            draft = new CatalogVersionDto();
            draft.setStudyTypes(new ArrayList<>());
            draft.setThemes(new ArrayList<>());
            draft.setReferenceDatas(new ArrayList<>());
        } else {
            draft = copy(found(store.catalogsByUuid.get(parentUuid)), CatalogVersionDto.class);
        }
        draft.refreshAllUuids(UUID.randomUUID().toString());
        draft.setVersion(store.catalogsByUuid.values().stream().mapToLong(CatalogVersionDto::getVersion).max().orElse(0) + 1);
        draft.setStatus(CatalogStatus.DRAFT);
        store.catalogsByUuid.put(draft.getUuid(), draft);
        return draft;
    }

    private CatalogVersionDto draftCatalog(String uuid) {
        CatalogVersionDto catalog = found(store.catalogsByUuid.get(uuid));
        if (catalog.getStatus() != CatalogStatus.DRAFT) {
            throw new ApiException(409, ErrorCode.INVALID_STATUS);
        }
        return catalog;
    }

    /**
     * The DRAFT's whole content is replaced by the one sent, then it becomes FINAL.
     */
    private boolean publishCatalog(String uuid, CatalogVersionDto content) {
        CatalogVersionDto draft = draftCatalog(uuid);
        draft.setStudyTypes(content.getStudyTypes());
        draft.setThemes(content.getThemes());
        draft.setReferenceDatas(content.getReferenceDatas());
        draft.setStatus(CatalogStatus.FINAL);
        return true;
    }

    /**
     * Kept once per hash; the hash must be the SHA-256 of the archive.
     */
    private boolean addTemplate(ReportingTemplateDto template) {
        if (template.getData() == null || !CentralStore.sha256(template.getData()).equals(template.getHash())) {
            throw new ApiException(400, ErrorCode.INVALID_VALUE);
        }
        if (!store.templatesByHash.containsKey(template.getHash())) {
            if (template.getUuid() == null) {
                template.setUuid(UUID.randomUUID().toString());
            }
            store.templatesByHash.put(template.getHash(), template);
        }
        return true;
    }

    private StudyDto liveStudy(String uuid) {
        StudyDto study = found(store.studiesByUuid.get(uuid));
        if (study.getStatus() == StudyStatus.DELETED) {
            throw new ApiException(404, ErrorCode.ENTITY_NOT_FOUND);
        }
        return study;
    }

    /**
     * The farm and study type of a pushed study must be known; its responses replace the kept
     * ones.
     */
    private void takeContent(StudyDto kept, StudyDto sent) {
        found(store.farmsBySiren.get(sent.getFarmSiren()));
        found(store.findStudyType(sent.getStudyTypeUuid()).orElse(null));
        kept.setFarmSiren(sent.getFarmSiren());
        kept.setStudyTypeUuid(sent.getStudyTypeUuid());
        kept.setMinimalCatalogVersion(sent.getMinimalCatalogVersion());
        kept.setStatus(sent.getStatus());
        kept.setResponses(sent.getResponses() == null ? new ArrayList<>() : new ArrayList<>(sent.getResponses()));
        kept.setSync(StudySyncStatus.SYNC_WITH_CENTRAL);
        kept.setVersion(kept.getVersion() + 1);
    }

    private StudyRefDto createStudy(StudyDto sent, StubUser caller) throws IOException {
        if (!caller.ref.getLogin().equals(sent.getAuthorLogin())) {
            throw new ApiException(403, ErrorCode.INVALID_AUTHOR);
        }
        if (sent.getUuid() == null || store.studiesByUuid.containsKey(sent.getUuid())) {
            throw new ApiException(409, ErrorCode.INVALID_VALUE);
        }
        StudyDto kept = new StudyDto(sent);
        kept.setVersion(0);
        takeContent(kept, sent);
        store.studiesByUuid.put(kept.getUuid(), kept);
        return copy(kept, StudyRefDto.class);
    }

    /**
     * Only the author may push, and only from the version the server holds.
     */
    private StudyRefDto updateStudy(String uuid, StudyDto sent, StubUser caller) throws IOException {
        StudyDto kept = liveStudy(uuid);
        if (!caller.ref.getLogin().equals(kept.getAuthorLogin())) {
            throw new ApiException(403, ErrorCode.INVALID_AUTHOR);
        }
        if (sent.getVersion() != kept.getVersion()) {
            throw new ApiException(409, ErrorCode.INVALID_VERSION);
        }
        takeContent(kept, sent);
        return copy(kept, StudyRefDto.class);
    }

    /**
     * The live AUDIT studies the caller wrote, manages (as a manager of their author) or has been
     * given in a sharing.
     */
    private List<StudyDto> myStudies(StubUser caller) {
        String me = caller.ref.getUuid();
        Set<String> shared = store.sharingsByUuid.values().stream()
                .filter(s -> s.getAssignee().getUuid().equals(me)).map(SharingDto::getStudyUuid).collect(Collectors.toSet());
        return store.studiesByUuid.values().stream()
                .filter(s -> s.getStatus() != StudyStatus.DELETED && s.getScope() != StudyScope.ADMIN_TEST)
                .filter(s -> s.getAuthorLogin().equals(caller.ref.getLogin())
                        || store.usersByLogin.get(s.getAuthorLogin()).managerUuids.contains(me)
                        || shared.contains(s.getUuid()))
                .collect(Collectors.toList());
    }

    private StudyDetailedRefDto detailed(StudyDto study) {
        StudyDetailedRefDto dto = new StudyDetailedRefDto(study);
        dto.setScope(study.getScope());
        dto.setAuthor(store.userDto(store.usersByLogin.get(study.getAuthorLogin())));
        dto.setFarm(store.farmsBySiren.get(study.getFarmSiren()));
        store.findStudyType(study.getStudyTypeUuid()).ifPresent(t -> dto.setStudyTypeIdentifier(t.getIdentifier()));
        dto.setSharings(sharingsOf(study.getUuid()));
        store.findCatalogOfStudyType(study.getStudyTypeUuid()).ifPresent(c -> {
            CatalogVersionRefDto ref = new CatalogVersionRefDto();
            ref.setUuid(c.getUuid());
            ref.setVersion(c.getVersion());
            ref.setStatus(c.getStatus());
            dto.setCatalogVersion(ref);
        });
        return dto;
    }

    private StudyRefDto changeAuthor(String studyUuid, String authorUuid) throws IOException {
        StudyDto study = liveStudy(studyUuid);
        StubUser author = found(store.findUserByUuid(authorUuid).orElse(null));
        if (!author.ref.isActive() || author.ref.getLogin().equals(study.getAuthorLogin())) {
            throw new ApiException(400, ErrorCode.INVALID_USER);
        }
        study.setAuthorLogin(author.ref.getLogin());
        study.setVersion(study.getVersion() + 1);
        return copy(study, StudyRefDto.class);
    }

    /**
     * One line per study and response (a study without responses gets one line), separated by
     * semicolons.
     */
    private byte[] studiesCsv() {
        StringBuilder csv = new StringBuilder("etude;auteur;siren;type_etude;version_catalogue;statut;date;version;question;sequence;valeur\n");
        for (StudyDto study : store.studiesByUuid.values()) {
            String head = String.join(";", study.getUuid(), study.getAuthorLogin(), study.getFarmSiren(),
                    store.findStudyType(study.getStudyTypeUuid()).map(t -> t.getIdentifier()).orElse(""),
                    String.valueOf(study.getMinimalCatalogVersion()), String.valueOf(study.getStatus()),
                    String.valueOf(study.getDate()), String.valueOf(study.getVersion()));
            List<ResponseDto> responses = study.getResponses() == null ? List.of() : new ArrayList<>(study.getResponses());
            if (responses.isEmpty()) {
                csv.append(head).append(";;;\n");
            }
            for (ResponseDto response : responses) {
                csv.append(head).append(';').append(response.getQuestionName()).append(';').append(response.getSequenceNumber())
                        .append(';').append(csvValue(response.getValue())).append('\n');
            }
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String csvValue(String value) {
        if (value == null) {
            return "";
        }
        return value.contains(";") || value.contains("\"") || value.contains("\n") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Sharings are managed by the study's author or an admin.
     */
    private StudyDto studyManagedBy(String studyUuid, StubUser caller) {
        StudyDto study = liveStudy(studyUuid);
        if (!caller.ref.isAdmin() && !caller.ref.getLogin().equals(study.getAuthorLogin())) {
            throw new ApiException(403, ErrorCode.UNAUTHORIZED);
        }
        return study;
    }

    private List<SharingDto> sharingsOf(String studyUuid) {
        return store.sharingsByUuid.values().stream().filter(s -> s.getStudyUuid().equals(studyUuid)).collect(Collectors.toList());
    }

    /**
     * A study may be shared with an active user who is not its author, not a manager of its
     * author and not already sharing it.
     */
    private boolean canShareWith(StudyDto study, StubUser user) {
        StubUser author = store.usersByLogin.get(study.getAuthorLogin());
        return user.ref.isActive() && user != author && !author.managerUuids.contains(user.ref.getUuid())
                && sharingsOf(study.getUuid()).stream().noneMatch(s -> s.getAssignee().getUuid().equals(user.ref.getUuid()));
    }

    private List<SharingDto> availableSharings(StudyDto study) {
        List<SharingDto> result = new ArrayList<>();
        for (StubUser user : store.usersByLogin.values()) {
            if (canShareWith(study, user)) {
                SharingDto sharing = new SharingDto();
                sharing.setStudyUuid(study.getUuid());
                sharing.setAssignee(user.ref);
                sharing.setAccessRight(AccessRight.READ_ONLY);
                result.add(sharing);
            }
        }
        return result;
    }

    private SharingDto share(StudyDto study, String userUuid, StubUser caller) {
        StubUser user = found(store.findUserByUuid(userUuid).orElse(null));
        if (!canShareWith(study, user)) {
            throw new ApiException(400, ErrorCode.INVALID_USER);
        }
        SharingDto sharing = new SharingDto();
        sharing.setUuid(UUID.randomUUID().toString());
        sharing.setStudyUuid(study.getUuid());
        sharing.setAssignee(user.ref);
        sharing.setAssigner(caller.ref);
        sharing.setAccessRight(AccessRight.READ_ONLY);
        store.sharingsByUuid.put(sharing.getUuid(), sharing);
        return sharing;
    }
}
