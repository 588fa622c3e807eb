/*
 * Plots two string properties as two line series on one JavaFX chart. Each value must be "time
 * value". Each change is parsed and appended on the JavaFX application thread, and the oldest
 * point is dropped once a series reaches its cap.
 */
package com.daldanor.sensor;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

public class RealTimeLineChart {

	public RealTimeLineChart(StringProperty rawInput, StringProperty smoothInput, LineChart<Number, Number> chart) {
		int MAX_RAW_POINTS = 240;
		rawInput.addListener(implementListener(chart, MAX_RAW_POINTS));
		// With a cap of 240 raw points and 6 samples per smoothed point, the smoothed series keeps
		// 40 points, spanning about the same samples.
		int MAX_SMOOTH_POINTS = MAX_RAW_POINTS/SensorRecorder.SMOOTH_N;
		smoothInput.addListener(implementListener(chart, MAX_SMOOTH_POINTS));
	}
	
	private ChangeListener<String> implementListener(LineChart<Number, Number> chart, int max) {

		XYChart.Series<Number, Number> series = new XYChart.Series<>();
		chart.getData().add(series);

		return (observable, oldValue, newValue) -> {
			// Queues the chart change on the JavaFX application thread so the property can be set
			// from any thread.
			Platform.runLater(() -> {
				try {
					String[] data = newValue.split(" ");
					if (data.length == 2) {
						Long time = Long.valueOf(data[0]);
						double value = Double.parseDouble(data[1]);
						series.getData().add(new XYChart.Data<Number, Number>(time, value));
						// One point is added per change, so removing a single oldest point keeps
						// the size at the cap.
						if (series.getData().size() > max) {
							series.getData().remove(0);
						}
					}
				} catch (NumberFormatException nfe) {
					System.out.println("NFE: " + newValue + " " + nfe.toString());
				}
			});
		};
	}
}
