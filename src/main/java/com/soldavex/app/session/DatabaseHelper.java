/*
 * Builds and migrates the app's local SQLite schema through SQLiteOpenHelper, which calls onCreate
 * for a new database file and onUpgrade when the stored version is lower than the version passed
 * to the constructor. Every schema lives in one CREATE TABLE string field, so creation and
 * rebuilds use the same text. onUpgrade either alters tables in place or drops and recreates them
 * through the private helpers, and a recreated table starts empty. The helpers build SQL by
 * concatenating table names, so callers pass fixed names only.
 */
package com.soldavex.app.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Each string is a complete CREATE TABLE statement used by onCreate and again by onUpgrade
	 * when a table is rebuilt, so a schema edit here affects both paths.
	 */
	private String sCTbAdv = "CREATE TABLE Adv (id int, adImg varchar(255), adURL varchar(255), userToken varchar(255), adView varchar(255));";
	private String sCTbHw = "CREATE TABLE Hw (mid varchar(255) PRIMARY KEY,date datetime, title varchar(255), type varchar(255), subject varchar(255), source varchar(255), colorCode int, fileURL varchar(255), imgURL varchar(255), status varchar(255), userToken varchar(255), fileName varchar(255), c varchar(100));";
	private String sCTbOhw = "CREATE TABLE Ohw (mid varchar(255) PRIMARY KEY,date datetime, title varchar(255), type varchar(255), subject varchar(255), source varchar(255), colorCode int, fileURL varchar(255), imgURL varchar(255), status varchar(255), userToken varchar(255), fileName varchar(255), c varchar(100));";
	private String sCTbMsg = "CREATE TABLE Msg (mid int PRIMARY KEY, date datetime, title varchar(255), content varchar(255), html text, status varchar(255), userToken varchar(255), module varchar(255), replyStatus varchar(255), iconUrl varchar(255), sign varchar(1));";
	private String sCTbCal = "CREATE TABLE Cal (mid int PRIMARY KEY, date datetime, title varchar(255), content varchar(255), html text, eventType varchar(255), userToken varchar(255));";
	private String sCTbUser = "CREATE TABLE User (schCode varchar(255), login varchar(255), pwd varchar(255), userType varchar(255), chiName varchar(255), engName varchar(255), classNum varchar(255), lClass varchar(255), photoURL varchar(255), schChiName varchar(255), schEngName varchar(255), schIntApiURL varchar(255), schIntWebURL varchar(255), schLogoURL varchar(255), token varchar(255), userToken varchar(255) PRIMARY KEY, schURL varchar(255),schID varchar(255),schToken varchar(255),tokenValidity int, pushSer varchar(100), userID int);";
	private String sCTbPnReply = "CREATE TABLE PnRe (_id integer PRIMARY KEY autoincrement, rid int not null,mid int not null,pid int default 0,title varchar(255),reply varchar(255),status int default 0,type int default 0, userToken varchar(255), reTitle varchar(255))";
	private String sCTbActConfig = "CREATE TABLE ActCfg (schID varchar(255),view varchar(255), userType varchar(255), actSwitch int default 0)";
	private String sCTbAdvConfig = "CREATE TABLE AdvCfg (schID varchar(255),view varchar(255), userType varchar(255), advSwitch int default 0)";
	private String sCTbAct = "CREATE TABLE Act (view varchar(255), control varchar(255), action varchar(255), user varchar(255), date datetime, ip varchar(30))";
	private String sCTbAdvView = "CREATE TABLE AdvView (view varchar(255), id varchar(255), user varchar(255), date datetime, ip varchar(30), action varchar(255))";
	private String sCTbMd = "CREATE TABLE Module (_id integer PRIMARY KEY autoincrement, id varchar(150), chiName varchar(255), engName varchar(255), icon varchar(255), vmode varchar(255), webURL varchar(255), apiURL varchar(255), unread integer, userToken varchar(255))";

	/**
	 * The version given here is compared by SQLiteOpenHelper with the stored one on first open to
	 * decide between onCreate and onUpgrade.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// None of these tables declares a REFERENCES clause, so creation order carries no
		// dependency between them.
		db.execSQL(sCTbAdv);
		db.execSQL(sCTbHw);
		db.execSQL(sCTbOhw);
		db.execSQL(sCTbCal);
		db.execSQL(sCTbUser);
		db.execSQL(sCTbPnReply);
		db.execSQL(sCTbActConfig);
		db.execSQL(sCTbAdvConfig);
		db.execSQL(sCTbAct);
		db.execSQL(sCTbAdvView);
		db.execSQL(sCTbMd);
		db.execSQL(sCTbMsg);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Databases at version 11 or lower keep their rows; only oldVersion 10 also rebuilds Msg,
		// emptying it, before User gains the userID column.
		if (oldVersion <= 11)
		{
			if (oldVersion == 10)
			{
				dropTable(db, "Msg");
				db.execSQL(sCTbMsg);
			}
			// ADD COLUMN fails if userID already exists, so this step needs a stored User table
			// created without that column.
			alterTable(db, "User", "ADD COLUMN userID int");
		}
		else
		{
			// Above version 11, this path drops seven tables and recreates them empty from the
			// current strings, while Hw, Ohw, Cal, PnRe and Module keep their rows.
			if (oldVersion >= 4 && oldVersion < newVersion)
			{
				dropTable(db, "Act");
				dropTable(db, "Adv");
				dropTable(db, "ActCfg");
				dropTable(db, "AdvCfg");
				dropTable(db, "AdvView");
				dropTable(db, "User");
				dropTable(db, "Msg");

				db.execSQL(sCTbMsg);
				db.execSQL(sCTbAdv);
				db.execSQL(sCTbAct);
				db.execSQL(sCTbAdvView);
				db.execSQL(sCTbActConfig);
				db.execSQL(sCTbAdvConfig);
				db.execSQL(sCTbUser);
			}
			else
			{
				dropTable(db, "Pm");
				dropTable(db, "Pn");
				dropTable(db, "Bt");

				dropTable(db, "Hw");
				dropTable(db, "Ohw");
				dropTable(db, "Cal");

				dropTable(db, "PnRe");

				dropTable(db, "ActCfg");
				dropTable(db, "AdvCfg");
				dropTable(db, "Act");
				dropTable(db, "AdvView");
				dropTable(db, "Module");
				dropTable(db, "User");

				db.execSQL(sCTbAdv);
				db.execSQL(sCTbHw);
				db.execSQL(sCTbOhw);
				db.execSQL(sCTbCal);
				db.execSQL(sCTbUser);
				db.execSQL(sCTbPnReply);

				db.execSQL(sCTbActConfig);
				db.execSQL(sCTbAdvConfig);
				db.execSQL(sCTbAct);
				db.execSQL(sCTbAdvView);
				db.execSQL(sCTbMd);

				db.execSQL(sCTbMsg);

				db.execSQL(sCTbUser);
			}
		}
	}

	private void alterTable(SQLiteDatabase db, String tbName, String alterStr)
	{
		// For example, tbName "User" and alterStr "ADD COLUMN userID int" give ALTER TABLE `User`
		// ADD COLUMN userID int; with the name quoted in backticks.
		String sql = String.format("ALTER TABLE `%s` %s;", tbName, alterStr);
		db.execSQL(sql);
	}

	/**
	 * 清空Table<br>
	 * Delete all, clear the table
	 * 
	 * @param tbName
	 */
	private void clearTable(SQLiteDatabase db, String tbName)
	{
		// Removes every row but keeps the table and its schema, unlike dropTable.
		String sql = "DELETE from " + tbName + ";";
		db.execSQL(sql);
	}

	/**
	 * 移除 Table
	 * 
	 * @param tbName
	 */
	private void dropTable(SQLiteDatabase db, String tbName)
	{
		// There is no IF EXISTS, so the table must exist; otherwise execSQL throws SQLException
		// and the running create or upgrade stops there.
		String sql = "drop table " + tbName + ";";
		db.execSQL(sql);
	}

}
