package be.dormevia.vision360.stub;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.FarmDto;
import be.dormevia.vision360.commons.dto.ReportingTemplateDto;
import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.commons.dto.StudyDto;
import be.dormevia.vision360.commons.dto.StudyTypeDto;
import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.dto.UserRefDto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the central server's storage: what the server keeps, in memory. It starts from the
 * seed data file (seed/seed.json on the classpath) and then holds what the client sends.
 */
class CentralStore {

    /**
     * A user of the central server: its directory entry, its password and the uuids of its
     * managers.
     */
    static class StubUser {
        final UserRefDto ref;
        final String password;
        final Set<String> managerUuids = new LinkedHashSet<>();

        StubUser(UserRefDto ref, String password) {
            this.ref = ref;
            this.password = password;
        }
    }

    final Map<String, StubUser> usersByLogin = new LinkedHashMap<>();
    final Map<String, FarmDto> farmsBySiren = new LinkedHashMap<>();
    final Map<String, CatalogVersionDto> catalogsByUuid = new LinkedHashMap<>();
    final Map<String, ReportingTemplateDto> templatesByHash = new LinkedHashMap<>();
    final Map<String, StudyDto> studiesByUuid = new LinkedHashMap<>();
    final Map<String, SharingDto> sharingsByUuid = new LinkedHashMap<>();
    final List<String> acceptedClientVersions = new ArrayList<>();
    String clientDownloadUrl;

    /**
     * Reads the seed file: users (with password and manager logins), farms, catalogs, report
     * templates (zipped from their files, their hash given to the study types they serve) and
     * the accepted client versions.
     */
    static CentralStore fromSeed(ObjectMapper mapper, String seedResource) throws IOException {
        CentralStore store = new CentralStore();
        JsonNode seed = mapper.readTree(resource(seedResource));

        for (JsonNode user : seed.get("users")) {
            UserRefDto ref = mapper.treeToValue(user, UserRefDto.class);
            ref.setDisplayName((ref.getFirstname() + " " + ref.getLastname()).trim());
            store.usersByLogin.put(ref.getLogin(), new StubUser(ref, user.get("password").asText()));
        }
        for (JsonNode user : seed.get("users")) {
            for (JsonNode manager : user.path("managers")) {
                store.usersByLogin.get(user.get("login").asText()).managerUuids.add(store.usersByLogin.get(manager.asText()).ref.getUuid());
            }
        }
        for (JsonNode farm : seed.get("farms")) {
            FarmDto dto = mapper.treeToValue(farm, FarmDto.class);
            store.farmsBySiren.put(dto.getSiren(), dto);
        }
        for (JsonNode catalog : seed.get("catalogs")) {
            CatalogVersionDto dto = mapper.treeToValue(catalog, CatalogVersionDto.class);
            store.catalogsByUuid.put(dto.getUuid(), dto);
        }
        for (JsonNode template : seed.get("reportTemplates")) {
            ReportingTemplateDto dto = new ReportingTemplateDto();
            dto.setUuid(template.get("uuid").asText());
            dto.setData(zip(template.get("folder").asText(), template.get("files")));
            dto.setHash(sha256(dto.getData()));
            store.templatesByHash.put(dto.getHash(), dto);
            for (JsonNode studyTypeUuid : template.get("studyTypes")) {
                store.findStudyType(studyTypeUuid.asText()).orElseThrow().setReportHash(dto.getHash());
            }
        }
        seed.get("clientVersions").forEach(v -> store.acceptedClientVersions.add(v.asText()));
        store.clientDownloadUrl = seed.get("clientDownloadUrl").asText();
        return store;
    }

    Optional<StubUser> findUserByUuid(String uuid) {
        return usersByLogin.values().stream().filter(u -> u.ref.getUuid().equals(uuid)).findFirst();
    }

    Optional<StudyTypeDto> findStudyType(String studyTypeUuid) {
        return catalogsByUuid.values().stream()
                .flatMap(c -> c.getStudyTypes() == null ? java.util.stream.Stream.empty() : c.getStudyTypes().stream())
                .filter(t -> t.getUuid().equals(studyTypeUuid))
                .findFirst();
    }

    Optional<CatalogVersionDto> findCatalogOfStudyType(String studyTypeUuid) {
        return catalogsByUuid.values().stream()
                .filter(c -> c.getStudyTypes() != null && c.getStudyTypes().stream().anyMatch(t -> t.getUuid().equals(studyTypeUuid)))
                .findFirst();
    }

    UserDto userDto(StubUser user) {
        UserDto dto = new UserDto(user.ref);
        List<UserRefDto> managers = new ArrayList<>();
        user.managerUuids.forEach(uuid -> findUserByUuid(uuid).ifPresent(m -> managers.add(m.ref)));
        dto.setManagers(managers);
        return dto;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = CentralStore.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing seed resource " + name);
        }
        return in;
    }

    /**
     * Zips the listed files of a template folder, with their folders as entries of their own and a
     * fixed time on every entry, so that the same files always give the same hash.
     */
    private static byte[] zip(String folder, JsonNode files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LocalDateTime fixedTime = LocalDateTime.of(2024, 1, 1, 0, 0);
        Set<String> folders = new LinkedHashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (JsonNode file : files) {
                String name = file.asText();
                if (name.contains("/") && folders.add(name.substring(0, name.lastIndexOf('/') + 1))) {
                    ZipEntry dir = new ZipEntry(name.substring(0, name.lastIndexOf('/') + 1));
                    dir.setTimeLocal(fixedTime);
                    zip.putNextEntry(dir);
                    zip.closeEntry();
                }
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(fixedTime);
                zip.putNextEntry(entry);
                try (InputStream in = resource(folder + "/" + name)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Lowercase hex SHA-256, the hash the client gives a report template.
     */
    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
