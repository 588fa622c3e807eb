package com.daldanor.server;

import com.daldanor.firmware.FirmwareUpdateListener;
import com.daldanor.util.JAR;

import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.concurrent.Task;

import javax.xml.ws.http.HTTPException;

/**
 * Implements a JavaFx task that checks the daldanor server for updates and extracts update files (if any).
 * 
 * Progress and status are reported through the FirmwareUpdateListener.
 * If the server isn't reachable, locally stored or shipped update files are used instead.
 */
public class ServerUpdatesChecker extends Task<Void> {  
	/**
	 * Suffixes appended to the version labels reported to the listener.
	 */
	public static final String LABEL_UP_TO_DATE = " (up-to-date)";
	public static final String LABEL_UPDATE_AVAILABLE = " (update available)";
	
	protected final FirmwareUpdateListener listener;
	private final String currentFirmwareVersion;
	/** CloudAPI used for all server interactions in this class. */
	private CloudAPI cloudapi;
	//*****************************************************************************************************************/
	// CONSTRUCTOR AND SERVER APIS 
	//*****************************************************************************************************************/
	private boolean serverReachable;
	private boolean poleConnected;
	/**
	 * Constructor for class checking the online servers for new versions and downloading files.
	 * @param argListener listener receiving status and progress of this task.
	 * @param curFirmwareVer firmware version currently installed on the pole.
	 * @param conn true if the pole is connected.
	 */
	public ServerUpdatesChecker(FirmwareUpdateListener argListener, String curFirmwareVer, boolean conn) {
		listener = argListener;
		currentFirmwareVersion = curFirmwareVer;
		poleConnected = conn;
		this.cloudapi =  new CloudAPI(listener);
	}

	private void sleep(long s){
		try {Thread.sleep(s * 1000);} catch (InterruptedException e) {e.printStackTrace(); Thread.currentThread().interrupt();}
	}
	/**
	 * Attempts to extract jar files which ship with the program: the updates bundle, then the firmware jar.
	 * @return the shipped versions, or null if the firmware jar could not be extracted.
	 */
	private Versions extractShippedFiles(){
		Versions shippedVersions = new Versions();
		shippedVersions.setShipped();
		JAR.extractJarFile(CloudAPI.UPDATES_FOLDER, "Updates.jar");
		boolean firmwareExtracted = JAR.extractJarFile("Daldanor-Ultra-" + shippedVersions.ultra, CloudAPI.UPDATES_FOLDER + CloudAPI.UPDATES_ULTRA_FOLDER + "Daldanor-Ultra-" + shippedVersions.ultra + ".jar");
		if(!firmwareExtracted){
			return null;
		} else {
			VersionsFile.writePartialVersions(shippedVersions);
		}
		return shippedVersions;
	}
	
	/**
	 * Downloads the files of one item type and, for ultra, unpacks the firmware bundle.
	 * Item_type is passed on to notify the user of the item being downloaded.
	 * @param item_type String, designates type of item being downloaded.
	 * @param verToGet Versions, version of files to attempt download.
	 * @return true if the files were downloaded, false if a download failed.
	 */
	private boolean downloadFromServer(String item_type, Versions verToGet) {
		listener.onAction("Checking " + item_type);
		
		sleep(3);

		try {
			// download the file
			String installerPath = cloudapi.downloadFileType(item_type, verToGet);
			
			// unpack the firmware bundle
			if("ultra".equals(item_type)){
				
				String bundleName = "Daldanor-Ultra-" + verToGet.ultra;
				listener.onAction("Checking firmware bundle");
				sleep(2);
				
				if(Files.notExists(Paths.get(bundleName))){
					listener.onAction("Unpacking firmware bundle");
					sleep(2);
					JAR.extractJarFile(bundleName, installerPath);
				}
				
			}
			//write the versions file
			VersionsFile.writePartialVersions(verToGet);
			return true;

		} catch (HTTPException e) {
			listener.onAction("Failed to download "+item_type);
			listener.onFailure();
			return false;
		}
	}
	
