/*
 * Unpacks a certificate, a keystore and an SQL script into the working directory, each from a jar
 * in the working directory named after the resource. extractSystemJarFiles fills the shared static
 * map with resource-to-jar pairs and then calls extractJarFile for each pair, which skips any
 * resource that already exists.
 */
package com.daldanor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JAR {

	private static final String SSL_CERT = "root_cert.pem";
	private static final String SSL_KEY = "keys.jks";
	private static final String SQL_SCRIPT = "daldanor-sms.sql";

	static final HashMap<String, String> jarFileNames = new HashMap<>();

	private static String jarFilenameFormat(String rawFileName) {
		// For example "root_cert.pem" becomes "root_cert_pem.jar".
		return rawFileName.replace('.', '_') + ".jar";
	}

	/*
	* Extract the system files from their jar files into the working directory
	* */

	public static void extractSystemJarFiles() {

		jarFileNames.put(SSL_CERT, jarFilenameFormat(SSL_CERT));
		jarFileNames.put(SSL_KEY, jarFilenameFormat(SSL_KEY));
		jarFileNames.put(SQL_SCRIPT, jarFilenameFormat(SQL_SCRIPT));
		for (Map.Entry<String, String> entry: jarFileNames.entrySet()) {
			extractJarFile(entry.getKey(), entry.getValue());
		}
	}


	public static boolean extractJarFile(final String rawFileName, final String jarFileName) {

		// Returns false, without writing anything, when the file already exists, when the jar is
		// missing, or when extraction throws.
		if (Files.notExists(Paths.get(rawFileName))) {
			if (Files.exists(Paths.get(jarFileName))) {
				try {
					extract(rawFileName, jarFileName);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("Unable to extract " + jarFileName);
				}
			} else {
				System.out.println("Jar file doesn't exist");
			}
		}
		return false;
	}

	private static void extract(final String raw, final String jar) throws IOException {

		try (final JarFile jarFile = new JarFile(jar)) {
			final Enumeration<JarEntry> enumEntries = jarFile.entries();
			while (enumEntries.hasMoreElements()) {
				final JarEntry file = enumEntries.nextElement();
				// Prefix match, so entries under a directory named raw are extracted too, with
				// each entry name used as a relative path.
				if (file.getName().startsWith(raw)) {
					File f = new File(file.getName());
					if (file.isDirectory()) {
						f.mkdir();
						continue;
					}
					try (final InputStream is = jarFile.getInputStream(file);
							final FileOutputStream fos = new FileOutputStream(f)) {
						// Copies one byte at a time while available() reports bytes left.
						while (is.available() > 0) {
							fos.write(is.read());
						}
					}
				}
			}
		}
	}


}
