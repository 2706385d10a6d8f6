/*
 * Holds the SQLite schema as string constants: a table name, column names, and matching CREATE and
 * DROP statements for each of nine tables, plus one index on the DX info table. Other classes
 * build their SQL by joining these names, as Deliveries does in its raw queries against the
 * delivery, dxInfo and facilityInfo tables, so renaming a constant renames the column everywhere
 * it is used. Every CREATE statement uses IF NOT EXISTS, so running it on a database that already
 * has the table does nothing. A changed column list here is therefore not applied to an existing
 * table unless the matching DROP statement runs first.
 */
package com.syvobex.rxs.rxsolutionsmobile;

/**
 * Constants class for reading from and writing to the database.
 */
public class DBHelper {
	
	/* Database Names and Versions */
	public static final String DATABASE_NAME = "rxsSolutions";
	/**
	 * Kept as text. Deliveries opens the database by DATABASE_NAME alone through
	 * openOrCreateDatabase, so this value plays no part there.
	 */
	public static final String DATABASE_VERSION = "1.7";
	
	/* Delivery Table */
	public static final String DL_TABLE = "delivery";
	/**
	 * Rows here record DX numbers that have been delivered. Deliveries.getItemsInGroup rejects a
	 * scan whose dxNo already has a row, and leaves such numbers out of a loaded group.
	 */
	public static final String DL_COL_ID = "id";
	public static final String DL_COL_OPER_ID = "operID";
	public static final String DL_COL_DX_NO = "dxNo";
	public static final String DL_COL_TIMESTAMP = "timeStamp";
	public static final String DL_COL_SIG_ID = "signatureID";
	/**
	 * Inserts that leave id out get it from SQLite, and AUTOINCREMENT stops an id from being
	 * reused after its row is deleted. Operator, timestamp and signature reference are all stored
	 * as text.
	 */
	public static final String DL_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + DL_TABLE +
			"(" +
				DL_COL_ID + " INTEGER NOT NULL, " +
				DL_COL_OPER_ID + " TEXT, " +
				DL_COL_DX_NO + " TEXT, " +
				DL_COL_TIMESTAMP + " TEXT, " +
				DL_COL_SIG_ID + " TEXT, " +
				"PRIMARY KEY (" + DL_COL_ID + " AUTOINCREMENT)" +
			")";
	/**
	 * Removes the table and all its rows. The next CREATE statement then builds it empty with the
	 * current columns.
	 */
	public static final String DL_DROP_TABLE =
			"DROP TABLE IF EXISTS " + DL_TABLE;
	
	/* Outbound Table */
	public static final String OB_TABLE = "outbound";
	public static final String OB_COL_ID = "id";
	public static final String OB_COL_OPER_ID = "operID";
	public static final String OB_COL_DX_NO = "dxNo";
	public static final String OB_COL_TIMESTAMP = "timeStamp";
	/**
	 * Same layout as the delivery table, less the signature column.
	 */
	public static final String OB_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + OB_TABLE +
			"(" +
				OB_COL_ID + " INTEGER NOT NULL, " +
				OB_COL_OPER_ID + " TEXT, " +
				OB_COL_DX_NO + " TEXT, " +
				OB_COL_TIMESTAMP + " TEXT, " +
				"PRIMARY KEY (" + OB_COL_ID + " AUTOINCREMENT)" +
			")";
	public static final String OB_DROP_TABLE =
			"DROP TABLE IF EXISTS " + OB_TABLE;
	
	/* GPS Coordinate Table */
	public static final String GP_TABLE = "gpsCoordinate";
	public static final String GP_COL_ID = "id";
	public static final String GP_COL_TIMESTAMP = "timeStamp";
	public static final String GP_COL_LONGITUDE = "longitude";
	public static final String GP_COL_LATITUDE = "latitude";
	public static final String GP_COL_ALTITUDE = "altitude";
	public static final String GP_COL_BEARING = "bearing";
	public static final String GP_COL_SPEED = "speed";
	public static final String GP_COL_OPER_ID = "operID";
	public static final String GP_COL_ROUTE = "routeID";
	/**
	 * Every measurement, including longitude, latitude and speed, is stored as TEXT. SQL
	 * comparisons or sorting on these columns therefore go by text order, not numeric order.
	 */
	public static final String GP_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + GP_TABLE +
			"(" +
				GP_COL_ID + " INTEGER NOT NULL, " +
				GP_COL_TIMESTAMP + " TEXT, " +
				GP_COL_LONGITUDE + " TEXT, " +
				GP_COL_LATITUDE + " TEXT, " +
				GP_COL_ALTITUDE + " TEXT, " +
				GP_COL_BEARING + " TEXT, " +
				GP_COL_SPEED + " TEXT, " +
				GP_COL_OPER_ID + " TEXT, " +
				GP_COL_ROUTE + " TEXT, " +
				"PRIMARY KEY (" + GP_COL_ID + " AUTOINCREMENT)" +
			")";
	public static final String GP_DROP_TABLE =
			"DROP TABLE IF EXISTS " + GP_TABLE;
	
