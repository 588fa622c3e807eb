package com.daldanor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldanor.firmware.FirmwareUpdateListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.ws.http.HTTPException;

/**
 * Class used to check for updates and acquire download of new files.
 * Files are downloaded into the local Updates folder structure.
 */
public class CloudAPI {
    private final FirmwareUpdateListener listener;

	private final static String LOCAL_URL_BASE = "http://local-updates.example/api/v1/";
	private final static String CLOUD_URL_BASE = "https://updates.example/api/v1/";

/** Version of the server in use in program - CLOUD OR LOCAL	 */
	private final static String URL_BASE = System.getProperty("updates.url", CLOUD_URL_BASE);

	// *****************************************************************************************************************/
	// INITIALIZING VARIABLES
	// *****************************************************************************************************************/
	/** URL for checking for updates/checking versions.									*/
	private final static String CHECK_UPDATES_URL	= URL_BASE + "checkUpdates";
	/** Strings used in concatenation of url parts for file downloads. */
	private final static String ULTRA = "/Ultra/";
	private final static String SMS = "/SMS/";

	/** URLs for downloading files. no text following folder URL, version is appended instead of "name:version" format. */
	private final static String DOWNLOAD_ULTRA_URL		= URL_BASE + "Download" 	+ ULTRA;
	private final static String DOWNLOAD_ULTRA_RN_URL	= URL_BASE + "Release" 		+ ULTRA;
	private final static String DOWNLOAD_ULTRA_UG_URL	= URL_BASE + "Guide" 		+ ULTRA;
	private final static String DOWNLOAD_SMS_URL		= URL_BASE + "Download" 	+ SMS;
	private final static String DOWNLOAD_SMS_RN_URL		= URL_BASE + "Release" 		+ SMS;
	private final static String DOWNLOAD_SMS_UG_URL		= URL_BASE + "Guide" 		+ SMS;

	/** Folder in local directory where update files are downloaded. */
	public final static String UPDATES_FOLDER = "Updates/";
	/** Subfolders of UPDATES_FOLDER. */
	public final static String UPDATES_ULTRA_FOLDER = "Ultra/";
	public final static String UPDATES_SMS_FOLDER = "SMS/";
	/** key to attach to each request. */
	private final static String AUTH = "?token=YOUR_API_TOKEN";

	public CloudAPI(FirmwareUpdateListener argListener) {
		listener = argListener;
	}

	/**
	 * Checks the status of connection of the current code to the server.
	 * @return boolean true on positive server connection, false otherwise; Only if CHECK_UPDATES_URL constant is pointed to server.
	 */
	public static boolean checkServerConnection() {
		int code = -1;
		try {
			code = getStatusCode(CHECK_UPDATES_URL + AUTH);
		} catch (IOException e) {
		}
		return code==200;
	}

	/**
	 * @param url
	 * 		URL containing json object to check status code.
	 * @return http status response code returned by given URL.
	 */
	private static int getStatusCode(URL url) throws IOException {
		HttpURLConnection request = (HttpURLConnection) url.openConnection();
		request.setRequestMethod("GET");
		request.connect(); //connect to site

		int code = request.getResponseCode();
		request.disconnect();

		System.out.println("HTTP status code - " + code);
		return code;
	}

	private static int getStatusCode(String url) throws IOException {
		return getStatusCode(new URL(url));
	}

	/**
	 * opens connection to URL, return JSONObject derived from calling URL.
	 * @param url string to url being checked.
	 * @return JSONObject containing the response from url.
	 * @throws IOException
	 * 		if can't read from the given URL.
	 */
	protected JsonObject getJsonFromServer(String url) throws IOException { 
		System.out.println("Calling the url : " + url.replace(AUTH, ""));
		URLConnection request = new URL(url).openConnection();
		request.connect();

		JsonParser parser = new JsonParser();
		JsonObject json;
		try (InputStreamReader reader = new InputStreamReader((InputStream) request.getContent())) {
			json = parser.parse(reader).getAsJsonObject();
		}

		System.out.println("CheckUpdates response : " + json.toString());			
		return json;
	}

