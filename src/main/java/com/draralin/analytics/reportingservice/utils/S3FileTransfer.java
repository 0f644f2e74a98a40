/*
 * Static helpers that move report files between local disk and an S3 bucket using the SDK's
 * client-side encryption client. uploadFile and downloadFiles each build a new client from a
 * caller-supplied AES key string and credentials. The client goes through the proxy from setProxy
 * when one is configured. An object can only be downloaded with the same key string that encrypted
 * it. shouldSkip is a separate name filter for CSV files.
 */
package com.draralin.analytics.reportingservice.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.draralin.analytics.reportingservice.config.SysConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FileTransfer {
	
	private final static Logger logger = LoggerFactory.getLogger(S3FileTransfer.class);
	/**
	 * Shared by all methods; the sources are read once, when the class loads.
	 */
	private final static SysConfig config = ConfigFactory.create(SysConfig.class);
	private S3FileTransfer() {		
	}
	
	/* Proxy client configuration from the system config, or null when no proxy is configured */
	public static ClientConfiguration setProxy() {		
		String proxyIp = config.getNetworkProxyIp();
		int proxyPort = config.getNetworkProxyPort();
		ClientConfiguration clientConfiguration = null;
		// A proxy needs both a non-empty host and a port other than -1; with the default port of
		// -1 this returns null.
		if(proxyIp!=null && proxyPort != -1 && !"".equals(proxyIp)) {
			clientConfiguration = new ClientConfiguration();
			clientConfiguration.setProtocol(Protocol.HTTPS); 
			clientConfiguration.setProxyHost(proxyIp);
			clientConfiguration.setProxyPort(proxyPort);		
		}
		return clientConfiguration;
	}

	/**
	 * Upload file to S3 bucket
	 */
	public static boolean uploadFile(File file, String s3Bucket, String s3Region, String s3Folder, String encryptKey,
			AWSCredentialsProvider credentialsProvider) {

		// The key string's bytes, in the platform default charset, are the AES key material, so
		// upload and download must pass the same string.
		EncryptionMaterials encryptionMaterials = new EncryptionMaterials(
			new SecretKeySpec(encryptKey.getBytes(), "AES"));

		AmazonS3 encryptionClient = AmazonS3EncryptionClientBuilder.standard().withCredentials(credentialsProvider)
				.withRegion(s3Region)
				.withEncryptionMaterials(new StaticEncryptionMaterialsProvider(encryptionMaterials))
				.withClientConfiguration(setProxy()).build();

		// Directories and missing paths are not uploaded and give false; a regular file goes to
		// key s3Folder/name, e.g. folder "in" and file "a.csv" give "in/a.csv".
		if(file.isFile()) {
			String fileName = file.getName();
			String targetFile = s3Folder + "/" + fileName;						
			encryptionClient.putObject(s3Bucket, targetFile, file);
			logger.info("{} uploaded!",fileName);
			return true;
		}
		return false;		
	}
	
	public static boolean shouldSkip(String fileName) {
		
		// Whitespace anywhere in the name rejects it, e.g. "my report.csv" is skipped.
		if(Pattern.compile("\\s+").matcher(fileName).find()) {
			logger.info("{} skipped due to whitespace char", fileName);
			return true;
		}
		
		// The exact name ColumnsMapping is kept; any other name must end in csv, e.g. "data.csv"
		// passes and "data.txt" is skipped.
		if(!fileName.equals("ColumnsMapping") && !Pattern.compile(".csv$").matcher(fileName).find()) {
			logger.info("{} skipped due to it is not csv", fileName);
			return true;
		}
		
		return false;
	}

	/**
	 * Download file from AWS s3 to the local path.
	 */
	public static boolean downloadFiles(String localDir, String s3Bucket, String s3Region, 
			String s3Path, String jobId, String encryptKey,
			AWSCredentialsProvider credentialsProvider) throws IOException {
		
		EncryptionMaterials encryptionMaterials = new EncryptionMaterials(new SecretKeySpec(encryptKey.getBytes(), "AES"));

		AmazonS3 encryptionClient = AmazonS3EncryptionClientBuilder.standard().withCredentials(credentialsProvider)
				.withRegion(s3Region)
				.withEncryptionMaterials(new StaticEncryptionMaterialsProvider(encryptionMaterials))
				.withClientConfiguration(setProxy()).build();


		//create localPath
		if(!Paths.get(localDir).toFile().isDirectory()) {
			File destDir = new File(localDir);			
			if (!destDir.exists()) {
				// createDirectory makes only the last level, so the parent of localDir must
				// already exist or an IOException is thrown.
				Files.createDirectory(FileSystems.getDefault().getPath(destDir.getAbsolutePath()));
			}
		}
		         
		//local file full name
		String locaReportFullPath = localDir + File.separator + "Reports-"+jobId+".zip";
		
		// An existing file of this name is overwritten; localDir "out" and jobId "42" give
		// out/Reports-42.zip with the platform separator.
		File localZip = new File(locaReportFullPath);
		   
		// download report
		logger.info("Start downloading report...");
		
		S3Object s3Object = null;
		S3ObjectInputStream s3InputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			s3Object = encryptionClient.getObject(new GetObjectRequest(s3Bucket, s3Path));
			if (null == s3Object) { 
				logger.error(String.format("Failed to get S3 Object from %s/%s",s3Bucket,s3Path));
				return false;
			}
			s3InputStream = s3Object.getObjectContent();
			if (null == s3InputStream) {
				logger.error(String.format("Failed to get S3 Content Stream from %s/%s",s3Bucket,s3Path));
				return false;
			}

			outputStream = new BufferedOutputStream(new FileOutputStream(localZip));
			byte[] buffer = new byte[10240];

			// Copies in 10 KB chunks until read returns -1 at end of stream.
			for (int len; (len = s3InputStream.read(buffer)) > -1;) {
				 outputStream.write(buffer, 0, len);
			}
						
		} catch (Exception e) {
			// The message check only adds a log hint about a key mismatch; the exception is
			// rethrown in every case.
			if(e.getMessage() != null && e.getMessage().contains("Unable to decrypt symmetric key"))
				logger.info("Failed to download with a mismatched key, please use the same key to the same jobId");
			throw e;
		} finally {
			// Closing the output first flushes the buffered bytes to the zip, even after an error.
			if (null != outputStream)
				outputStream.close();
			// Reading the stream to its end before closing lets the SDK release the HTTP
			// connection for reuse instead of aborting it.
			if (null != s3InputStream) {
				// drain the remaining content before closing the stream
				while (s3InputStream.read() > -1) ;
				s3InputStream.close();
			}
			if (null != s3Object)
				s3Object.close();
		}

		// Reached only after the whole object has been copied to the local zip.
		return true; 
		
	}
}
