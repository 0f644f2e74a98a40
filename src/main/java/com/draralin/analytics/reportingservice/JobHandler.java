/*
 * Drives the three command-line actions of a reporting client. RUN uploads a local directory's
 * files to S3 and queues a report job, QUERY fetches a job's status, and GET downloads a finished
 * job's reports. execute dispatches on the action and turns any exception into log lines. Each
 * action validates its parameters, then gets a token from EdpClient with the username and
 * password, and uses it to request upload locations, temporary S3 credentials, job creation or
 * status. Bucket, region and prefix pass between methods as three-element arrays in that order.
 * The same generateKey inputs yield the key handed to S3FileTransfer on both upload and download.
 */
package com.draralin.analytics.reportingservice;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.draralin.analytics.reportingservice.utils.EdpClient;
import com.draralin.analytics.reportingservice.utils.S3FileTransfer;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job handler to handle run job, query job and get report actions
 *
 */
public class JobHandler {
    private static final Logger logger = LoggerFactory.getLogger(JobHandler.class);
    private static final String APPID = "YOUR_APP_ID";
    private static final String EDP_ENDPOINT_4_CLOUD_CREDENTIAL = "205843-reporting-service-s3-apt";

    private static final String ERROR_FLAG = "error";

    private static final String MSG_FAIL_TO_RUN = "Fail to run Run Job due to bad paramters";
    private static final String MSG_CREDENTIALS_NULL = "Password should not be blank";

    /**
     * One client instance serves every request this handler makes: token, credential,
     * upload-location, job, status and CFS calls.
     */
    private final EdpClient edpApiClient = new EdpClient();

    /**
     * Dispatches on the exact, case-sensitive action text; each branch reads only the options it
     * needs and delegates, so validation happens in the execute methods rather than here.
     */
    public void execute(CmdLineHandler cmdLine) {
        String cmdAction = cmdLine.getCmdAction();
        try {
            if (cmdAction.equals("RUN")) {
                String username = cmdLine.getOptionValue("username");
                String password = cmdLine.getOptionValue("password");
                String localDir = cmdLine.getOptionValue("data");
                String encryptionKey = cmdLine.getOptionValue("key");
                String startTime = cmdLine.getOptionValue("start");
                String endTime = cmdLine.getOptionValue("end");
                String firmId = cmdLine.getOptionValue("firm");
                String cofi = cmdLine.getOptionValue("class");
                String email = cmdLine.getOptionValue("email");
                String reportType = cmdLine.getReportType();
                logger.info("Starting Run Job");
                executeRunJob(username, password, localDir, encryptionKey, startTime, endTime, firmId, cofi, email, reportType);
            } else if (cmdAction.equals("QUERY")) {
                String username = cmdLine.getOptionValue("username");
                String password = cmdLine.getOptionValue("password");
                String reportType = cmdLine.getReportType();
                String jobId = cmdLine.getOptionValue("job");
                logger.info("Starting Query Job");
                // The whole status response is logged as JSON text, including the error object
                // returned when validation fails.
                String status = executeQueryJob(username, password, reportType, jobId).toString();
                logger.info("Job status: {}", status);
            } else if (cmdAction.equals("GET")) {
                String username = cmdLine.getOptionValue("username");
                String password = cmdLine.getOptionValue("password");
                String reportType = cmdLine.getReportType();
                String jobId = cmdLine.getOptionValue("job");
                String localDir = cmdLine.getOptionValue("report");
                String encryptionKey = cmdLine.getOptionValue("key");
                logger.info("Starting Get Report Job");
                // Only the success key set by executeGetReportsJob counts; a validation failure
                // returns an error key and lands in the else branch, while other failures throw
                // and reach the catch block.
                if (executeGetReportsJob(username, password, reportType, jobId, localDir, encryptionKey).has("success")) {
                    logger.info("Reports downloaded.");
                } else {
                    logger.error("Download failed");
                }
            } else {
                logger.info("Do not support action: {}", cmdAction);
            }
        } catch (Exception e) {
            // Any exception from the three actions ends here; the full message goes to the error
            // log and a shorter summary to the info log.
            String exceptionMsg = e.getMessage();
            logger.error(exceptionMsg);
            String logMsg = "Fail to run action: " + cmdAction;

            // Pulls the status part out of an HTTP failure message: for text like "Response{...,
            // code=403, message=Forbidden, url=...}" group 1 is "code=403, message=Forbidden".
            // Because of \D*, a message containing digits does not match and no detail is added.
            Pattern p = Pattern.compile(".*Response.*, (code=\\d{3}, message=\\D*), url=.*");
            Matcher m = p.matcher(exceptionMsg);
            if (m.find()) {
                logMsg += " due to HTTP response failure: \"" + m.group(1) + "\"";
            }
            logger.info("{}. Find more information in the log file.", logMsg);
        }
    }

