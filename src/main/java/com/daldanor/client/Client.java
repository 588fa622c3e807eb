/*
 * Extends the generated REST API with one process-wide client configuration. A single static
 * ApiClient holds the credentials, the debug and TLS settings, the base URL and the default
 * headers. connectIP must run before API calls. It picks the device address, preferring a
 * reachable address from the connection history, and otherwise resolves the name. configureSsl
 * loads client keys and a CA certificate into that same client. getLogs turns the log block's text
 * into LogData records, and disconnectClient makes one closing request and empties the connection
 * pool.
 */
package com.daldanor.client;

import com.daldanor.client.model.LogData;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.SysPropsMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;

import javax.net.ssl.KeyManagerFactory;

public class Client extends DefaultApi {

	/**
	 * Static and taken from the library's default configuration, so settings made by any instance,
	 * by configureSsl or by the async callbacks apply to every instance.
	 */
	private final static ApiClient apiClient = Configuration.getDefaultApiClient();

	// TLS config
	private final static boolean sslVerification = true;
	private final static boolean debug = true;
	// credentials, set by the environment; the defaults are the poles' built-in account
	private final static String admin_username = System.getenv().getOrDefault("ULTRA_USERNAME", "admin");
	/**
	 * Credentials are read from the environment once, when the class loads. Later changes to the
	 * environment are not seen.
	 */
	private final static String admin_password = System.getenv().getOrDefault("ULTRA_PASSWORD", "password");

	/**
	 * Static and shared by all instances. It is null while connectIP runs, and afterwards holds
	 * the chosen address, or the raw input if name resolution failed.
	 */
	private static String ipAddress;

	/**
	 * Reapplies debugging, credentials and certificate verification to the shared client each time
	 * an instance is created.
	 */
	public Client() { // Constructor
		apiClient.setDebugging(debug);
		apiClient.setUsername(admin_username); // user name and password used
												// for authentication
		apiClient.setPassword(admin_password);
		apiClient.setVerifyingSsl(sslVerification); // server certificates are
													// verified
	}

	public void connectIP(String input) {

		ipAddress = null;

		String ip = "";
		if (input.startsWith("ultra")) {
			// look the host up in the connection history first
			new ConnectionHistory();
			String storedIp = ConnectionHistory.readLastConnection(input);
			if (storedIp != null) {
				System.out.println("Host was found in the history, the ip is : " + storedIp);
				// ping it to see if host is still reachable
				boolean reachable = false;
				try {
					InetAddress address = InetAddress.getByName(storedIp);
					// If the address is unreachable or an exception occurs, reachable stays false,
					// so ip stays empty and the name is resolved below.
					reachable = address.isReachable(1000); // ping

					if (reachable)
						System.out.println("ip in history was reachable");
					else
						System.out.println("ip in history was not reachable");

				} catch (UnknownHostException e) {
					System.out.println("error when getByName");
				} catch (IOException e) {
					System.out.println("error when isReachable");
				}
				if (reachable) {
					ip = storedIp;
				}

			} else {
				System.out.println("Host was not found in the history");
			}

		}

		// This branch is reached when the input lacks the prefix, has no history entry, or its
		// stored address did not answer.
		if (ip == "") {
			System.out.println("resolving ip address");
			try {
				InetAddress address = InetAddress.getByName(input);
				ip = address.toString().split("/")[1];
			} catch (UnknownHostException e) {
				ip = input; // keep original hostname as value

			}
		}

		Client.ipAddress = ip;

		apiClient.setBasePath("https://" + ip);
		// Later requests ask for keep-alive until disconnectClient sets the same header to close.
		apiClient.addDefaultHeader("Connection", "keep-alive");

	}

	/**
	 * Sends one request with Connection: close so that the server ends the connection, then evicts
	 * pooled connections. If that request fails, the error is shown on the label through
	 * Platform.runLater, and eviction still runs. The close header stays in place until connectIP
	 * sets keep-alive again.
	 */
	public void disconnectClient(Label label) {

		apiClient.addDefaultHeader("Connection", "close");
		try {
			getSystemProperties();
		} catch (ApiException e) {
			e.printStackTrace();
			Platform.runLater(() -> label.setText("Problem with disconnection"));
		}
		apiClient.setPassword(admin_password);
		// The pool is checked for null before evictAll is called on it.
		if (apiClient.getHttpClient().getConnectionPool() != null) {
			apiClient.getHttpClient().getConnectionPool().evictAll();
		}

	}

	// Config Ssl
	public static void configureSsl() {

		// Both files are resolved against the working directory, and the key store passphrase
		// comes from KEYS_PASSWORD. Any failure, including a missing file, is printed, and the
		// steps already done stay applied.
		File rootCertFile = new File("root_cert.pem");
		File keyStoreFile = new File("keys.jks");

		try {
			InputStream rootCertStream = new FileInputStream(rootCertFile);
			InputStream keyStoreFileStream = new FileInputStream(keyStoreFile);

			char[] passphrase = System.getenv().getOrDefault("KEYS_PASSWORD", "PASSWORD").toCharArray();
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(keyStoreFileStream, passphrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same passphrase opens the store and unlocks its private keys, so the two must
			// match.
			kmf.init(keystore, passphrase);

			apiClient.setKeyManagers(kmf.getKeyManagers());
			apiClient.setSslCaCert(rootCertStream);

			// The server's certificate names must match the host being contacted.
			apiClient.getHttpClient().setHostnameVerifier(OkHostnameVerifier.INSTANCE);

			rootCertStream.close();
			keyStoreFileStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public SysPropsMain getPropertiesMain() throws ApiException {
		return getSystemProperties();
	}

	/**
	 * Each line of entries must hold three space-separated fields. For example, "12 TYPE VALUE"
	 * becomes LogData(12, "TYPE", "VALUE"). Lines reading LOG EMPTY and lines with any other field
	 * count are skipped. A first field that is not an integer throws NumberFormatException.
	 */
	public List<LogData> getLogs() throws ApiException {

		io.swagger.client.model.LogData response = getLogsBlock(); // recover
																			// response
		String entries = response.getEntries(); // parse entries property
		// split drops trailing empty strings, so a final newline adds no record. An empty entries
		// string yields one empty line, which is then skipped.
		String[] logDataRecords = entries.split("\\n");

		List<LogData> logDataList = new ArrayList<LogData>();

		if (logDataRecords.length > 0) { // make sure that log is not empty

			for (String entry : logDataRecords) {
				if (!entry.equals("LOG EMPTY")) {
					String[] params = entry.split(" ");
					if (params.length == 3) {
						Integer timestamp = Integer.valueOf(params[0]);
						String eventType = params[1];
						String eventValue = params[2];

						logDataList.add(new LogData(timestamp, eventType, eventValue));
					}
				}
			}

		}
		return logDataList;

	}

	/**
	 * Reads the shared static field, so any instance sees the last value set by connectIP or
	 * setIp.
	 */
	public String getIp() {
		return ipAddress;
	}

	public void setIp(String ip) {
		ipAddress = ip;
	}

}
