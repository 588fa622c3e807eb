/*
 * Receives asynchronous log-block responses from the generated API, following the same pattern as
 * the alert-level callback. connect configures the shared default ApiClient with debugging, an
 * https base path and credentials. It then loads client keys and a CA certificate from the ssl
 * directory. pollLogsBlock queues an asynchronous request on the JavaFX thread whose result comes
 * back to onSuccess here.
 */
package com.daldanor.client.async;

import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.LogData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import javax.net.ssl.KeyManagerFactory;

public class LogDataAsyncCallback implements ApiCallback<LogData> {
	/**
	 * The shared default client, so the base path, credentials and TLS settings made here also
	 * apply to Client and the alert-level callback.
	 */
	private final ApiClient apiClient = Configuration.getDefaultApiClient();
	private final DefaultApi apiInstance = new DefaultApi();

	private static final boolean debug = true;
	private static final String dateTimeFormatString = "yyyy-MM-dd HH:mm:ss";

	// credentials, set by the environment as in Client
	private final static String admin_username = System.getenv().getOrDefault("ULTRA_USERNAME", "admin");
	private final static String admin_password = System.getenv().getOrDefault("ULTRA_PASSWORD", "password");

	/**
	 * Failures are rethrown as an IOException carrying only the original message. Both streams are
	 * closed by try-with-resources whether or not loading succeeds.
	 */
	private void configureSsl() throws IOException {

		File rootCertFile = new File("ssl/root_cert.pem");
		File keyStoreFile = new File("ssl/keys.jks");

		try (InputStream rootCertStream = new FileInputStream(rootCertFile);
				InputStream keyStoreFileStream = new FileInputStream(keyStoreFile);) {

			char[] passphrase = System.getenv().getOrDefault("KEYS_PASSWORD", "PASSWORD").toCharArray();
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(keyStoreFileStream, passphrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, passphrase);

			apiClient.setKeyManagers(kmf.getKeyManagers());
			apiClient.setSslCaCert(rootCertStream);
			apiClient.getHttpClient().setHostnameVerifier(OkHostnameVerifier.INSTANCE);

			// No need to close streams using try with resources
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

	}

	/**
	 * If TLS setup fails, the error is printed, and the base path and credentials set above remain
	 * on the shared client.
	 */
	private void connect(String ipAddress) {
		apiClient.setDebugging(debug);
		apiClient.setBasePath("https://" + ipAddress);
		apiClient.setUsername(admin_username); // username and password used
												// for authentication
		apiClient.setPassword(admin_password);

		try {
			configureSsl();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns immediately. Building the request runs later on the JavaFX thread, and an
	 * ApiException raised there is printed rather than passed to the caller.
	 */
	private void pollLogsBlock() {
		// Issue the asynchronous request on the JavaFX application thread
		Platform.runLater(() -> {
			try {
				apiInstance.getLogsBlockAsync(this);
			} catch (ApiException e) {
				e.printStackTrace();
			}
		});

	}

	//
	// Async result handling callbacks
	//

	@Override
	public void onSuccess(LogData logData, int statusCode, Map<String, List<String>> responseHeaders) {

		// Unlike Client.getLogs, the entries text is kept whole and not split into records.
		// Concatenating with an empty string turns a null value into the text "null" instead of
		// throwing.
		String result = "" + logData.getEntries();
	}

	@Override

	public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

	}

	@Override
	public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

	}

	@Override
	public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

	}

}