	/**
	 * Calls checkUpdates API function, parses  response into local Versions object, which is returned.
	 * @return Versions, Versions object containing current versions of each item in daldanor system,
	 * 		or an empty Versions object if a version is missing in the response.
	 * @return null on exception calling checkUpdates, or blank response from checkUpdates.
	 */
	public Versions getVersionFromServer() {
		String url = CHECK_UPDATES_URL + AUTH;
		JsonObject json;
		try {
			json = getJsonFromServer(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		if(null==json || 0==json.size()) {
			System.out.println("Blank response");
			return null;
		} else {
			Versions version = new Versions();

			// now parse json
			try {
				version.sms = json.getAsJsonObject("sms").get("version").getAsString();
				version.ultra = json.getAsJsonObject("ultra").get("version").getAsString();
				JsonObject guides = json.getAsJsonObject("guides");
				version.smsGuide = guides.getAsJsonObject("SMS").get("version").getAsString();
				version.ultraGuide = guides.getAsJsonObject("Ultra").get("version").getAsString();

				JsonArray boardVersions = json.getAsJsonObject("ultra").getAsJsonArray("versions");
				version.gui = boardVersions.get(0).getAsJsonObject().get("gui").getAsString();
				version.main = boardVersions.get(1).getAsJsonObject().get("main").getAsString();
			} catch (NullPointerException e) {
				System.out.println("version not found in JSON response, printing out version variable : ");
				System.out.println(version.toString());
				version = new Versions();
			}

			return version;
		}
	}

	/**
	 * checks that folders used by checkUpdates exists in expected location, creating them if missing.
	 * @return true on completion without fail, false on exception.
	 */
	public static boolean checkUpdatesFolderExists() {
		boolean success = true;
		try {
			Files.createDirectory(Paths.get(UPDATES_FOLDER));
		} catch (FileAlreadyExistsException e){
			//do nothing
		} catch (IOException e) {
			success = false;
		}
		
		try {
			Files.createDirectory(Paths.get(UPDATES_FOLDER + UPDATES_ULTRA_FOLDER));
		} catch (FileAlreadyExistsException e){
			//do nothing
		} catch (IOException e) {
			success = false;
		}
	
		try {
			Files.createDirectory(Paths.get(UPDATES_FOLDER + UPDATES_SMS_FOLDER));
		} catch (FileAlreadyExistsException e) {
			//do nothing
		} catch (IOException e) {
			success = false;
		}
	
		return success;
	}


	/**
	 * Used to store what type of items are currently being downloaded for message in progressbar
	 */
	private String download_item_type = "";
	/**
	 * Downloads the installer, release notes and guide of the given item type.
	 * @return String containing path to local location of the installer.
	 * @param type item type to download, "ultra" or "sms".
	 * @param versions Versions object holding the versions to download.
	 * @throws HTTPException on failure to download items, 
	 * 		so the calling class can handle this error reasonably.
	 */
	public String downloadFileType(String type, Versions versions) throws HTTPException {
		download_item_type = type;
		String[] fileName; //local path the file is saved to
		String[] url; //url location downloading from
		String[] installerPath;
		
		int numFiles = 3;
		url = new String[numFiles];
		fileName = new String[numFiles];
		installerPath = new String[numFiles];
		for(int i=0; i<numFiles; i++) {
			url[i] = "";
			fileName[i] = UPDATES_FOLDER;
		}
		String itemFolder = null;
		switch(type){
		case "ultra":
			itemFolder = UPDATES_FOLDER + UPDATES_ULTRA_FOLDER;
			installerPath[0] = "Daldanor-Ultra-" + versions.ultra + ".jar";

			fileName[0] += UPDATES_ULTRA_FOLDER + installerPath[0];
			url[0] += DOWNLOAD_ULTRA_URL + versions.ultra;
			
			installerPath[1] = "Daldanor-Ultra-" + versions.ultra + ".pdf";
			
			fileName[1] += UPDATES_ULTRA_FOLDER + installerPath[1];
			url[1] += DOWNLOAD_ULTRA_RN_URL + versions.ultra;
			
			installerPath[2] = "Daldanor-Ultra-Guide-" + versions.ultraGuide + ".pdf";
			
			fileName[2] += UPDATES_ULTRA_FOLDER + installerPath[2];
			url[2] += DOWNLOAD_ULTRA_UG_URL +  versions.ultraGuide;
			
			break;
		case "sms":
			itemFolder = UPDATES_FOLDER + UPDATES_SMS_FOLDER;
			installerPath[0] = "Daldanor-SMS-" + versions.sms + ".exe";

			fileName[0] += UPDATES_SMS_FOLDER + installerPath[0];
			url[0] += DOWNLOAD_SMS_URL + versions.sms;
			
			installerPath[1] = "Daldanor-SMS-" + versions.sms + ".pdf";
			
			fileName[1] += UPDATES_SMS_FOLDER + installerPath[1];
			url[1] += DOWNLOAD_SMS_RN_URL + versions.sms;
			
			installerPath[2] = "Daldanor-SMS-Guide-" + versions.smsGuide + ".pdf";
			
			fileName[2] += UPDATES_SMS_FOLDER + installerPath[2];
			url[2] += DOWNLOAD_SMS_UG_URL + versions.smsGuide;
			
			break;
		}
		if(itemFolder != null) {
			for(int i=0; i<numFiles; i++) {
				if(!isInsideFolder(itemFolder, fileName[i])) {
					System.out.println("Invalid file name for " + type + " with versions:\n" + versions.toString() + "\nThrowing exception...");
					throw new HTTPException(0);
				}
			}
		}
		// now download files
		boolean success = true;
		for(int i=0; i<numFiles ;i++) {
			success = success && downloadFile(url[i], fileName[i]);
		}
		
		if(!success) {
			System.out.println("Unsuccessfully attempted to download " + type + " with versions:\n" + versions.toString() + "\nThrowing exception...");
			throw new HTTPException(0);
		}
		return (Paths.get(fileName[0]).toString());
	}

	/**
	 * @param folder base folder the file must be placed in.
	 * @param fileName path of the file.
	 * @return true if fileName resolves to a location below folder, false otherwise.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path target = Paths.get(fileName).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	/**
	 * Downloads file from given url into a new file at the given local destination, unless that file already exists.
	 * @param url URL linking to a download resource.
	 * @param fileName String, path to file on local hard drive where file will be saved.
	 * @return true on successful download or already existing file, false otherwise.
	 */
	private boolean downloadFile(String url, String fileName) {

		boolean folderSetup = checkUpdatesFolderExists();
		if(!folderSetup) {
			System.out.println("Couldn't setup the Updates folder structure");
			return false;
		}
		
		url += AUTH;
		
		System.out.print("Downloading from url : " + url.replace(AUTH, ""));
		System.out.println(" into the file : " + Paths.get(fileName));

		// check server for response, if not 200 or 202 the file is assumed not ready.
		int code;
		try {
			code = getStatusCode(url);
		} catch (IOException e1) {
			System.out.println("Exception checking the status code");
			return false;
		}
		if(code != 202 && code != 200){
			return false;
		}

		if(Files.notExists(Paths.get(fileName))){
			listener.onAction("Downloading " + this.download_item_type);
			
			try {Thread.sleep(3);} catch (InterruptedException e) {e.printStackTrace();}
			try (InputStream download = new URL(url).openStream()) {
				Files.copy(download, Paths.get(fileName));
				File file = Paths.get(fileName).toFile();
				if(file.exists()){
					System.out.println("Downloaded " + fileName); 
					return true;
				} else {
					System.out.println("Cannot find " + fileName);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// a partial file would pass as downloaded on the next attempt
				new File(fileName).delete();
			}
			return false;

		} else {
			System.out.println(fileName + " already exists");
			return true;
		}	
	}
}
