// Stand-in for the data stores behind the app's servers (publication content, project settings, user
// accounts): reads the sample publication and the user file from the stand-in server's data folder
// (stubs/server-data, described in its README.txt). Files are read on each request, so edits show at once.
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SampleData {

    /** Entity folders of a publication, by the type segment of their delivery hrefs. */
    static final List<String> ENTITY_TYPES = Arrays.asList("view", "article", "banner", "dynamicbanner", "layout", "cardtemplate");

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");

    final ObjectMapper _mapper = new ObjectMapper();
    private final File _root;

    SampleData(File root) {
        _root = root;
    }

    File getRoot() {
        return _root;
    }

    static boolean isName(String name) {
        return name != null && NAME.matcher(name).matches() && !name.startsWith(".");
    }

    /** The publication's folder, or null when the data holds no publication of that name. */
    File publicationDir(String publication) {
        if (!isName(publication)) {
            return null;
        }
        File dir = new File(_root, publication);
        return new File(dir, "publication.json").isFile() ? dir : null;
    }

    /** publication.json, or null. */
    ObjectNode publication(String publication) throws IOException {
        File dir = publicationDir(publication);
        return dir == null ? null : read(new File(dir, "publication.json"));
    }

    /** The project settings of the publication (its "project" object), never null for a known publication. */
    JsonNode project(String publication) throws IOException {
        ObjectNode data = publication(publication);
        return data == null ? null : data.path("project");
    }

    /** The entity's data file, or null when the publication holds no such entity. */
    ObjectNode entity(String publication, String type, String name) throws IOException {
        File file = entityFile(publication, type, name);
        return file == null ? null : read(file);
    }

    File entityFile(String publication, String type, String name) {
        File dir = publicationDir(publication);
        if (dir == null || !ENTITY_TYPES.contains(type) || !isName(name)) {
            return null;
        }
        File file = new File(dir, type + File.separator + name + ".json");
        return file.isFile() ? file : null;
    }

    /** Names of the publication's entities of one type, sorted. */
    List<String> entityNames(String publication, String type) {
        List<String> names = new ArrayList<String>();
        File dir = publicationDir(publication);
        File[] files = dir == null ? null : new File(dir, type).listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (file.isFile() && fileName.endsWith(".json")) {
                    names.add(fileName.substring(0, fileName.length() - ".json".length()));
                }
            }
        }
        names.sort(null);
        return names;
    }

    /** The folder holding an entity's files (publication-wide files: type "contents", name null). */
    File contentDir(String publication, String type, String name) {
        File dir = publicationDir(publication);
        if (dir == null) {
            return null;
        }
        if (name == null) {
            return new File(dir, type);
        }
        return new File(dir, type + File.separator + name);
    }

    /** A file below the folder, or null when the path leaves it or names no file. */
    static File fileIn(File dir, String path) throws IOException {
        if (dir == null || path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(dir, path).getCanonicalFile();
        String root = dir.getCanonicalPath() + File.separator;
        return file.getPath().startsWith(root) && file.isFile() ? file : null;
    }

    /** Every file below the folder as a path relative to it with "/" separators, sorted. */
    static List<String> listFiles(File dir) {
        List<String> paths = new ArrayList<String>();
        collect(dir, "", paths);
        paths.sort(null);
        return paths;
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, prefix + file.getName() + "/", paths);
                } else {
                    paths.add(prefix + file.getName());
                }
            }
        }
    }

    /**
     * A version that changes whenever the entity's data file or any of its files changes: an integer
     * string, as the delivery service's versions are (31 bits of the files' digest).
     */
    String version(String publication, String type, String name) throws IOException {
        return version(entityFile(publication, type, name), contentDir(publication, type, name));
    }

    /** The same for a data file and a folder of files, either of which may be null or missing. */
    static String version(File file, File dir) throws IOException {
        MessageDigest digest = md5();
        if (file != null && file.isFile()) {
            digest.update(Files.readAllBytes(file.toPath()));
        }
        if (dir != null && dir.isDirectory()) {
            for (String path : listFiles(dir)) {
                digest.update(path.getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(new File(dir, path).toPath()));
            }
        }
        return Integer.toString(ByteBuffer.wrap(digest.digest()).getInt() & Integer.MAX_VALUE);
    }

    /** Newest modification time of the file or of any file below the folder, in milliseconds. */
    static long lastModified(File file) {
        long newest = file.lastModified();
        if (file.isDirectory()) {
            for (String path : listFiles(file)) {
                newest = Math.max(newest, new File(file, path).lastModified());
            }
        }
        return newest;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis - millis % 1000).toString();
    }

    static String md5Hex(File file) throws IOException {
        return hex(md5().digest(Files.readAllBytes(file.toPath())));
    }

    static String mimeType(String path) {
        String name = path.toLowerCase(Locale.US);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "xml": return "application/xml";
            case "html": case "htm": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "wav": return "audio/wav";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    // Users ---------------------------------------------------------------------------------------

    /** The user whose user name or e-mail address (either case) this is, or null. */
    JsonNode userByLogin(String login) throws IOException {
        if (login == null) {
            return null;
        }
        for (JsonNode user : read(new File(_root, "users.json")).path("users")) {
            if (login.equals(user.path("userName").asText()) || login.equalsIgnoreCase(user.path("email").asText())) {
                return user;
            }
        }
        return null;
    }

    /** The user, only when the password is theirs. */
    JsonNode checkPassword(String login, String password) throws IOException {
        JsonNode user = userByLogin(login);
        return user != null && password != null && password.equals(user.path("password").asText()) ? user : null;
    }

    JsonNode userById(String id) throws IOException {
        if (id != null) {
            for (JsonNode user : read(new File(_root, "users.json")).path("users")) {
                if (id.equals(user.path("id").asText())) {
                    return user;
                }
            }
        }
        return null;
    }

    static boolean isEntitled(JsonNode user, String productId) {
        if (user != null) {
            for (JsonNode entitlement : user.path("entitlements")) {
                if (entitlement.asText().equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The server's signing secret (signing-key.txt), so tokens outlive a restart as they would on a real service. */
    byte[] signingKey() throws IOException {
        return Files.readAllBytes(new File(_root, "signing-key.txt").toPath());
    }

    // Helpers -------------------------------------------------------------------------------------

    ObjectNode read(File file) throws IOException {
        JsonNode node = _mapper.readTree(file);
        if (!(node instanceof ObjectNode)) {
            throw new IOException("Not a JSON object: " + file);
        }
        return (ObjectNode) node;
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