	/* Login Info Table */
	public static final String LO_TABLE = "loginInfo";
	public static final String LO_COL_PHARMACY_ID = "pharmacyID";
	public static final String LO_COL_REGION_NAME = "regionName";
	public static final String LO_COL_OPER_ID = "operID";
	public static final String LO_COL_OPER_NAME = "operName";
	public static final String LO_COL_COMPANY = "company";
	public static final String LO_COL_GLOB_TYPE_DEL = "globalTypeDel";
	/**
	 * The key pairs pharmacyID with operID, so a second insert with the same pair conflicts.
	 * pharmacyID and regionName must be non-null.
	 */
	public static final String LO_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + LO_TABLE +
			"(" +
				LO_COL_PHARMACY_ID + " TEXT NOT NULL, " +
				LO_COL_REGION_NAME + " TEXT NOT NULL, " +
				LO_COL_OPER_ID + " TEXT, " +
				LO_COL_OPER_NAME + " TEXT, " +
				LO_COL_COMPANY + " TEXT, " +
				LO_COL_GLOB_TYPE_DEL + " TEXT, " +
				"PRIMARY KEY (" + LO_COL_PHARMACY_ID + ", " +
				LO_COL_OPER_ID + ")" +
			")";
	/**
	 * Removes the login info table and its rows.
	 */
	public static final String LO_DROP_TABLE =
			"DROP TABLE IF EXISTS " + LO_TABLE;
	
	/* Facility Info Table */
	public static final String FI_TABLE = "facilityInfo";
	public static final String FI_COL_PHARMACY_ID = "pharmacyID";
	public static final String FI_COL_FACILITY_ID = "facilityID";
	public static final String FI_COL_NAME = "name";
	public static final String FI_COL_ADDR = "address";
	public static final String FI_COL_CITY = "city";
	public static final String FI_COL_STATE = "state";
	public static final String FI_COL_ZIP = "zip";
	public static final String FI_COL_HOSPICE = "hospice";
	/**
	 * Keyed by pharmacy plus facility. Deliveries.getFacilityInfo looks a facility up with both
	 * parts parsed from a DX number, so it gets at most one row. A hospice value of "Y" makes
	 * Deliveries finish a group on its first scan.
	 */
	public static final String FI_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + FI_TABLE +
			"(" +
				FI_COL_PHARMACY_ID + " TEXT NOT NULL, " +
				FI_COL_FACILITY_ID + " TEXT NOT NULL, " +
				FI_COL_NAME + " TEXT, " +
				FI_COL_ADDR + " TEXT, " +
				FI_COL_CITY + " TEXT, " +
				FI_COL_STATE + " TEXT, " +
				FI_COL_ZIP + " TEXT, " +
				FI_COL_HOSPICE + " TEXT, " +
				"PRIMARY KEY (" + FI_COL_PHARMACY_ID + ", " +
				FI_COL_FACILITY_ID + ")" +
			")";
	public static final String FI_DROP_TABLE =
			"DROP TABLE IF EXISTS " + FI_TABLE;
	
	/* Refusal Table */
	public static final String RF_TABLE = "refusal";
	public static final String RF_COL_ID = "id";
	public static final String RF_COL_OPER_ID = "operID";
	public static final String RF_COL_DX_NO = "dxNo";
	public static final String RF_COL_TIMESTAMP = "timeStamp";
	public static final String RF_COL_SIG_ID = "signatureID";
	public static final String RF_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + RF_TABLE +
			"(" +
				RF_COL_ID + " INTEGER NOT NULL, " +
				RF_COL_OPER_ID + " TEXT, " +
				RF_COL_DX_NO + " TEXT, " +
				RF_COL_TIMESTAMP + " TEXT, " +
				RF_COL_SIG_ID + " TEXT, " +
				"PRIMARY KEY (" + RF_COL_ID + " AUTOINCREMENT)" +
			")";
	public static final String RF_DROP_TABLE =
			"DROP TABLE IF EXISTS " + RF_TABLE;
	
