-- Pole 1's events for com.daldanor.log.ScanningRecordTest. Each screening is detection enabled
-- (type 15, value 0100), then disabled (type 15, value 0000) 8 seconds later at the time a key
-- decodes to, with an alert (type 00) between them where a detection is expected.
-- Keys that expect NO_RECORD_FOUND or INVALID_KEY need no events.
INSERT OR IGNORE INTO Pole (id, poleName, hostName, poleSerial, macAddress, firmwareVersion)
	VALUES (1, 'Scanning records', 'ultra-records', 'SR-1', '0000000000A1', '2.4.37');
INSERT OR IGNORE INTO Events (poleId, timestamp, eventType, eventValue) VALUES
	-- 45678 (2022-03-22 13:16:20): found, no detection
	(1, 1647954972, '15', '0100'),
	(1, 1647954980, '15', '0000'),
	-- 56789 and 5678A (2022-04-11 13:09:45 and :46): found, detection level 3 zone 5
	(1, 1649682577, '15', '0100'),
	(1, 1649682581, '00', '0305'),
	(1, 1649682585, '15', '0000'),
	-- 00001, 0000A, 0000K (2022-01-01 00:00:01, :10, :20): found, no detection...
	(1, 1640995193, '15', '0100'),
	(1, 1640995201, '15', '0000'),
	(1, 1640995202, '15', '0100'),
	(1, 1640995210, '15', '0000'),
	(1, 1640995212, '15', '0100'),
	(1, 1640995220, '15', '0000'),
	-- ...and again with the leading 1 (100001, 10000A, 10000K): multiple records
	(1, 1701461369, '15', '0100'),
	(1, 1701461377, '15', '0000'),
	(1, 1701461378, '15', '0100'),
	(1, 1701461386, '15', '0000'),
	(1, 1701461388, '15', '0100'),
	(1, 1701461396, '15', '0000'),
	-- 123 and ?123 (2022-01-01 00:22:51): found, no detection
	(1, 1640996563, '15', '0100'),
	(1, 1640996571, '15', '0000'),
	-- 654321 (2033-10-08 10:42:01): found, no detection
	(1, 2012380913, '15', '0100'),
	(1, 2012380921, '15', '0000');
