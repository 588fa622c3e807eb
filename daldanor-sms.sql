CREATE TABLE DaldanorSMS (
	id INTEGER PRIMARY KEY,
	softwareVersion INTEGER,
	schemaVersion INTEGER
);
INSERT INTO DaldanorSMS (id, softwareVersion, schemaVersion) VALUES (1, 1, 1);

CREATE TABLE Pole (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	poleName TEXT,
	hostName TEXT,
	poleSerial TEXT,
	macAddress TEXT,
	firmwareVersion TEXT
);

CREATE TABLE Events (
	poleId INTEGER NOT NULL,
	timestamp INTEGER NOT NULL,
	eventType TEXT NOT NULL,
	eventValue TEXT NOT NULL,
	UNIQUE (poleId, timestamp, eventType, eventValue)
);
