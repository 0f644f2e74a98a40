/*
 * Sends synchronous calls to the EDP API over one OkHttpClient and returns each response body as a
 * String, leaving JSON parsing to callers. Public methods build their URL in url() from the
 * configured base URL plus an endpoint path. They reach execute() directly or through get(), which
 * puts the caller's token in the Authorization header exactly as given.
 */
package com.draralin.analytics.reportingservice.utils;

import com.draralin.analytics.reportingservice.config.SysConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client of the EDP API: each request answers the body of the response
 *
 */
public class EdpClient {
    private static final Logger logger = LoggerFactory.getLogger(EdpClient.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final SysConfig config = ConfigFactory.create(SysConfig.class);
    private final OkHttpClient httpClient;

    public EdpClient() {
        // One value in seconds bounds connect, read and write alike; OkHttp treats 0 as no
        // timeout.
        int timeOut = config.getEdpApiTimeOut();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .build();
    }

    public String requestToken(String username, String password, String appId) throws IOException {
        RequestBody form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .add("client_id", appId)
                .build();
        return execute(new Request.Builder().url(url(config.getEndpointOfAuthToken())).post(form).build());
    }

    public String requestCredentials(String token, String service, String region, String bucket, String path)
            throws IOException {
        // HttpUrl percent-encodes each query value, so callers pass them unescaped.
        HttpUrl credentialsUrl = url(config.getEndpointOfAuthCredentials()).newBuilder()
                .addQueryParameter("service", service)
                .addQueryParameter("region", region)
                .addQueryParameter("bucket", bucket)
                .addQueryParameter("path", path)
                .build();
        return get(credentialsUrl, token);
    }

    public String requestUploadLocation(String reportType, String token) throws IOException {
        // The report type enters the path unescaped: RTS28 yields <reporting
        // endpoint>/RTS28/upload-location.
        return get(url(config.getEndpointOfAnaltyicsReporting() + "/" + reportType + "/upload-location"), token);
    }

    public String createJob(String reportType, String token, String body) throws IOException {
        Request request = new Request.Builder()
                .url(url(config.getEndpointOfAnaltyicsReporting() + "/" + reportType + "/jobs"))
                .header("Authorization", token)
                .post(RequestBody.create(body, JSON))
                .build();
        return execute(request);
    }

    public String requestJobStatus(String reportType, String token, String jobId) throws IOException {
        return get(url(config.getEndpointOfAnaltyicsReporting() + "/" + reportType + "/jobs/" + jobId), token);
    }

    public String requestCFSReportLocation(String token, String cfsPath) throws IOException {
        // cfsPath is taken as a path under the API base URL, not as a full URL.
        return get(url(cfsPath), token);
    }

    private HttpUrl url(String endpoint) {
        // Plain concatenation adds no slash; if the joined text is not a valid http or https URL,
        // HttpUrl.get throws IllegalArgumentException.
        return HttpUrl.get(config.getEdpApiUrl() + endpoint);
    }

    private String get(HttpUrl requestUrl, String token) throws IOException {
        return execute(new Request.Builder().url(requestUrl).header("Authorization", token).get().build());
    }

    private String execute(Request request) throws IOException {
        // Only the method and encoded path are logged, which leaves query values, headers and form
        // fields out of the log.
        logger.debug("{} {}", request.method(), request.url().encodedPath());
        // Closing the response frees its connection, both after the body is read and when the
        // status check throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Any non-2xx status fails here; Response.toString() puts the code and message in
                // the text, e.g. code=401, message=Unauthorized.
                throw new IOException("Unexpected response: " + response);
            }
            return response.body().string();
        }
    }
}
