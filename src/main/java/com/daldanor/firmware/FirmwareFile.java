/*
 * Wraps one firmware image file. It checks the file's header for the hardware id the image was
 * built for, reads a version string at a fixed offset, and splits the content into hex chunks for
 * sending. FirmwareBundleUpdater calls isIncorrect first, then getVersion and load, and the
 * updaters read the chunks through getFwChunks. Each read opens the file anew and closes it on
 * return. isFwValid and isIncorrect treat a null file as invalid.
 */
package com.daldanor.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FirmwareFile {
    private final File file;
    private String fileName;
    /**
     * Null until load() runs.
     */
    private List<String> fwChunks; // array containing update blocks, each block is in HEX

    /**
     * Maps a hardware version and firmware name to a processor id folder. FW_MAIN_APP gets the
     * first id and any other name the second, e.g. "143" gives "777" for the main application and
     * "001" otherwise; unknown hardware gives null.
     */
    public static String getProcessorId(String hardwareVersion, String board) {
        switch (hardwareVersion) {
            case "437":
                return board.equals(FirmwareUpdater.FW_MAIN_APP) ? "437" : "001";
            case "777":
                return board.equals(FirmwareUpdater.FW_MAIN_APP) ? "777" : "002";
            case "194":
                return board.equals(FirmwareUpdater.FW_MAIN_APP) ? "437" : "002";
            case "143":
                return board.equals(FirmwareUpdater.FW_MAIN_APP) ? "777" : "001";
            default:
                return null;
        }
    }

    public FirmwareFile(File file) {
        this.file = file;
        // prefix_map is filled here although it is declared below: field initialisers run before
        // the constructor body, so the map already exists.
        prefix_map.put(FirmwareUpdater.FW_MAIN_APP, "mainboard_application");
        prefix_map.put(FirmwareUpdater.FW_MAIN_UPDATER, "mainboard_updater");
        prefix_map.put(FirmwareUpdater.FW_GUI_APP, "gui_app");
        prefix_map.put(FirmwareUpdater.FW_GUI_ASSETS, "gui_assets");
        prefix_map.put(FirmwareUpdater.FW_GUI_UPDATER, "gui_updater");
    }

    public List<String> getFwChunks() {
        return fwChunks;
    }

    public String getFileName() {
        return fileName;
    }

    private final HashMap<String, String> prefix_map = new HashMap<>();

    /**
     * Sets fileName as a side effect, so getFileName returns null until this runs with a non-null
     * file. Case is ignored only in the file name, e.g. "GUI_App.bin" passes for FW_GUI_APP.
     */
    public boolean isFwValid(String board) {
        if (file == null) {
            return false;
        }
        fileName = file.getName();
        return fileName.toLowerCase().startsWith(prefix_map.get(board));
    }

    /**
     * The hardware id occupies bytes 5 to 7 of the image, read as one character per byte.
     */
    private static final int binHwOffset = 5;
    private static final int binHwLength = 3;

    public boolean isIncorrect(String boardId) {
        if (file == null) {
            return true;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try (InputStream closing = inputStream) {
            // A file shorter than the offset fails the check.
            if (inputStream == null || inputStream.skip(binHwOffset) != binHwOffset) {
                return true;
            }
            StringBuilder hwInBin = new StringBuilder();
            for (int i = 0; i < binHwLength; i++) {
                // At end of file read gives -1, which becomes a character that no digit id from
                // getProcessorId can match.
                int nextByte = inputStream.read();
                hwInBin.append((char) nextByte);
            }
            if (!boardId.equals(hwInBin.toString())) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking maps a negative byte into 0 to 255, e.g. -91 becomes 165 and is written
            // "a5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Each chunk is 512 bytes read as 1024 hex characters, except the last, which holds what is left
     * of a file that is not a whole number of blocks. Reading stops at the end of the file.
     */
    public void load() {
        byte[] bytes = new byte[FirmwareUpdater.UPDATE_BLOCK_SIZE];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the file cannot be opened, fwChunks keeps its earlier value, which is null for a new
        // instance.
        if (inputStream != null) {
            try (InputStream closing = inputStream) {
                fwChunks = new ArrayList<>();
                int count;
                while((count = inputStream.readNBytes(bytes, 0, bytes.length)) > 0) {
                    // copyOf trims the reused buffer to count, so a short last chunk carries no
                    // bytes left over from the previous block. An empty file leaves an empty list.
                    fwChunks.add(bytesToHex(Arrays.copyOf(bytes, count)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The version text starts at byte 24 and holds two dots, with a zero byte after its last part.
     */
    private static final int binVersionOffset = 24;

    public String getVersion() {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try (InputStream closing = inputStream) {
            if (inputStream == null || inputStream.skip(binVersionOffset) != binVersionOffset) {
                return null;
            }
            StringBuilder versionInBin = new StringBuilder();
            boolean finishedReadingVersion = false;
            int section = 0;
            while (!finishedReadingVersion) {
                int nextByte = inputStream.read();
                if (nextByte < 0) {
                    // end of file reached before the version was terminated
                    throw new IOException();
                }
                // Sections 0 and 1 keep every byte, dot included, and each dot moves to the next
                // section; section 2 stops at the first zero byte. E.g. the bytes "2.10.3"
                // followed by 0 give "2.10.3", while a file that ends before the zero gives null.
                switch (section) {
                    case 0:
                    case 1:
                        versionInBin.append((char) nextByte);
                        if (nextByte == '.') {
                            section++;
                        }
                        break;
                    case 2:
                        if (nextByte == 0) {
                            finishedReadingVersion = true;
                        } else {
                            versionInBin.append((char) nextByte);
                        }
                        break;
                    default:
                        System.out.println("Unknown state whilst reading version number in binary file");
                        throw new IOException();
                }
            }
            return versionInBin.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
