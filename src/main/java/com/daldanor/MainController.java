/*
 * Drives the main window: on load it prepares the JAR files, the database managers with their
 * upgrade scripts, the client and its SSL setup, then fills the pole list. Button handlers run on
 * the JavaFX thread and hand network and file work to daemon threads, which report back through
 * setStatus, onProgress and Platform.runLater. The connected pole's properties, stored by readPole
 * and cleared by showNotConnected, gate the log download, the firmware update and sensor
 * recording. The update check must come first, since it supplies the version that the firmware
 * update needs. Sensor recording shares sensorReader and the recorder's lock between the start and
 * stop handlers and the reading thread.
 */
package com.daldanor;

import com.daldanor.client.Client;
import com.daldanor.client.ConnectionHistory;
import com.daldanor.client.model.LogData;
import com.daldanor.dao.Pole;
import com.daldanor.dao.manager.DaldanorSMSVersionManager;
import com.daldanor.dao.manager.EventDAOManager;
import com.daldanor.dao.manager.PoleDAOManager;
import com.daldanor.firmware.FirmwareBundleUpdater;
import com.daldanor.firmware.FirmwareUpdateListener;
import com.daldanor.log.ExportListener;
import com.daldanor.log.LogExporter;
import com.daldanor.log.ScanningRecord;
import com.daldanor.log.ScanningRecordResult;
import com.daldanor.log.ScanningRecordResultType;
import com.daldanor.sensor.SensorRecorder;
import com.daldanor.server.ServerUpdatesChecker;
import com.daldanor.server.Versions;
import com.daldanor.util.Format;
import com.daldanor.util.JAR;

import io.swagger.client.ApiException;
import io.swagger.client.model.SampleBlock;
import io.swagger.client.model.SysPropsMain;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;

/**
 * Controller of root_layout.fxml: creates the client, the DAO managers and the tasks, and receives
 * their callbacks. Callbacks come from worker threads, so every change of the window goes through
 * Platform.runLater; pole requests and tasks run on daemon threads.
 */
public class MainController implements FirmwareUpdateListener, ExportListener {
	/**
	 * Pause after each sensor request, so at most four blocks are read per second (1000 / 250),
	 * fewer when requests are slow.
	 */
	private static final long SENSOR_PERIOD_MS = 250;

	@FXML private TextField hostField;
	@FXML private Label connectionLabel;
	@FXML private ListView<Pole> poleList;
	@FXML private Label poleDetails;
	@FXML private DatePicker exportFrom;
	@FXML private DatePicker exportTo;
	@FXML private ComboBox<String> formatBox;
	@FXML private TextField keyField;
	@FXML private Label scanResult;
	@FXML private Label serverStatusLabel;
	@FXML private Label smsVersionLabel;
	@FXML private Label ultraVersionLabel;
	@FXML private LineChart<Number, Number> sensorChart;
	@FXML private Label statusLabel;
	@FXML private ProgressBar progressBar;

	/**
	 * The single client for every pole request, from connecting and reading the log to firmware
	 * updates and sensor samples.
	 */
	private Client client;
	private PoleDAOManager poleManager;
	private EventDAOManager eventManager;
	private SensorRecorder sensorRecorder;
	/** The connected pole's properties, null when no pole is connected. */
	private volatile SysPropsMain properties;
	/** The Ultra bundle version of the last update check. */
	private volatile String ultraVersion;
	/** The thread reading sensor samples, null when stopped. */
	private volatile Thread sensorReader;

	@FXML
	private void initialize() {
		JAR.extractSystemJarFiles();
		poleManager = PoleDAOManager.getInstance();
		eventManager = EventDAOManager.getInstance();
		DaldanorSMSVersionManager versionManager = DaldanorSMSVersionManager.getInstance();
		System.out.println("Software version " + versionManager.getSoftwareVersion() + ", schema version " + versionManager.getSchemaVersion());
		System.out.println("Upgrade scripts:");
		versionManager.executeUpgradeScripts();
		client = new Client();
		Client.configureSsl();

		exportFrom.setValue(LogExporter.NOW_LOCAL_DATE());
		exportTo.setValue(LogExporter.NOW_LOCAL_DATE());
		sensorRecorder = new SensorRecorder(sensorChart);
		refreshPoles();
	}

