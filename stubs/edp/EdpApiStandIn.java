/*
 * Stand-in for the Draralin EDP platform (sign-in, cloud credentials, the reporting service and its file store),
 * which cannot be reached here. It serves the EDP API as the program's EdpClient calls it, on the loopback
 * address of draralin.edpapi.url, keeping its state in memory, and starts s3proxy (the S3 replacement) in the
 * same JVM on an HTTPS port of proxy.ip, with a self-signed certificate for s3.amazonaws.com kept in
 * s3-stand-in.p12 (made with the JDK's keytool, and trusted by this JVM). On proxy.ip and proxy.port, read from
 * mifid.reporting.properties as the program reads them, a plain HTTP proxy tunnels each CONNECT to that port.
 * A job's report is made at once: the files uploaded under the job's prefix, read back with the job's key.
 */
package edp;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.draralin.analytics.reportingservice.config.SysConfig;
import com.draralin.analytics.reportingservice.utils.S3FileTransfer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.aeonbits.owner.ConfigFactory;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdpApiStandIn {
    private static final Logger logger = LoggerFactory.getLogger(EdpApiStandIn.class);
    private static final String BUCKET = "edp-reporting-stand-in";
    private static final String REGION = "us-east-1";
    private static final String FILE_STORE = "/file-store/";
    private static final String KEY_STORE = "s3-stand-in.p12";
    private static final String KEY_STORE_PASSWORD = "stand-in";

    private final SysConfig config = ConfigFactory.create(SysConfig.class);
    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    // job id -> S3 key of the job's report
    private final Map<String, String> reports = new ConcurrentHashMap<>();

    private EdpApiStandIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            logger.info("usage: stubs/start USER PASSWORD");
            System.exit(1);
        }
        start(args[0], args[1]);
    }

    public static void start(String username, String password) throws Exception {
        new EdpApiStandIn(username, password).startServers();
    }

    private void startServers() throws Exception {
        makeKeyStore();
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        S3Proxy s3Proxy = S3Proxy.builder()
                .blobStore(context.getBlobStore())
                .secureEndpoint(URI.create("https://" + config.getNetworkProxyIp() + ":0"))
                .keyStore(new File(KEY_STORE).getAbsolutePath(), KEY_STORE_PASSWORD)
                .awsAuthentication(AuthenticationType.NONE, null, null)
                .virtualHost("s3.amazonaws.com")
                .build();
        s3Proxy.start();
        context.getBlobStore().createContainerInLocation(null, BUCKET);
        ServerSocket proxy = new ServerSocket(config.getNetworkProxyPort(), 50,
                InetAddress.getByName(config.getNetworkProxyIp()));
        new Thread(() -> acceptTunnels(proxy, s3Proxy.getSecurePort())).start();

        URI apiUrl = URI.create(config.getEdpApiUrl());
        HttpServer server = HttpServer.create(new InetSocketAddress(apiUrl.getHost(), apiUrl.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("EDP API stand-in on {}, S3 replacement behind the proxy {}:{}, bucket {}, user {}", apiUrl,
                config.getNetworkProxyIp(), config.getNetworkProxyPort(), BUCKET, username);
    }

    // A self-signed certificate for s3.amazonaws.com and its buckets' hosts, made once; this JVM trusts it
    private static void makeKeyStore() throws IOException, InterruptedException {
        if (!new File(KEY_STORE).exists()) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEY_STORE, "-storepass", KEY_STORE_PASSWORD, "-alias", "s3",
                    "-keyalg", "RSA", "-dname", "CN=s3.amazonaws.com", "-validity", "3650",
                    "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed to make " + KEY_STORE);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
    }

    private void acceptTunnels(ServerSocket proxy, int s3Port) {
        while (true) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, s3Port)).start();
            } catch (IOException e) {
                logger.error("Proxy stopped", e);
                return;
            }
        }
    }

    // Answers a CONNECT, whatever host it names, and then passes the bytes both ways to s3proxy's HTTPS port
    private void tunnel(Socket client, int s3Port) {
        try (client; Socket s3 = new Socket(config.getNetworkProxyIp(), s3Port)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                request.write(b);
                last4 = (last4 << 8) | b;
            }
            OutputStream out = client.getOutputStream();
            if (!request.toString(StandardCharsets.US_ASCII).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(s3.getOutputStream());
                    s3.shutdownOutput();
                } catch (IOException e) {
                    // one side closed
                }
            }).start();
            s3.getInputStream().transferTo(out);
        } catch (IOException e) {
            logger.debug("Tunnel closed", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String reporting = config.getEndpointOfAnaltyicsReporting() + "/";
        try {
            if (method.equals("POST") && path.equals(config.getEndpointOfAuthToken())) {
                answerToken(exchange);
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                answer(exchange, 401, new JSONObject().put("error", "invalid token"));
            } else if (method.equals("GET") && path.equals(config.getEndpointOfAuthCredentials())) {
                // These credentials are fresh random strings that nothing checks, because s3proxy
                // runs with authentication type NONE, whereas S3 itself verifies the credentials a
                // request is signed with.
                answer(exchange, 200, new JSONObject().put("credentials", new JSONObject()
                        .put("accessKeyId", randomString())
                        .put("secretKey", randomString())
                        .put("sessionToken", randomString())));
            } else if (path.startsWith(reporting)) {
                handleReporting(exchange, method, path.substring(reporting.length()).split("/"));
            } else if (method.equals("GET") && path.startsWith(FILE_STORE)
                    && reports.containsKey(path.substring(FILE_STORE.length()))) {
                String url = "https://s3.amazonaws.com/" + BUCKET + "/" + reports.get(path.substring(FILE_STORE.length()));
                answer(exchange, 200, new JSONObject().put("storageLocation", new JSONObject().put("url", url)));
            } else {
                answer(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            logger.error("{} {} failed", method, path, e);
            answer(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    private void answerToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (!"password".equals(form.get("grant_type")) || !username.equals(form.get("username"))
                || !password.equals(form.get("password"))) {
            answer(exchange, 401, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String token = randomString();
        tokens.add("Bearer " + token);
        // expires_in announces 3600 seconds, yet the token stays in tokens and is accepted until
        // this process ends.
        answer(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", 3600));
    }

    // parts: {reportType, "upload-location"}, {reportType, "jobs"} or {reportType, "jobs", jobId}
    private void handleReporting(HttpExchange exchange, String method, String[] parts) throws IOException {
        if (method.equals("GET") && parts.length == 2 && parts[1].equals("upload-location")) {
            String prefix = parts[0].toLowerCase() + "/rept-srv-" + randomString() + "/input";
            answer(exchange, 200, new JSONObject().put("bucket", BUCKET).put("region", REGION).put("prefix", prefix));
        } else if (method.equals("POST") && parts.length == 2 && parts[1].equals("jobs")) {
            JSONObject job = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, new JSONObject().put("jobId", makeReport(job)));
        } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("jobs") && reports.containsKey(parts[2])) {
            answer(exchange, 200, new JSONObject().put("jobId", parts[2]).put("jobState", "completed")
                    .put("jobMessage", new JSONObject().put("filepath", FILE_STORE + parts[2]).put("region", REGION)));
        } else {
            answer(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    // Zips the files under the job's prefix with a job.json, and puts the zip, encrypted with the job's key, in report/
    private String makeReport(JSONObject job) throws IOException {
        String bucket = job.getString("bucket");
        String prefix = job.getString("prefix");
        String jobFolder = prefix.substring(0, prefix.lastIndexOf("/input"));
        String jobId = jobFolder.substring(jobFolder.lastIndexOf("/rept-srv-") + "/rept-srv-".length());
        AmazonS3 s3 = AmazonS3EncryptionClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(randomString(), randomString())))
                .withRegion(REGION)
                .withEncryptionMaterials(new StaticEncryptionMaterialsProvider(new EncryptionMaterials(
                        new SecretKeySpec(job.getString("cryptographyKey").getBytes(), "AES"))))
                .withClientConfiguration(S3FileTransfer.setProxy())
                .build();

        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (S3ObjectSummary summary : s3.listObjects(bucket, prefix + "/").getObjectSummaries()) {
                zip.putNextEntry(new ZipEntry(summary.getKey().substring(prefix.length() + 1)));
                try (S3Object object = s3.getObject(bucket, summary.getKey())) {
                    object.getObjectContent().transferTo(zip);
                }
            }
            zip.putNextEntry(new ZipEntry("job.json"));
            JSONObject jobInfo = new JSONObject().put("filterObject", job.opt("filterObject"))
                    .put("notification", job.opt("notification"));
            zip.write(jobInfo.toString(2).getBytes(StandardCharsets.UTF_8));
        }

        String reportKey = jobFolder + "/report/Reports.zip";
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(zipBytes.size());
        s3.putObject(bucket, reportKey, new ByteArrayInputStream(zipBytes.toByteArray()), metadata);
        reports.put(jobId, reportKey);
        logger.info("Job {} completed: {}", jobId, reportKey);
        return jobId;
    }

    private static String randomString() {
        return UUID.randomUUID().toString();
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
