/*
 * Parses blocks of sensor samples and writes each as a tab-separated row to a file in the
 * Recordings directory. Each sample's s1 to s4 sum is sent to the raw chart line, and the average
 * of every SMOOTH_N sums to the smoothed line. start opens the file and resets the averaging, and
 * stop closes it. write plots even when no file is open, so it works before start and after stop.
 */
package com.daldanor.sensor;

import io.swagger.client.model.SampleBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.chart.LineChart;

/**
 * Record sensor status to file and chart.
 */
public class SensorRecorder {
	private static final String REC_DIR = "Recordings";
	private static final String SAMPLE_LINE_SEPARATOR = "#";
	private static final String SAMPLE_FIELD_SEPARATOR = " ";
	/**
	 * Samples per smoothed point; RealTimeLineChart also divides its raw cap by this.
	 */
	public static final int SMOOTH_N = 6;
	private int smoothPoints;
	private double smoothSum;
	/**
	 * Time of the middle sample in the current group, used as the smoothed point's x value.
	 */
	private String midTime;
	
	private FileOutputStream fos;
	private final StringProperty rawLine = new SimpleStringProperty("");
	private final StringProperty smoothLine = new SimpleStringProperty("");

	public SensorRecorder(LineChart<Number, Number> chart) {
		new RealTimeLineChart(rawLine, smoothLine, chart);
	}

	/**
	 * Make recording file
	 * @param prefix name prefix
	 * @return File name
	 * @throws IOException if file error
	 */
	public String start(String prefix) throws IOException {
		smoothSum = 0;
		smoothPoints = 0;
		File directory = getRecordingDir();
		if (directory == null) {
			return null;
		}
		// Names look like "<prefix> yyyy-MM-dd HH-mm-ss.txt" in local time. Two starts within the
		// same second with the same prefix reuse the name, and FileOutputStream overwrites that
		// file.
		String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()));
		String fileName = prefix + " " + time + ".txt";
		String heading = "id\ts1\ts2\ts3\ts4\tcomb\n";
		fos = new FileOutputStream(directory.getPath() + File.separator + fileName);
		fos.write(heading.getBytes());
		return fileName;
	}

	/**
	 * Write a sample
	 * @param block of samples
	 */
	public void write(SampleBlock block) {

		// Samples are separated by "#", and fields within a sample by single spaces.
		String[] samples = block.getSamples().split(SAMPLE_LINE_SEPARATOR);
		
		for (String sample : samples) {
			String[] items = sample.split(SAMPLE_FIELD_SEPARATOR);
			// stop at the first sample that does not have exactly 6 fields
			if (items.length != 6) {
				return;
			}

			StringBuilder row = new StringBuilder();
				// id and comb are hexadecimal and s1 to s4 decimal. "1A 10 20 30 40 FF" becomes
				// the row "26 10 20 30 40 255" and plots 100. A field that does not parse throws
				// NumberFormatException out of write and leaves the rest of the block unprocessed.
				int id = Integer.parseInt(items[0], 16);
				int s1 = Integer.parseInt(items[1]);
				int s2 = Integer.parseInt(items[2]);
				int s3 = Integer.parseInt(items[3]);
				int s4 = Integer.parseInt(items[4]);
				int comb = Integer.parseInt(items[5], 16);
				row.append(id).append('\t').append(s1).append('\t').append(s2).append('\t').append(s3).append('\t').append(s4).append('\t').append(comb).append('\n');
	
				plotSignals(s1+s2+s3+s4);
				if (fos != null) {
					try {
						fos.write(row.toString().getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}		
	}

	/**
	 * Stop recording
	 */
	public void stop() {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// samples that arrive after the stop are only plotted
			fos = null;
		}
	}

	private void plotSignals(long signal) {
		String time = time();
		rawLine.set(time + " " + signal);
		smoothSum += signal;
		smoothPoints += 1;
		// (6+1)/2 is 3, so the third sample's time stamps the group. On the sixth sample the
		// average is emitted: sums 10, 20 ... 60 give 35.0, and the count and sum restart.
		if (smoothPoints == (SMOOTH_N+1)/2) {
			midTime = time();
		}
		else if (smoothPoints >= SMOOTH_N) {
			smoothLine.set(midTime + " " + smoothSum/smoothPoints);
			smoothSum = 0;
			smoothPoints = 0;
		}
	}
	
	private String time() {
		return Long.toString(System.currentTimeMillis());
	}

	public static File getRecordingDir() {
		File dir = new File(REC_DIR);
		// Checks the name relative to the working directory. If creation fails it returns null,
		// and start then returns null without opening a file.
		if (Files.notExists(Paths.get(dir.getName()))) {
			return dir.mkdir() ? dir : null;
		}
		return dir;
	}
}