	/**
	 * Daemon threads let the program exit while a request or task is still running.
	 */
	private static void runInBackground(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Usable from worker threads: the label change is queued to the JavaFX thread.
	 */
	private void setStatus(String text) {
		Platform.runLater(() -> statusLabel.setText(text));
	}

	/**
	 * Must run on the JavaFX thread, since it replaces the list's items; readPole queues it with
	 * runLater.
	 */
	private void refreshPoles() {
		poleList.getItems().setAll(poleManager.getPoles());
	}

	private Pole selectedPole() {
		return poleList.getSelectionModel().getSelectedItem();
	}

	/** Reads the connected pole's properties, stores the pole by its MAC address and shows it. */
	private void readPole() throws ApiException {
		// Runs on a worker thread; an ApiException here leaves properties and the database
		// unchanged.
		SysPropsMain props = client.getPropertiesMain();
		Pole pole = poleManager.getPoleByMacAddress(props.getMacAddress());
		// An unknown MAC address gives a new row; a known one keeps its id and MAC and takes the
		// pole's current name, host, serial and firmware.
		if (pole == null) {
			pole = poleManager.createPole(props.getName(), props.getHostName(), props.getSerialNumber(), props.getMacAddress(), props.getFirmwareVersion());
		} else {
			pole.setPoleName(props.getName());
			pole.setHostName(props.getHostName());
			pole.setPoleSerial(props.getSerialNumber());
			pole.setFirmwareVersion(props.getFirmwareVersion());
			poleManager.updatePole(pole);
		}
		// Set only after the database write, so the handlers that read properties always find a
		// stored pole for its MAC.
		properties = props;
		// Copied into a final local because the lambda runs later on the JavaFX thread.
		final int poleId = pole.getId();
		Platform.runLater(() -> {
			poleDetails.setText("Name: " + props.getName() + "\nHost name: " + props.getHostName() + "\nSerial number: " + props.getSerialNumber()
					+ "\nMAC address: " + Format.formatMac(props.getMacAddress()) + "\nHardware version: " + props.getHardwareVersion()
					+ "\nFirmware version: " + props.getFirmwareVersion());
			// The list is reloaded first, and the pole is then selected by id, so the selection
			// points at an entry of the new list.
			refreshPoles();
			poleList.getItems().stream().filter(p -> p.getId() == poleId).findFirst().ifPresent(p -> poleList.getSelectionModel().select(p));
		});
	}

	@FXML
	private void onConnect() {
		String host = hostField.getText().trim();
		// Checked on the JavaFX thread before any thread starts; the connection and the pole read
		// run in the background.
		if (host.isEmpty()) {
			statusLabel.setText("Enter the pole's host name or address");
			return;
		}
		statusLabel.setText("Connecting to " + host + "...");
		// -1 makes the progress bar indeterminate until onProgress(0) resets it at the end of the
		// task.
		progressBar.setProgress(-1);
		runInBackground(() -> {
			try {
				client.connectIP(host);
				readPole();
				// Written only after readPole succeeds, so a host that fails to connect is not
				// recorded.
				ConnectionHistory.writeLastConnection(host, client.getIp());
				Platform.runLater(() -> connectionLabel.setText("Connected to " + host + " (" + client.getIp() + ")"));
				setStatus("Connected to " + host);
			} catch (ApiException | RuntimeException e) {
				e.printStackTrace();
				showNotConnected("Not connected");
				setStatus("Unable to connect to " + host + ": " + e.getMessage());
			}
			// Runs after success and failure alike, stopping the indeterminate bar.
			onProgress(0);
		});
	}

	private void showNotConnected(String state) {
		// Cleared at once on the calling thread, so the next handler already refuses pole actions;
		// the labels change later on the JavaFX thread.
		properties = null;
		Platform.runLater(() -> {
			connectionLabel.setText(state);
			poleDetails.setText("No pole connected");
		});
	}

	@FXML
	private void onDisconnect() {
		// The window shows the disconnected state before the client call on the worker thread has
		// finished.
		showNotConnected("Disconnected");
		runInBackground(() -> client.disconnectClient(connectionLabel));
	}

	@FXML
	private void onDeletePole() {
		Pole pole = selectedPole();
		// With nothing selected this does nothing. Only the stored row goes; a connected pole
		// stays connected and properties is kept.
		if (pole != null) {
			poleManager.deletePole(pole);
			refreshPoles();
			statusLabel.setText("Deleted " + pole);
		}
	}

	@FXML
	private void onDownloadLog() {
		// Read once into a local, so a disconnect during the download cannot clear the value
		// mid-task.
		SysPropsMain props = properties;
		if (props == null) {
			statusLabel.setText("Connect to a pole first");
			return;
		}
		statusLabel.setText("Downloading log...");
		progressBar.setProgress(-1);
		runInBackground(() -> {
			try {
				List<LogData> logs = client.getLogs();
				// Looked up again by MAC, because readPole stored the pole under that address and
				// its id keys the events.
				Pole pole = poleManager.getPoleByMacAddress(props.getMacAddress());
				// createEvents skips events already stored, so reading a log of 3 events twice
				// reports 3 new, then 0 new; a failed write returns -1.
				int added = eventManager.createEvents(pole.getId(), logs);
				setStatus("Log downloaded: " + logs.size() + " events, " + added + " new");
			} catch (ApiException | RuntimeException e) {
				e.printStackTrace();
				setStatus("Unable to download the log: " + e.getMessage());
			}
			onProgress(0);
		});
	}

	@FXML
	private void onExport() {
		// The exporter gets this controller as its ExportListener, whose getters below give the
		// date pickers, the format and the selected pole's MAC.
		runInBackground(new LogExporter(this));
	}

	@FXML
	private void onOpenFolder() {
		// Opens the export folder off the JavaFX thread.
		runInBackground(LogExporter::open);
	}

	@FXML
	private void onFind() {
		// Needs a selected pole, not a connection; the record is built from the pole's id and the
		// key text.
		Pole pole = selectedPole();
		if (pole == null) {
			scanResult.setText("Select a pole first");
			return;
		}
		ScanningRecord record = new ScanningRecord(pole.getId(), keyField.getText());
		ScanningRecordResultType type = record.find();
		StringBuilder text = new StringBuilder(type.toString());
		for (ScanningRecordResult result : record.results) {
			// Results without a display time are left out of the text.
			if (result.displayTime == null) {
				continue;
			}
			text.append("\nScreening time: ").append(ScanningRecord.getDisplayTime(result.displayTime));
			if (result.detectionEvent != null) {
				String value = result.detectionEvent.getEventValue();
				// The first two characters of the value give the level and the rest the zone, both
				// read as decimal: "0305" gives Level 3 Zone 5.
				text.append(", Level ").append(Integer.parseInt(value.substring(0, 2))).append(" Zone ").append(Integer.parseInt(value.substring(2)));
			} else {
				text.append(", no detection");
			}
		}
		scanResult.setText(text.toString());
	}

	@FXML
	private void onCheckUpdates() {
		SysPropsMain props = properties;
		// Works without a pole too: the firmware version is then null and the flag false.
		runInBackground(new ServerUpdatesChecker(this, props != null ? props.getFirmwareVersion() : null, props != null));
	}

	@FXML
	private void onUpdateFirmware() {
		SysPropsMain props = properties;
		// Needs a connected pole and a finished update check, since ultraVersion is set only by
		// onSetVersions.
		if (props == null || ultraVersion == null) {
			statusLabel.setText("Connect to a pole and check for updates first");
			return;
		}
		runInBackground(new FirmwareBundleUpdater(props.getHardwareVersion(), props.getFirmwareVersion(), client, this, ultraVersion));
	}

	@FXML
	private void onSensorStart() {
		SysPropsMain props = properties;
		// A press without a pole, or a second press while reading, does nothing.
		if (props == null || sensorReader != null) {
			return;
		}
		// The lock is shared with readSensor and onSensorStop, so the recording file is started
		// and the new reader published before its first write can happen.
		synchronized (sensorRecorder) {
			try {
				String file = sensorRecorder.start(props.getHostName());
				statusLabel.setText("Recording to " + file);
			} catch (IOException e) {
				e.printStackTrace();
				statusLabel.setText("Unable to record: " + e.getMessage());
			}
			// The thread runs only while it is the current reader, so setting sensorReader to null
			// or to another thread is what stops it.
			sensorReader = new Thread(this::readSensor);
			sensorReader.setDaemon(true);
			sensorReader.start();
		}
	}

	private void readSensor() {
		try {
			// The check is repeated under the lock before writing, so a block fetched while
			// onSensorStop ran is dropped instead of written to a stopped recorder.
			while (sensorReader == Thread.currentThread()) {
				SampleBlock block = client.getSensorSamples();
				synchronized (sensorRecorder) {
					if (sensorReader == Thread.currentThread()) {
						sensorRecorder.write(block);
					}
				}
				// The sleep follows the request, so two requests are 250 ms plus the request time
				// apart.
				Thread.sleep(SENSOR_PERIOD_MS);
			}
		} catch (ApiException | InterruptedException e) {
			e.printStackTrace();
			setStatus("Sensor reading stopped: " + e.getMessage());
			synchronized (sensorRecorder) {
				if (sensorReader == Thread.currentThread()) {
					onSensorStop();
				}
			}
		}
	}

	@FXML
	private void onSensorStop() {
		// Clearing sensorReader under the lock ends readSensor's loop at its next check and blocks
		// any write in between; a request already in progress is not interrupted.
		synchronized (sensorRecorder) {
			sensorReader = null;
			sensorRecorder.stop();
		}
	}

	// FirmwareUpdateListener and ExportListener

	@Override
	public void onCheckConnection() throws ApiException {
		// Lets the firmware updater check that the pole answers: success refreshes properties and
		// the stored row, failure passes the ApiException to the updater.
		readPole();
	}

	@Override
	public void onAction(String action) {
		setStatus(action);
	}

	@Override
	public void onUpdate(String message) {
		setStatus(message);
	}

	@Override
	public void onProgress(double progress) {
		Platform.runLater(() -> progressBar.setProgress(progress));
	}

	@Override
	public void onComplete(String firmware) {
		setStatus(firmware + " update complete");
		onProgress(1);
	}

	@Override
	public void onComplete() {
		onProgress(1);
	}

	@Override
	public void onStart() {
		onProgress(0);
	}

	@Override
	public void onFailure() {
		// Appends to the status shown when the queued change runs: "X" becomes "X (failed)".
		Platform.runLater(() -> statusLabel.setText(statusLabel.getText() + " (failed)"));
	}

	@Override
	public void onServerStatus(boolean isUp) {
		Platform.runLater(() -> serverStatusLabel.setText("Server: " + (isUp ? "reachable" : "unreachable")));
	}

	@Override
	public void onSetVersions(Versions serverVersion, String smsVersion, String ultraVersionText) {
		// A null serverVersion keeps the last known ultraVersion and puts it before the text;
		// otherwise the new version is stored and the text is shown as given.
		if (serverVersion != null) {
			ultraVersion = serverVersion.ultra;
		}
		String ultra = serverVersion != null ? ultraVersionText : ultraVersion + ultraVersionText;
		Platform.runLater(() -> {
			if (smsVersion != null) {
				smsVersionLabel.setText("SMS: " + smsVersion);
			}
			ultraVersionLabel.setText("Ultra: " + ultra);
		});
	}

	@Override
	public DatePicker getExportFrom() {
		return exportFrom;
	}

	@Override
	public DatePicker getExportTo() {
		return exportTo;
	}

	@Override
	public String getMac() {
		// The selected pole, which need not be the connected one; null with nothing selected.
		Pole pole = selectedPole();
		return pole != null ? pole.getMacAddress() : null;
	}

	@Override
	public String getFormat() {
		return formatBox.getValue();
	}
}