	//*****************************************************************************************************************/
	// UPDATING DYNAMIC CONTENT
	//*****************************************************************************************************************/
	/**
	 * Updates the version labels based on the given versions.
	 * @param v Versions object to set current version labels to.
	 * @param smsUpdated boolean, true if SMS is up to date, false otherwise
	 * @param ultraUpdated boolean, true if Ultra is up to date, false otherwise
	 */
	private void updateVersionLabels(Versions v, boolean smsUpdated, boolean ultraUpdated){
		
		String smsVer = v.sms;
		String ultraVer = v.ultra;
		
		smsVer += smsUpdated? LABEL_UP_TO_DATE : LABEL_UPDATE_AVAILABLE;
		
		if(!poleConnected){
			ultraVer += " (not connected)";
		} else {
			ultraVer += (ultraUpdated)? LABEL_UP_TO_DATE : LABEL_UPDATE_AVAILABLE;
		}
		
		listener.onSetVersions(v, smsVer, ultraVer);
	}


	/**
	 * Deals with execution of every call necessary to check for updates from the server.
	 * If server isn't reachable, permit update of system using files shipped with the application.
	 */
	protected void checkUpdatesFromServer() {
		// *****************************************************************************************************************/
		// GET VERSION FROM SERVER / USE LOCAL FILES
		// *****************************************************************************************************************/
		serverReachable = CloudAPI.checkServerConnection();
		listener.onServerStatus(serverReachable);
		Versions latestFiles;

		if(!serverReachable){
			// check for local version file
			latestFiles = VersionsFile.getVersions();

			if(null==latestFiles){
				// fall back to the shipped files
				listener.onAction("Checking local update files, this can take up to 1 minute");
				sleep(2);
				
				latestFiles = extractShippedFiles();
				
				if(null==latestFiles) {
					listener.onAction("No local update available");
					listener.onProgress(0.0);
					listener.onFailure();
					return;
				}
			}
			
		} else {
			latestFiles = cloudapi.getVersionFromServer();

			if(null==latestFiles) {
				listener.onAction("Unable to read the latest versions from the server");
				listener.onProgress(0.0);
				listener.onFailure();
				return;
			}
		}

		//report status back to user, sleep between calls for smooth animation
		listener.onAction("Retrieved latest versions, checking installation");
		sleep(3);

		
		// check for whether update is necessary
		boolean smsUpToDate = latestFiles.sms==null || latestFiles.sms.equals("3.1");
		boolean ultraUpToDate = latestFiles.main==null|| latestFiles.main.equals(currentFirmwareVersion);
		
		// display a label containing version information for each pole type
		updateVersionLabels(latestFiles, smsUpToDate, ultraUpToDate);
		

		// *****************************************************************************************************************/
		// DOWNLOAD FILES FROM SERVER
		// *****************************************************************************************************************/
		if(serverReachable){
			boolean smsDownloaded = this.downloadFromServer("sms", latestFiles);
			boolean ultraDownloaded = this.downloadFromServer("ultra", latestFiles);
			// a failed download has been reported and the check is not complete
			if(!smsDownloaded || !ultraDownloaded) {
				listener.onProgress(0.0);
				return;
			}
		}
		listener.onComplete("Checking for");
		if(!smsUpToDate) {
			sleep(2);
			listener.onAction("Please update SMS before Ultra.");
		}
		System.out.println("checkUpdates finished");
	}
	
	/**
	 * Runs the update check when the task is executed.
	 * @return always null, return value not necessary.
	 */
	@Override
	protected Void call() {		
		listener.onProgress(-1);

		// wait to check server
		listener.onAction("Getting latest version from server.");
		sleep(2);

		checkUpdatesFromServer();

		return null;
	}
 	
}
