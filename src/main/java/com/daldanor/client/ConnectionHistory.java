/*
 * Keeps a text file in the working directory that maps each host name to its last IP address, one
 * "host ip" line per host. readLastConnection scans the file for a host. writeLastConnection
 * rewrites the whole file with that host's address updated, or appended if the host is new. A
 * missing or unreadable file is reported on standard output and treated as empty.
 */
package com.daldanor.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionHistory {
	private final static String SEPARATOR = " ";
	private final static String path = "connection_history";

	private static String formatLine(String host, String ip) {
		return host + SEPARATOR + ip + "\n";

	}

	/**
	 * Returns the lines in file order. If a read error occurs, the lines read before it are still
	 * returned.
	 */
	private static String[] readFile() {
		ArrayList<String> content = new ArrayList<>();

		try (BufferedReader fileReader = new BufferedReader(new FileReader(path))) {
			for (String line = fileReader.readLine(); line != null; line = fileReader.readLine()) {
				content.add(line);
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found"); // Or log the error.
		} catch (IOException e) {
			System.out.println("Problem reading from file"); // Or log the error.
		}

		return content.toArray(new String[content.size()]); // prepare return
	}

	public static void writeLastConnection(String host, String ip) { // Blocking;
																		// rewrites the whole file

		String content = "";

		String[] currentList = readFile();

		boolean inFile = false; // if the value isn't in the file we must
								// append it
		for (String connection : currentList) {

			// Every line must contain the separator. A blank line or a line without a space makes
			// index 1 throw ArrayIndexOutOfBoundsException.
			String storedHostname = connection.split(SEPARATOR)[0];
			String storedIpAddress = connection.split(SEPARATOR)[1];

			if (storedHostname.equals(host)) {
				inFile = true;
				storedIpAddress = ip;
			}

			content += formatLine(storedHostname, storedIpAddress);

		}

		if (!inFile) {
			content += formatLine(host, ip);
		}

		try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(path))) {
			fileWriter.write(content);
			System.out.println("File successfully written");
		} catch (IOException e) {
			System.out.println("Problem writing to file"); // Or log the error.
		}
	}

	/**
	 * Returns the address from the first line whose host matches ignoring case, or null if none
	 * matches or the file is absent.
	 */
	public static String readLastConnection(String host) {

		String[] currentList = readFile();
		for (String connection : currentList) {

			String storedHostname = connection.split(SEPARATOR)[0];

			if (storedHostname.equalsIgnoreCase(host)) {
				return connection.split(SEPARATOR)[1];
			}

		}

		return null;

	}

}
