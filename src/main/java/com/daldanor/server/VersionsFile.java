package com.daldanor.server;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class VersionsFile {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// UNIFIED VERSION APIS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** used for local data updates. */
	private final static String LOCAL_VERSION_FILE = "versions";
    
	/**
     * Writes only non null fields as updates to local versions file.
     * this method needs to read a local version file
     * @param partialVersion Versions to overwrite into already present current local version file.
     */
	public static void writePartialVersions(Versions partialVersion) {
		Versions currentInFile = getVersions();
		
		if(currentInFile != null) {
			currentInFile.update(partialVersion);
			writeVersions(currentInFile);
		} else {
			VersionsFile.writeVersions(partialVersion);
		}
    }
    
    /** Writes content of string, formatted by .toString method of versions object.
     * @param fullVersion Versions with full version information to be written to local file 
     */
	private static void writeVersions(Versions fullVersion) {
		WriteFile(LOCAL_VERSION_FILE, fullVersion.toString());
	}

	/** returns the current versions from the local version file.
	 * returns null if the file can't be read or holds fewer lines or values than toString writes.
	 * @return the current versions of the local files in storage. 
	 */
	public static Versions getVersions() {
		try {
			String versions = ReadFile(LOCAL_VERSION_FILE);
			return new Versions(versions);
		} catch (IOException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SPECIALIZED FILE IO APIS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Will cause the current java program using it to block until the read is finished!
     * @param fileName string holding path to file to read.
     * @return String containing whole of text file as a string.
     * @throws IOException
     */
    private static String ReadFile(String fileName) throws IOException {
        Path path = Paths.get(fileName);
        List<String> lines = Files.readAllLines(path);//holds each line without "ENTER" characters
        return String.join("\n", lines);
    }
    
    
    /**
     * Will cause the current java program using it to block until the write is finished!
     * @param fileName String file name of file to be written to, writes in plain text mode.
     * @param newText String representing text content of entire new file, 
     * 		meaning original text is remove and replaced with the content in this string.
     */
    private static void WriteFile(String fileName, String newText) {
		try (    BufferedWriter fileWriter =
                    new BufferedWriter(new FileWriter(fileName))
        ) {
            fileWriter.write(newText); // write entire string
            
        } catch (IOException e) {
            // write errors are ignored
        }

    }

	
}