    /**
     * Returns a JSON object holding either an error key (bad parameters or too few uploads) or the
     * jobId of the created job; service and parsing failures throw instead. The steps depend on
     * each other in order: the token yields the upload location, and the upload prefix yields both
     * the folder used to request S3 credentials and the job id part of the encryption key.
     */
    public JSONObject executeRunJob(String username, String password, String localDir, String encryptionKey, String startTime,
            String endTime, String firmId, String cofi, String email, String reportType) throws IOException {
        JSONObject resultJson = new JSONObject();
        if (!validateParamsForRunJob(username, password, localDir, encryptionKey, startTime, endTime, email, reportType)) {
            return resultJson.put(ERROR_FLAG, "Bad parameter(s)");
        }

        // Step1: Get AAA token
        String token = getToken(username, password);

        // Step2: Get file upload location : S3 informationt
        String[] uploadS3Info = getS3InfoFromUploadLocationRequest(reportType, token);
        // The index order bucket, region, prefix is fixed by getS3InfoFromUploadLocationRequest.
        String bucketName = uploadS3Info[0];
        String region = uploadS3Info[1];
        String jobInfoFilePath = "";

        // For a prefix "team/rept-srv-42/input", group 1 is "team/rept-srv-42", the job folder
        // sent with the credential request; a prefix without "/rept-srv-" followed by "/input"
        // aborts the run.
        Pattern p = Pattern.compile("(.*/rept-srv-(.*))/input");
        Matcher m = p.matcher(uploadS3Info[2]);
        if (m.find()) {
            jobInfoFilePath = m.group(1);
        } else {
            throw new IllegalArgumentException("Can not parse jobInfoFilePath and jobId from file upload path");
        }
      
        // Step3: Get AWS S3 data credentials
        String[] credentials = getEdpClouldCredentials(token, region, bucketName, jobInfoFilePath);

        AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(
                new BasicSessionCredentials(credentials[0], credentials[1], credentials[2]));
        // Records when the credentials were issued so the upload loop can measure their age.
        Date credentialTimestamp = new Date();

        // The same derived key text is later sent with the job as cryptographyKey.
        String processedEncryptKey = generateKey(username, parseJobId(uploadS3Info[2]), encryptionKey);

        // Step4: Upload files to AWS S3
        Integer filesUploaded = 0;
        File directory = new File(localDir);
        File[] files = directory.listFiles();
        logger.info("Start uploading file...");
        boolean isIncludeSchmaFile = false;
        // The listing comes from localDir, which validation has already found to be an existing
        // directory with at least one entry.
        for (int i = 0; i < files.length; i++) {
            // Temporary credentials are re-requested after 50 minutes
            long minuteElapsed = (new Date().getTime() - credentialTimestamp.getTime()) / 1000 / 60;
            if (minuteElapsed > 50) {
                logger.info("User credentials expired, re-request it.");
                // A refresh needs a new token as well, hence the username/password overload rather
                // than the token one.
                credentialsProvider = getAWSCredentialsProviderWithEdpClouldCredentials(username, password, region,
                        bucketName, jobInfoFilePath);
                credentialTimestamp = new Date();
            }

            // Subdirectories and other non-regular entries are passed over.
            if (files[i].isFile()) {
                String fileName = files[i].getName();
                // The RTS27 schema file bypasses the skip filter, so it is never filtered out;
                // remembering it lets the count check below discount it.
                if ("rts27.schema".equals(fileName) && "RTS27".equals(reportType)) {
                    isIncludeSchmaFile = true;
                } else if (S3FileTransfer.shouldSkip(fileName)) {
                    continue;
                }
                boolean uploadResultFlag = false;
                // Each file gets at most three attempts and stops at the first success; a file
                // that fails all three is not counted, and the loop moves on.
                int retryTime = 3; // retry three times totally
                while (!uploadResultFlag && retryTime > 0) {
                    retryTime--;
                    if (S3FileTransfer.uploadFile(files[i], uploadS3Info[0], uploadS3Info[1], uploadS3Info[2],
                            processedEncryptKey, credentialsProvider)) {
                        filesUploaded++;
                        uploadResultFlag = true;
                    }
                }
            }
        }

        // A single uploaded file only counts when it is not the schema file
        if (filesUploaded <= 1 && (isIncludeSchmaFile || filesUploaded != 1)) {
            // Reached when the count is 0, or 1 while the schema file was seen; 1 without the
            // schema file, or 2 and more, go on to queue the job.
            String errorInfo = "No files uploaded! Failed to run job";
            logger.info(errorInfo);
            return resultJson.put(ERROR_FLAG, errorInfo);
        } else {
            logger.info("Files uploaded");
        }

        // Request token again if it expires.
        long minuteElapsed = (new Date().getTime() - credentialTimestamp.getTime()) / 1000 / 60;
        // Uploads can outlast the credential lifetime, so both the S3 credentials and the token
        // are renewed after more than 50 whole minutes.
        if (minuteElapsed > 50) {
            logger.info("User credentials expired, re-request it.");
            credentialsProvider = getAWSCredentialsProviderWithEdpClouldCredentials(username, password, region,
                    bucketName, jobInfoFilePath);
            token = getToken(username, password);
        }

        // Step5: Queue job
        JSONObject jsonObject = new JSONObject();
        // The job body carries the upload bucket and prefix, the derived key and the notification
        // email. Only RTS28 and RTS27 add a filterObject with the start and end texts; other
        // report types send none.
        try {
            jsonObject.put("bucket", uploadS3Info[0]);
            jsonObject.put("prefix", uploadS3Info[2]);
            jsonObject.put("cryptographyKey", processedEncryptKey);
            jsonObject.put("notification", email);
            if ("RTS28".equals(reportType)) {
                JSONObject filterObject = new JSONObject();
                filterObject.put("start", startTime);
                filterObject.put("end", endTime);
                // The firm and class filters are added for RTS28 only when given as non-empty
                // text.
                if (!"".equals(firmId)) {
                    filterObject.put("legalEntityId", firmId);
                }
                if (!"".equals(cofi)) {
                    filterObject.put("mifidClassId", cofi);
                }
                jsonObject.put("filterObject", filterObject);
            } else if ("RTS27".equals(reportType)) {
                JSONObject filterObject = new JSONObject();
                filterObject.put("start", startTime);
                filterObject.put("end", endTime);
                jsonObject.put("filterObject", filterObject);
            }
        } catch (JSONException e) {
            // A JSON error here is only logged, so the job is still created with whatever fields
            // were put before it.
            e.printStackTrace();
            logger.error(e.getMessage());
        }

        // A token is fetched again right before job creation, whatever the 50-minute check above
        // decided.
        token = getToken(username, password);
        JSONObject jobResponse = new JSONObject(edpApiClient.createJob(reportType, token, jsonObject.toString()));
        // Throws if the create response lacks jobId, after logging the response's field names.
        String jobId = getResponseJSONField("jobId", jobResponse);
        logger.info("Job submitted with job id: {}", jobId);
        return resultJson.put("jobId", jobId);
    }

