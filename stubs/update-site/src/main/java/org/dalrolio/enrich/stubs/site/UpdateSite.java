/*
 * Stands in for the update site that the program downloads normes and schemas from
 * (odm.update.url). Written for this project: at start it packs the plain sources of a site folder
 * into the published form, then serves that form over HTTP on 127.0.0.1.
 */
package org.dalrolio.enrich.stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packing: each normes/*.xml becomes normes/&lt;name&gt;.zip, listed in normes/file-list-v2.xml;
 * each schemas/&lt;version&gt;/ folder becomes schemas/SchemaDocBudg-&lt;version&gt;.zip (entries
 * SchemaDocBudg/...), listed in schemas/schemas.xml with the highest version first, which the
 * program takes as the last published one; versionTotem.xml is copied. MD5 values are lowercase
 * hex, as md5sum prints them. The query string of a request is ignored and repeated slashes are
 * read as one.
 */
public final class UpdateSite {

    private static HttpServer server;
    private static Path served;

    private UpdateSite() {
    }

    /** Arguments: the site folder holding the sources, and the port. */
    public static void main(String[] args) throws IOException {
        String url = start(new File(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(UpdateSite::stop));
        System.out.println("Site de mise à jour servi sur " + url);
    }

    /**
     * Packs the sources into a temporary folder and serves it.
     *
     * @param port the port, or 0 for a free one
     * @return the base URL, without a trailing slash, e.g. http://127.0.0.1:18765
     */
    public static synchronized String start(File sources, int port) throws IOException {
        served = Files.createTempDirectory("update-site-");
        pack(sources.toPath(), served);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", UpdateSite::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops serving and removes the packed folder. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            try (Stream<Path> walk = Files.walk(served)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").substring(1);
        Path file = served.resolve(name).normalize();
        if (!file.startsWith(served) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void pack(Path sources, Path out) throws IOException {
        Path normes = Files.createDirectories(out.resolve("normes"));
        StringBuilder files = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n");
        for (Path xml : children(sources.resolve("normes"))) {
            String name = xml.getFileName().toString();
            byte[] zip = zip(xml.getParent(), Collections.singletonList(xml));
            Files.write(normes.resolve(name + ".zip"), zip);
            files.append(String.format("  <file source-name=\"%s.zip\" target-name=\"%s\" packed-md5=\"%s\" unpacked-md5=\"%s\"/>%n",
                    name, name, md5(zip), md5(Files.readAllBytes(xml))));
        }
        Files.write(normes.resolve("file-list-v2.xml"), files.append("</files>\n").toString().getBytes(StandardCharsets.UTF_8));

        Path schemas = Files.createDirectories(out.resolve("schemas"));
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schemas>\n");
        List<Path> versions = children(sources.resolve("schemas"));
        Collections.reverse(versions);
        for (Path version : versions) {
            List<Path> content;
            try (Stream<Path> walk = Files.walk(version)) {
                content = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            String file = "SchemaDocBudg-" + version.getFileName() + ".zip";
            byte[] zip = zip(version, content);
            Files.write(schemas.resolve(file), zip);
            list.append(String.format("  <schema version=\"%s\" file=\"%s\" md5=\"%s\"/>%n", version.getFileName(), file, md5(zip)));
        }
        Files.write(schemas.resolve("schemas.xml"), list.append("</schemas>\n").toString().getBytes(StandardCharsets.UTF_8));

        Files.copy(sources.resolve("versionTotem.xml"), out.resolve("versionTotem.xml"));
    }

    private static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    private static byte[] zip(Path base, List<Path> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                ZipEntry entry = new ZipEntry(base.relativize(f).toString().replace(File.separatorChar, '/'));
                // A fixed time gives the same zip, hence the same MD5, on every start, so a work
                // folder filled earlier stays up to date.
                entry.setTime(0);
                zip.putNextEntry(entry);
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