	/* DX Info Table */
	public static final String DX_TABLE = "dxInfo";
	public static final String DX_COL_DX_NO = "dxNo";
	/**
	 * Reuses the facilityInfo column name, so both tables name the pharmacy column the same way.
	 * Renaming FI_COL_PHARMACY_ID renames this column too.
	 */
	public static final String DX_COL_PHARMACY_ID = FI_COL_PHARMACY_ID;
	public static final String DX_COL_SWEEP_KEY = "sweepKey";
	public static final String DX_COL_ROUTE = "route";
	/**
	 * Shares its name with the facilityInfo column in the same way as the pharmacy column above.
	 */
	public static final String DX_COL_FACILITY_ID = FI_COL_FACILITY_ID;
	public static final String DX_COL_LOC = "loc";
	public static final String DX_COL_TYPE_DEL = "typeDel";
	public static final String DX_COL_ID_NO = "idNo";
	/**
	 * The only INTEGER data column in this table; every other field is text.
	 */
	public static final String DX_COL_DEL_FLG = "flgDelivered";
	public static final String DX_COL_OPER_ID = "operID";
	/**
	 * dxNo is the primary key, so each DX number can appear in at most one row.
	 */
	public static final String DX_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + DX_TABLE +
			"(" +
				DX_COL_DX_NO + " TEXT NOT NULL, " +
				DX_COL_PHARMACY_ID + " TEXT, " +
				DX_COL_SWEEP_KEY + " TEXT, " +
				DX_COL_ROUTE + " TEXT, " +
				DX_COL_FACILITY_ID + " TEXT, " +
				DX_COL_LOC + " TEXT, " +
				DX_COL_TYPE_DEL + " TEXT, " +
				DX_COL_ID_NO + " TEXT, " +
				DX_COL_DEL_FLG + " INTEGER, " +
				DX_COL_OPER_ID + " TEXT, " +
				"PRIMARY KEY (" + DX_COL_DX_NO + ")" +
			")";
	public static final String DX_DROP_TABLE =
			"DROP TABLE IF EXISTS " + DX_TABLE;
	/**
	 * Builds an index named "dxInfo_pharmacyID_facilityID" on those two columns.
	 * Deliveries.getItemsInGroup filters on both of them, together with loc and operID.
	 */
	public static final String DX_CREATE_IDX =
			"CREATE INDEX IF NOT EXISTS " + DX_TABLE +
			"_" + DX_COL_PHARMACY_ID + "_" + DX_COL_FACILITY_ID +
			" ON " + DX_TABLE + " (" + DX_COL_PHARMACY_ID + ", " +
			DX_COL_FACILITY_ID + ")";
	
	/* Signature Table */
	public static final String SI_TABLE = "signature";
	public static final String SI_COL_ID = "id";
	public static final String SI_COL_NAME = "name";
	public static final String SI_COL_IMAGE = "image";
	/**
	 * The id is a text key and image is a BLOB. The delivery and refusal tables each have a
	 * signatureID text column of the same type.
	 */
	public static final String SI_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + SI_TABLE +
			"(" +
				SI_COL_ID + " TEXT NOT NULL, " +
				SI_COL_NAME + " TEXT, " +
				SI_COL_IMAGE + " BLOB, " +
				"PRIMARY KEY (" + SI_COL_ID + ")" +
			")";
	public static final String SI_DROP_TABLE =
			"DROP TABLE IF EXISTS " + SI_TABLE; 
	
	/* Remote Delivery Table */
	public static final String RD_TABLE = "remoteDel";
	public static final String RD_COL_ID = "id";
	public static final String RD_COL_RX_NO = "rxNo";
	public static final String RD_COL_DX_NO = "dxNo";
	public static final String RD_COL_PK_PHARM_ID = "pkPharmacyID";
	public static final String RD_COL_PK_FAC_ID = "pkFacilityID";
	public static final String RD_COL_DL_PHARM_ID = "dlPharmacyID";
	public static final String RD_COL_DL_FAC_ID = "dlFacilityID";
	/**
	 * Each row holds an rx and DX number with a pickup pharmacy/facility pair and a delivery
	 * pharmacy/facility pair. The id is assigned automatically, as in the delivery table.
	 */
	public static final String RD_CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + RD_TABLE +
			"(" +
				RD_COL_ID + " INTEGER NOT NULL, " +
				RD_COL_RX_NO + " TEXT, " +
				RD_COL_DX_NO + " TEXT, " +
				RD_COL_PK_PHARM_ID + " TEXT, " +
				RD_COL_PK_FAC_ID + " TEXT, " +
				RD_COL_DL_PHARM_ID + " TEXT, " +
				RD_COL_DL_FAC_ID + " TEXT, " +
				"PRIMARY KEY (" + RD_COL_ID + " AUTOINCREMENT)" +
			")";
	public static final String RD_DROP_TABLE = 
			"DROP TABLE IF EXISTS " + RD_TABLE;
}