    /**
     * Returns the status response as parsed JSON, or an error object when a parameter is blank or
     * the username is not in email form. getS3InfoFromDoneJob reads its jobState and jobMessage
     * fields.
     */
    public JSONObject executeQueryJob(String username, String password, String reportType, String jobId) throws IOException {
        if (!validateParamsForQueryJob(username, password, reportType, jobId)) {
            return new JSONObject().put(ERROR_FLAG, "Bad parameter(s)");
        }

        String token = getToken(username, password);
        return new JSONObject(edpApiClient.requestJobStatus(reportType, token, jobId));
    }

    /**
     * Returns a success key once downloads have been handed to S3FileTransfer, or an error key for
     * bad parameters; an unfinished job, a malformed report path or a failed request throws
     * instead.
     */
    public JSONObject executeGetReportsJob(String username, String password, String reportType, String jobId, String localDir,
            String encryptionKey) throws IOException {
        JSONObject resultJson = new JSONObject();
        if (!validateParamsForGetReportsJob(username, password, reportType, jobId, localDir, encryptionKey)) {
            return resultJson.put(ERROR_FLAG, "Bad parameters(s)");
        }

        // Step 1: Query job status and get S3 bucket info
        logger.info("Query job status");
        // Yields bucket, region and report key, in that order, and throws unless the job state is
        // completed.
        String[] reportS3Info = getS3InfoFromDoneJob(username, password, reportType, jobId);

        // Step 2: Get s3 client and download files
        logger.info("Start downloading");
        // This token is requested after the status query, which fetched its own, and is used only
        // for the credential request.
        String token = getToken(username, password);
        String bucketName = reportS3Info[0];
        String region = reportS3Info[1];
        String jobInfoFilePath = "";

        // For a report key "F/rept-srv-42/report/r.csv", group 1 is "F/rept-srv-42"; greedy
        // matching takes the last "/report/" when several appear.
        Pattern p = Pattern.compile("(.*/rept-srv-.*)/report/.*");
        Matcher m = p.matcher(reportS3Info[2]);
        if (m.find()) {
            jobInfoFilePath = m.group(1);
        } else {
            throw new IllegalArgumentException("Can not parse jobInfoFilePath and jobId from report file path");
        }
        AWSCredentialsProvider credentialsProvider = getAWSCredentialsProviderWithEdpClouldCredentials(token, region,
                bucketName, jobInfoFilePath);

        // The key matches the upload key only when the username, key seed and this job id equal
        // the values used at upload.
        S3FileTransfer.downloadFiles(localDir, reportS3Info[0], reportS3Info[1], reportS3Info[2], jobId,
                generateKey(username, jobId, encryptionKey), credentialsProvider);
        return resultJson.put("success", "true");

    }

    /**
     * Checks run in a fixed order, and the first failure logs its reason and returns false:
     * username, directory and email together, then password, then key, then the date pair.
     */
    private boolean validateParamsForRunJob(String username, String password, String localDir, String encryptionKey,
            String startTime, String endTime, String email, String reportType) {
        if (!(validateUsername(username) && testLocalDir(localDir) && validateEmail(email))) {
            logger.info(MSG_FAIL_TO_RUN);
            return false;
        }
        if (StringUtils.isBlank(password)) {
            logger.info(MSG_CREDENTIALS_NULL);
            return false;
        }
        if (StringUtils.isBlank(encryptionKey)) {
            logger.info("Encryption key should not be blank");
            return false;
        }
        // Date rules depend on the report type. FITCA rejects both dates given together, and RTS27
        // and RTS28 require both. Other combinations pass, with a lone date left unparsed. When
        // both dates are given they must parse strictly, and start must not be after end, so equal
        // dates pass.
        if (StringUtils.isNoneBlank(startTime) && StringUtils.isNoneBlank(endTime)) {
            // FITCA does not accept -s and -e parameters
            if ("FITCA".equals(reportType)) {
                logger.info("-s and -e paramters are not allowed for report type FITCA");
                return false;
            }

            try {
                Date startDate = parseDate(startTime);
                Date endDate = parseDate(endTime);
                if (startDate.after(endDate)) {
                    logger.info("Start date should not after end date");
                    return false;
                }
            } catch (ParseException e) {
                logger.info("Invalid request date parameter");
                logger.error(e.toString());
                return false;
            }
        } else if (StringUtils.isBlank(startTime) || StringUtils.isBlank(endTime)) {
            // RTS27 and RTS28 require -s and -e parameters
            if ("RTS27".equals(reportType) || "RTS28".equals(reportType)) {
                logger.info("-s and -e paramters are required for report type {} ", reportType);
                return false;
            }
        }

        return true;
    }

    /**
     * Same username and password checks as the run path, without the directory and email checks;
     * report type and job id need only be non-blank.
     */
    private boolean validateParamsForQueryJob(String username, String password, String reportType, String jobId) {
        if (!validateUsername(username)) {
            logger.info(MSG_FAIL_TO_RUN);
            return false;
        }
        if (StringUtils.isBlank(password)) {
            logger.info(MSG_CREDENTIALS_NULL);
            return false;
        }
        if (StringUtils.isBlank(reportType)) {
            logger.info("Report type should not be blank");
            return false;
        }
        if (StringUtils.isBlank(jobId)) {
            logger.info("Job ID should not be blank");
            return false;
        }
        return true;
    }

    /**
     * Unlike the run path, localDir here need only be non-blank; it is not checked for existence
     * or contents.
     */
    private boolean validateParamsForGetReportsJob(String username, String password, String reportType, String jobId,
            String localDir, String encryptionKey) {
        if (!validateUsername(username)) {
            logger.info(MSG_FAIL_TO_RUN);
            return false;
        }
        if (StringUtils.isBlank(password)) {
            logger.info(MSG_CREDENTIALS_NULL);
            return false;
        }
        if (StringUtils.isBlank(encryptionKey)) {
            logger.info("Encryption key should not be blank");
            return false;
        }
        if (StringUtils.isBlank(reportType)) {
            logger.info("Report type should not be blank");
            return false;
        }

        if (StringUtils.isBlank(jobId)) {
            logger.info("Either Job ID or CFS report location is required");
            return false;
        }

        if (StringUtils.isBlank(localDir)) {
            logger.info("localDir should not be blank");
            return false;
        }

        return true;
    }

    /**
     * Shared by all three validators; generateKey later splits the username at its first '@',
     * which this check ensures exists.
     */
    private boolean validateUsername(String username) {
        if (StringUtils.isBlank(username)) {
            logger.info("Username should not be blank");
            return false;
        }

        if (!isEmailFormat(username)) {
            logger.info("Username is not in email format");
            return false;
        }
        return true;
    }

    private boolean validateEmail(String email) {
        if (StringUtils.isBlank(email)) {
            logger.info("Email should not be blank");
            return false;
        }
        if (!isEmailFormat(email)) {
            logger.info("Email is not in email format");
            return false;
        }
        return true;
    }

    private boolean isEmailFormat(String emailStr) {
        Pattern p = Pattern.compile(".+@.+\\..+");
        return p.matcher(emailStr).find();
    }

    /**
     * A path that exists but is a regular file lists as null and is rejected, just like an empty
     * directory.
     */
    private boolean testLocalDir(String dir) {
        if (StringUtils.isBlank(dir)) {
            logger.info("Directory parameter is blank");
            return false;
        }

        File f = new File(dir);

        if (f.exists()) {
            File[] listed = f.listFiles();
            if (listed == null || listed.length == 0) {
                logger.info("No file found under directory {}", dir);
                return false;
            }
        } else {
            logger.info("Directory \"{}\" is not existing.", dir);
            return false;
        }

        return true;
    }

    /**
     * Round-trips the text through yyyy-MM-dd so lenient parsing cannot slip through. A day past
     * the month's end rolls into the next month, and unpadded or trailing text re-formats
     * differently, so all of these are rejected.
     */
    private Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date d = format.parse(date);
        if (!format.format(d).equals(date)) {
            throw new ParseException(date + " is not a valid date", -1);
        } else {
            return d;
        }
    }

    /**
     * Throws IllegalStateException carrying the whole response when it has a non-empty error
     * field. A response without that field makes getString throw JSONException, which is swallowed
     * so the normal path continues.
     */
    private String getToken(String username, String password) throws IOException {
        // Step A, get token
        JSONObject response = new JSONObject(edpApiClient.requestToken(username, password, APPID));

        // Check if get a normal token response
        try {
            String error = response.getString(ERROR_FLAG);
            if (StringUtils.isNoneEmpty(error)) {
                throw new IllegalStateException(response.toString());
            } 
        } catch (JSONException e) {
            //ignore
        }

        logger.info("Got AAA token");
        // Builds the authorization text as token_type, one space, then access_token; a missing
        // field throws JSONException.
        return response.get("token_type").toString() + " " + response.get("access_token").toString();
    }

    /**
     * Returns access key, secret key and session token in the order BasicSessionCredentials takes
     * them; a response without a credentials entry throws JSONException.
     */
    private String[] getEdpClouldCredentials(String token, String region, String bucketName, String jobInfoFilePath) throws IOException {
        // Step B, get temp aws credential for SDK
        JSONObject credentialsResponse = new JSONObject(edpApiClient.requestCredentials(token,
                EDP_ENDPOINT_4_CLOUD_CREDENTIAL, region, bucketName, jobInfoFilePath));
        logger.info("Got temporary cloud credentials");

        JSONObject credentials = (JSONObject) credentialsResponse.get("credentials");
        String accessKey = getResponseJSONField("accessKeyId", credentials);
        String screteKey = getResponseJSONField("secretKey", credentials);
        String sessionToken = getResponseJSONField("sessionToken", credentials);
        return new String[]{accessKey, screteKey, sessionToken};
    }

    /**
     * Used when credentials expire mid-run and a fresh token is needed too; the token overload
     * below serves callers that already hold one.
     */
    private AWSCredentialsProvider getAWSCredentialsProviderWithEdpClouldCredentials(String username, String password,
            String region, String bucketName, String jobInfoFilePath) throws IOException {
        String token = getToken(username, password);
        String[] credentials = getEdpClouldCredentials(token, region, bucketName, jobInfoFilePath);
        return new AWSStaticCredentialsProvider(
                new BasicSessionCredentials(credentials[0], credentials[1], credentials[2]));
    }

    private AWSCredentialsProvider getAWSCredentialsProviderWithEdpClouldCredentials(String token, String region, 
        String bucketName, String jobInfoFilePath) throws IOException {
        String[] credentials = getEdpClouldCredentials(token, region, bucketName, jobInfoFilePath);
        return new AWSStaticCredentialsProvider(
                new BasicSessionCredentials(credentials[0], credentials[1], credentials[2]));
    }

    /**
     * Greedy matching runs the group to the last '/' after "rept-srv-": "team/rept-srv-42/input"
     * gives "42", while "team/rept-srv-42/input/x" would give "42/input".
     */
    private String parseJobId(String filepath) {
        Matcher m = Pattern.compile(".*rept-srv-(.+)/.*").matcher(filepath);
        if (m.find()) {
            return m.group(1);
        }
        throw new IllegalArgumentException("Can not parse potential job id from file path");
    }

    /**
     * Returns bucket, region and prefix in that order, which every caller indexes by. A missing
     * field throws from getResponseJSONField, and a blank one throws here.
     */
    private String[] getS3InfoFromUploadLocationRequest(String reportType, String token) throws IOException {
        logger.info("Got file upload location");
        JSONObject uploadLocation = new JSONObject(edpApiClient.requestUploadLocation(reportType, token));

        String s3Bucket = getResponseJSONField("bucket", uploadLocation);
        if (StringUtils.isBlank(s3Bucket)) {
            throw new IllegalArgumentException("No S3 bucket name from UploadLocation request's reponse.");
        }
        String s3Folder = getResponseJSONField("prefix", uploadLocation);
        if (StringUtils.isBlank(s3Folder)) {
            throw new IllegalArgumentException("No S3 bucket folder info from UploadLocation request's reponse.");
        }
        String s3Region = getResponseJSONField("region", uploadLocation);
        if (StringUtils.isBlank(s3Region)) {
            throw new IllegalArgumentException("No S3 bucket region info from UploadLocation request's reponse.");
        }
        return new String[]{s3Bucket, s3Region, s3Folder};
    }

    private String[] getS3InfoFromDoneJob(String username, String password, String reportType, String jobId)
            throws IOException {
        JSONObject jobStatusResponse = executeQueryJob(username, password, reportType, jobId);
        // An error object from executeQueryJob has no jobState, so a validation failure throws
        // here.
        String jobState = getResponseJSONField("jobState", jobStatusResponse);
        if (StringUtils.isBlank(jobState)) {
            throw new IllegalArgumentException("No jobState in job status message.");
        }

        // The state comparison ignores letter case; any other state stops GET before any download
        // starts.
        if (!("completed".equalsIgnoreCase(jobState))) {
            logger.info("Job is not completed yet. Current status is {}", jobState);
            throw new IllegalArgumentException("Job is not completed yet.");
        }

        JSONObject msgJson = jobStatusResponse.getJSONObject("jobMessage");
        if (msgJson == null) {
            throw new IllegalArgumentException("No job message in job status message.");
        }

        // Get S3 location in the filepath JSON field
        String[] pathInfo = new String[3];
        String filePath = getResponseJSONField("filepath", msgJson);
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("No report S3 file key in job status message.");
        }

        // A CFS path is first resolved through the service into an S3 URL, while an S3 URL is
        // parsed directly; both must then match parseReportFilePath.
        if (filePath.startsWith("/file-store")) { // CFS report location
            String token = getToken(username, password);
            pathInfo = parseReportFilePath(getS3PathFromCFS(token, filePath));
        } else if (filePath.startsWith("https://s3.amazonaws.com")) { // this is AWS S3 location
            pathInfo = parseReportFilePath(filePath);
        } else {
            throw new IllegalArgumentException("Wrong format of report file path in job status message.");
        }

        String s3Region = getResponseJSONField("region", msgJson);
        if (StringUtils.isBlank(s3Region)) {
            throw new IllegalArgumentException("No S3 region info in job status message.");
        }

        // Only bucket and key come from the parsed path; the region comes from the job message,
        // and the parsed job id is not passed on.
        return new String[]{pathInfo[0], s3Region, pathInfo[1]};
    }

    // Input string should be like https://s3.amazonaws.com/bucketname/
    // foldername
    // /rept-srv-jobid/report/xxxx
    // Return String[]{bucketName, pathName, jobId}
    private String[] parseReportFilePath(String path) {
        // For ".../B/F/rept-srv-42/report/r.csv" after the host, the groups are bucket "B", key
        // "F/rept-srv-42/report/r.csv" and job id "42"; the key keeps the full object path.
        Pattern p = Pattern.compile("https://s3.amazonaws.com/([^/]*)/(.*/rept-srv-(.*)/report/.*)");
        Matcher m = p.matcher(path);
        if (m.find()) {
            String s3Bucket = m.group(1);
            String s3Folder = m.group(2);
            String jobId = m.group(3);
            return new String[]{s3Bucket, s3Folder, jobId};
        }

        throw new IllegalArgumentException("Can not parse CFS report location string");
    }

    private String getS3PathFromCFS(String token, String cfsPath) throws IOException {
        logger.info("Request CFS report information");
        JSONObject cfsResponse = new JSONObject(edpApiClient.requestCFSReportLocation(token, cfsPath));
        // A response without storageLocation or url throws JSONException before the blank check is
        // reached.
        String locationUrl = cfsResponse.getJSONObject("storageLocation").getString("url");
        if (StringUtils.isBlank(locationUrl)) {
            throw new IllegalArgumentException("Report location from CFS is blank");
        }
        return locationUrl;
    }

    // The length of generated encryption key will be 32 bytes.
    private String generateKey(String userId, String jobId, String keySeed) {

        // validateUsername guarantees an '@'; the text before the first '@' is the name, and
        // everything after it is the rest.
        int atPos = userId.indexOf('@');
        String username = userId.substring(0, atPos);
        String userCompany = userId.substring(atPos + 1);
        // For userId "A@B", seed "k" and job "42", the hashed text is "A__k__B__42"; the
        // 64-character hex SHA-256 is cut to its first 32 characters.
        String plainText = username + "__" + keySeed + "__" + userCompany + "__" + jobId;

        return DigestUtils.sha256Hex(plainText).substring(0, 32);
    }

    private String getResponseJSONField(String fieldName, JSONObject json) {
        try {
            // toString turns numeric or boolean fields into text, so callers always get a String;
            // a missing field throws JSONException.
            return json.get(fieldName).toString();
        } catch (JSONException e) {
            // Only the field names are logged, the values may hold credentials
            logger.error("No {} filed found in response: {}", fieldName, json.keySet());
            throw e;
        }
    }
}
