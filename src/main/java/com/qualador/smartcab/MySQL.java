/*
 * Creates, upgrades and queries the app's SQLite database "smartcab.db" through SQLiteOpenHelper,
 * and gives the screens small helpers that run SQL text they build themselves. Table schemas come
 * from one place, getSqlCreateTable, which both the lifecycle callbacks and DropCreateTable use to
 * drop and rebuild a table. Reads go through Select, which returns an open cursor that the caller
 * must close, and writes go through SqlCmd. CountRec, GetSetup, GetValue, PutSetup and Table are
 * built on those two. Each SqlCmd and Select call opens a database handle and closes it again
 * before returning, and failures are logged and turned into false, -1, null or "" rather than
 * thrown.
 */
package com.qualador.smartcab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

// *****************************************************************************
// *****************************************************************************
// *****************************************************************************
// Version de la base de donnée
//
// Format : date de la version
// 20220501 : Version de base
// *****************************************************************************
// *****************************************************************************
// *****************************************************************************
public class MySQL extends SQLiteOpenHelper{

    /**
     * The integer passed as version is compared by SQLiteOpenHelper with the one stored in the
     * file: a larger value makes it run onUpgrade, a smaller one onDowngrade, and a missing file
     * runs onCreate.
     */
    public MySQL(Context Context) {
        super(Context, "smartcab.db", null, 20220501);
    }

    /**
     * Uses the db handed in rather than getWritableDatabase(), because the helper is still opening
     * the database at this point; all eight known tables are dropped if present and created empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        initial_DropCreateTable(db,"setup");
        initial_DropCreateTable(db,"user");
        initial_DropCreateTable(db,"depots");
        initial_DropCreateTable(db,"pva");
        initial_DropCreateTable(db,"pva_op");
        initial_DropCreateTable(db,"error_log");
        initial_DropCreateTable(db,"color");
        initial_DropCreateTable(db,"size");
    }

    /**
     * Rebuilds every table except setup, so stored settings such as the PIN code survive a version
     * change while all other data is lost; article, cab and pva_progress are only dropped, because
     * getSqlCreateTable has no schema for them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS cab");
        db.execSQL("DROP TABLE IF EXISTS pva_progress");


        initial_DropCreateTable(db,"user");
        initial_DropCreateTable(db,"depots");
        initial_DropCreateTable(db,"pva");
        initial_DropCreateTable(db,"pva_op");
        initial_DropCreateTable(db,"error_log");
        initial_DropCreateTable(db,"color");
        initial_DropCreateTable(db,"size");
    }

    /**
     * Does the same work as onUpgrade, so a smaller version number also keeps setup and resets the
     * other seven tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS cab");
        db.execSQL("DROP TABLE IF EXISTS pva_progress");

        initial_DropCreateTable(db,"user");
        initial_DropCreateTable(db,"depots");
        initial_DropCreateTable(db,"pva");
        initial_DropCreateTable(db,"pva_op");
        initial_DropCreateTable(db,"error_log");
        initial_DropCreateTable(db,"color");
        initial_DropCreateTable(db,"size");
    }

    /**
     * Returns the CREATE TABLE statement for a known table name, or "" for any other name; callers
     * take "" to mean "not supported" and then leave the database alone.
     */
    public String getSqlCreateTable(String lcTable) {
        String lcSQLCmd;
        switch (lcTable) {
            case "setup":
                lcSQLCmd =   "CREATE TABLE setup (Id INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " FieldName TEXT NOT NULL DEFAULT '',"+
                        " Value TEXT NOT NULL DEFAULT '')";
                break;

            case "user":
                lcSQLCmd =   "CREATE TABLE user (Login  TEXT NOT NULL DEFAULT '' PRIMARY KEY,"+
                        " Carte  TEXT NOT NULL DEFAULT '',"+
                        "Nom    TEXT NOT NULL DEFAULT '',"+
                        " a1     BLOB NOT NULL DEFAULT 0,"+
                        " a2     BLOB NOT NULL DEFAULT 0,"+
                        " b1     BLOB NOT NULL DEFAULT 0,"+
                        " b2     BLOB NOT NULL DEFAULT 0,"+
                        " b3     BLOB NOT NULL DEFAULT 0,"+
                        " b4     BLOB NOT NULL DEFAULT 0,"+
                        " b5     BLOB NOT NULL DEFAULT 0,"+
                        " b6     BLOB NOT NULL DEFAULT 0,"+
                        " b7     BLOB NOT NULL DEFAULT 0)";
                break;


            case "depots":
                lcSQLCmd =   "CREATE TABLE depots (Id INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " Titre TEXT NOT NULL DEFAULT '')";
                break;

            case "pva":
                lcSQLCmd =   "CREATE TABLE pva (Id         INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " Date       DATE    NOT NULL DEFAULT '2021-01-01',"+
                        " Societe    TEXT    NOT NULL DEFAULT '',"+
                        " Depot1     INTEGER NOT NULL DEFAULT 0,"+
                        " Depot2     INTEGER NOT NULL DEFAULT 0,"+
                        " Login      TEXT    NOT NULL DEFAULT '',"+
                        " TypePiece  TEXT    NOT NULL DEFAULT '',"+
                        " Terminal   INTEGER NOT NULL DEFAULT 0,"+
                        " Position   INTEGER NOT NULL DEFAULT 0,"+
                        " STATE      INTEGER NOT NULL DEFAULT 0)";
                break;

            case "pva_op":
                lcSQLCmd =   "CREATE TABLE pva_op (Id_op      INTEGER         NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " Id         INTEGER         NOT NULL DEFAULT 0,"+
                        " Ref        TEXT            NOT NULL DEFAULT '',"+
                        " CAB        TEXT            NOT NULL DEFAULT '',"+
                        " SKU        TEXT            NOT NULL DEFAULT '',"+
                        " ItemName   TEXT            NOT NULL DEFAULT '',"+
                        " qte        DECIMAL(15,3)   NOT NULL DEFAULT 0,"+
                        " Nbr_Colis  INTEGER         NOT NULL DEFAULT 0,"+
                        " Unite      TEXT            NOT NULL DEFAULT '',"+
                        " Unite_Coli TEXT            NOT NULL DEFAULT '',"+
                        " Colisage   INTEGER         NOT NULL DEFAULT 0,"+
                        " PU_TTC     DECIMAL(15,3)   NOT NULL DEFAULT 0,"+
                        "Id_Color   INTEGER         NOT NULL DEFAULT 0,"+
                        " Id_Size    INTEGER         NOT NULL DEFAULT 0)";
                break;

            case "error_log":
                lcSQLCmd =   "CREATE TABLE error_log (Id         INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " DateModi   DATETIME NOT NULL DEFAULT '0000-00-00',"+
                        " Methode    TEXT NOT NULL DEFAULT '',"+
                        " ErrorMes   TEXT NOT NULL DEFAULT '')";
                break;

            case "color":
                lcSQLCmd =   "CREATE TABLE color (Id         INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " Libelle    TEXT NOT NULL DEFAULT '')";
                break;

            case "size":
                lcSQLCmd =   "CREATE TABLE size (Id         INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"+
                        " Libelle    TEXT NOT NULL DEFAULT '')";
                break;


            // An unknown name is only logged here, and the empty result is how
            // initial_DropCreateTable and DropCreateTable learn to skip it.
            default:
                Log.e("MySQL.getSqlCreateTable()","La table "+lcTable+" n'est pas prise en charge !");
                lcSQLCmd ="";
        }
        return lcSQLCmd;
    }

    /**
     * Drop-then-create on a database that the caller already holds open, used from the lifecycle
     * callbacks; it returns nothing, and it catches every exception so that one failing table does
     * not stop the callbacks from building the rest.
     */
    public void initial_DropCreateTable(SQLiteDatabase db,String lcTable) {
        String lcSQLCmd;
        lcSQLCmd = getSqlCreateTable(lcTable);
        boolean llOk = !lcSQLCmd.isEmpty(); // Vide si la table n'est pas prise en charge par cette méthode. Raz table nécessite connaitre les champs.
        if (llOk) {
            String lcSQLCmdDropTable = "DROP TABLE IF EXISTS "+lcTable;
            try {
                db.execSQL(lcSQLCmdDropTable);
            } catch (Exception e) {
                // If the drop failed, the create is skipped, because creating a table that still
                // exists would fail.
                llOk=false;
                Log.i("MySQL.initialDropCreateTable(1).SqlCmd",lcSQLCmdDropTable);
                Log.e("MySQL.initialDropCreateTable(1)",e.getMessage());
            }
            // A failed create is only logged, so after this call the table may be missing without
            // any sign to the caller.
            if (llOk) {
                try {
                    db.execSQL(lcSQLCmd);
                } catch (Exception e) {
                    Log.i("MySQL.initialDropCreateTable(2).SqlCmd",lcSQLCmd);
                    Log.e("MySQL.initialDropCreateTable(2)",e.getMessage());
                }
            }
        }


    } // initialDropCreateTable


    /**
     * Public drop-and-recreate for code outside the lifecycle; it returns true only when the name
     * is known and each step it tries succeeds. For example DropCreateTable("setup") drops and
     * recreates setup and returns true, while DropCreateTable("article") returns false and runs no
     * SQL.
     */
    public boolean DropCreateTable(String lcTable) {
        // On vide et on recrée la table "lcTable".
        boolean llOk;
        SQLiteDatabase db = this.getWritableDatabase();
        String lcSQLCmd="";
        try {
            lcSQLCmd = getSqlCreateTable(lcTable);
        } catch (Exception e) {
            Log.i("MySQL.DropCreateTable()",lcSQLCmd);
            Log.e("MySQL.DropCreateTable()",e.getMessage());
        }
        llOk = !lcSQLCmd.isEmpty(); // Vide si la table n'est pas prise en charge par cette méthode. Raz table nécessite connaitre les champs.
        if (llOk) {
            // Table() checks sqlite_master first, so the DROP is only issued for a table that
            // exists; when the table is absent, the code goes straight to CREATE.
            if (Table(lcTable)) {
                String lcSQLCmdDropTable = "DROP TABLE IF EXISTS "+lcTable;
                try {
                    db.execSQL(lcSQLCmdDropTable);
                } catch (Exception e) {
                    llOk=false;
                    Log.i("MySQL.DropCreateTable()",lcSQLCmdDropTable);
                    Log.e("MySQL.DropCreateTable()",e.getMessage());
                }
            } else {
                llOk=true;
            }
            if (llOk) {
                try {
                    db.execSQL(lcSQLCmd);
                } catch (Exception e) {
                    Log.i("MySQL.DropCreateTable()",lcSQLCmd);
                    Log.e("MySQL.DropCreateTable()",e.getMessage());
                    llOk = false;
                }
            }
        }
        return llOk;
    } // DropCreateTable


    // *********************************************************************
    // *********************************************************************
    // *********************************************************************
    //
    // Fonctions communes à toutes les tables
    //
    // *********************************************************************
    // *********************************************************************
    //


    public Date C2D(String lcDate) {
        // La date saur le champ doit être au format aaaa-mm-jj
        Date myDate;

        // Needs at least ten characters in yyyy-mm-dd layout, or substring throws
        // StringIndexOutOfBoundsException; it reorders characters 8–9, 5–6 and 0–3 into
        // dd/mm/yyyy, the form that is handed to util.CTOD.
        String lcDate2 = lcDate.substring(8,10) + "/" + lcDate.substring(5,7) + "/" + lcDate.substring(0,4);
        myDate = util.CTOD(lcDate2);
        return myDate;
    } // C2D


    /**
     * Formats the date as yyyy-MM-dd and then returns it through util.C2C, the same wrapping that
     * the SQL builders in this class apply to each literal value.
     */
    public String D2C(Date ldDate) {
        // La date saur le champ doit être au format aaaa-mm-jj
        Format formatter = new SimpleDateFormat("yyyy-MM-dd");
        String lcDate = formatter.format(ldDate);
        return util.C2C(lcDate);
    } // D2C


    /**
     * Upsert on the setup table keyed by FieldName: it inserts when CountRec finds no row,
     * otherwise it updates. If CountRec fails and returns -1, the UPDATE branch is taken, and if
     * several rows share the name, all of them get the value.
     */
    public boolean PutSetup(String lcFieldName, String lcValue) {
        // Enregistre la valeur 'lcValue" dans le champ 'lcFieldName'

        boolean llOk = true;
        String lcSQLCmd;

        // A count of 0 comes from SUM(1) over no rows, which is NULL and reads as 0 (see
        // CountRec).
        if (CountRec("setup","FieldName = "+util.C2C(lcFieldName))==0) {
            lcSQLCmd = "INSERT INTO setup (FieldName, Value) VALUES (" + util.C2C(lcFieldName) + ", " + util.C2C(lcValue) + ")";
        } else {
            // L'enregistrement existe déjà
            lcSQLCmd = "UPDATE setup SET value = " + util.C2C(lcValue) + " WHERE FieldName = "+util.C2C(lcFieldName);
        }

        // SqlCmd already catches its own errors and returns false, so this catch only matters for
        // exceptions thrown outside execSQL.
        try {
            llOk= SqlCmd(lcSQLCmd);
        } catch (Exception e) {
            llOk= false;
            Log.e("lcSQLCmd",lcSQLCmd);
            Log.e("MySQL.PutSetup("+util.C2C(lcFieldName)+", "+util.C2C(lcValue)+")",e.getMessage());
        }

        return llOk;

    } // PutSetup


    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // String
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //

    public String GetSetup(String lcFieldName) {
        // Lit le setup "lcFieldName"
        String lcCond = "FieldName = "+util.C2C(lcFieldName.trim());
        // The field name is trimmed before the lookup, so " PinCode " and "PinCode" find the same
        // row; only the first matching row's Value is read.
        String lcSQLCmd = "SELECT value FROM setup WHERE "+lcCond;
        String lcResult = "";
        Cursor MyCursor;

        System.out.println(">>>> lcSQLCmd : "+lcSQLCmd);

        try {
            MyCursor = Select(lcSQLCmd);
            // Select returns null when the query fails, and the NullPointerException that follows
            // is caught below, logged to error_log and turned into "".
            if (MyCursor.moveToFirst()) {
                lcResult = MyCursor.getString(0).trim();
            }
            MyCursor.close();
        } catch (Exception e) {
            Log.e("MySQL()",">>>>> MySQL.GetSetup("+util.C2C(lcFieldName)+")\n"+e.getMessage());
            Add_Log_Error("MySQL.GetSetup("+util.C2C(lcFieldName)+")",e.getMessage());
            lcResult = "";
        }

        // Makes "" the single "no value" result, so callers never get null.
        if (lcResult==null || lcResult.isEmpty()) {
            lcResult = "";
        }
        return lcResult;

    } // GetSetup


    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // Différents types
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //

    public <T> T GetValue(String lcTable, String lcField, String lcCond) {
        // Lit la valeur calculée par "lcSQLCmd", les différents types qui peuvent se trouver ici sont
        // Integer, String, Blob, Float, Null

        String lcSQLCmd = "SELECT " + lcField + " FROM " + lcTable + " WHERE " + lcCond;

        // T is inferred from the caller's target, and the casts below are unchecked: assigning a
        // column of another storage type to a String, for example, fails with ClassCastException
        // at the caller. Without a matching row, or on error, the result is null.
        T lxResult;
        Cursor MyCursor;
        lxResult = null;

        try {
            MyCursor = Select(lcSQLCmd);
            if (MyCursor.moveToFirst()) {
                // The branch follows SQLite's storage class of the first column in the first row,
                // not the declared column type, so the same column can come back as different Java
                // types from row to row.
                if (MyCursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                    // getInt narrows a 64-bit SQLite integer to int, so values beyond the int
                    // range do not survive.
                    Integer lnResult = MyCursor.getInt(0);
                    lxResult = (T) lnResult;
                } else if (MyCursor.getType(0) == Cursor.FIELD_TYPE_STRING) {
                    String lcResult = MyCursor.getString(0).trim();
                    lxResult = (T) lcResult;
                    if (lxResult == null) {
                        lxResult = (T) "";
                    }
                } else if (MyCursor.getType(0) == Cursor.FIELD_TYPE_BLOB) {
                    byte[] lbResult = MyCursor.getBlob(0);
                    lxResult = (T) lbResult;
                } else if (MyCursor.getType(0) == Cursor.FIELD_TYPE_FLOAT) {
                    // REAL values, including DECIMAL columns that hold fractions such as qte, come
                    // back as Double.
                    Double lfResult = MyCursor.getDouble(0);
                    lxResult = (T) lfResult;
                } else {
                    // A NULL cell gives null, the same as no row at all.
                    lxResult = null;
                }
            }
            MyCursor.close();

        } catch (Exception e) {
            Log.e("MySQL.GetValue()",">>>>> MySQL.GetValue("+util.C2C(lcTable)+", "+util.C2C(lcField)+", "+util.C2C(lcCond)+")\n\n"+e.getMessage());
            lxResult = null;
        }

        return lxResult;
    } // GetValue


    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // Integer
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //

    public int CountRec(String lcTable, String lcCond) {
        // Returns the number of matching rows, 0 when none match, or -1 when the query fails; for
        // example 3 matching users give 3.
        int lnNbr = -1;
        // SUM(1) adds 1 per matching row; over zero rows SQLite gives NULL, and Cursor.getInt
        // reads NULL as 0.
        String lcSQLCmd = "SELECT SUM(1) AS Nbr FROM " + lcTable + " WHERE " + lcCond;
        Cursor MyCursor;

        try {
            MyCursor = Select(lcSQLCmd);
            // SELECT SUM always yields one row, so this is false only if the cursor is missing,
            // which throws and is caught as -1.
            if (MyCursor.moveToFirst()) {
                lnNbr = MyCursor.getInt(0);
            }
            MyCursor.close();
        } catch (Exception e) {
            Log.e("MySQL.CountRec()", e.getMessage());
            lnNbr = -1;
        }

        return lnNbr;
    } // CountRec

    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // Exécution d'une instruction SQL
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    public boolean SqlCmd(String lcSQLCmd) {

        // Opens a writable handle for each command and closes it afterwards, so SqlCmd must not be
        // called on a db that a lifecycle callback is currently using.
        SQLiteDatabase db = null;
        boolean llOk;

        try {
            db = this.getWritableDatabase();
            llOk = true;
        } catch (Exception e) {
            Log.e("MySQL.SqlCmd()",e.getMessage());
            llOk = false;
        }

        // Nothing can be executed without a handle, so the method returns at this point and does
        // not reach db.close() on a null reference.
        if (!llOk) {
            return false;
        }

        try {
            db.execSQL(lcSQLCmd);
            llOk = true;
        } catch (Exception e) {
            llOk = false;
            Log.e("MySQL.SQLCmd("+util.C2C(lcSQLCmd)+") error",e.getMessage());
        }

        // The handle is closed whether execSQL succeeded or not; the boolean is the only error
        // signal to the caller.
        db.close();
        return llOk;
    } // SqlCmd


    /**
     * Runs a read query and returns its cursor, or null if rawQuery throws; the caller owns the
     * cursor and must close it, as CountRec, GetSetup and GetValue do.
     */
    public Cursor Select(String lcSQLCmd) {
        SQLiteDatabase db;
        Cursor cursorResult = null;

        db = this.getReadableDatabase();

        if (db.isOpen()) {
            try {
                cursorResult = db.rawQuery(lcSQLCmd, null);
                // Moving to the first row makes the query run now, while the database handle is
                // still open, before db.close() below.
                cursorResult.moveToFirst();
            } catch (Exception e) {
                Log.e("MySQL.Select(1)", lcSQLCmd);
                Log.e("MySQL.Select(2)", e.getMessage());
            }
        } else {
            Log.e("MySQL.Select()","db is not open");
            Log.e("MySQL.Select().SQLCmd",lcSQLCmd);
        }

        // Called on both the success and the failure path, after the cursor has been produced.
        db.close();
        return cursorResult;
    } // Select


    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // Table existe ?
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    public boolean Table(String lcTableName) {
        // Retourne vrai si la table "lcTableName" existe.

        boolean llResult;
        // Returns true when sqlite_master lists at least one entry whose tbl_name is the given
        // name; query errors give false.
        Cursor cursorResult;

        String lcSQLCmd;
        SQLiteDatabase db;
        db = this.getReadableDatabase();


        // DISTINCT is used because a table's indexes and triggers carry the same tbl_name in
        // sqlite_master; any entry counts as existing.
        lcSQLCmd = "select DISTINCT tbl_name from sqlite_master where tbl_name = "+util.C2C(lcTableName);
        try {
            cursorResult = db.rawQuery(lcSQLCmd, null);
            // Only the row count is used, so there is no need to read or position the cursor.
            llResult = ((cursorResult != null) && (cursorResult.getCount() > 0));
            cursorResult.close();
        } catch (Exception e) {
            Log.e("MySQL.Table("+util.C2C(lcTableName),e.getMessage());
            llResult = false;
        }


        return llResult;

    } // Table


    // ********************************************************************************************************************
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    // Erreur à enregistrer
    //
    // ********************************************************************************************************************
    // ********************************************************************************************************************
    //
    public void Add_Log_Error(String lcMethode, String lcErrorMes) {
        //Enregistre les erreurs dans la table "error_log"

        String lcSQLCmd;
        // Always writes to logcat first, so the error can be seen even when table logging is off
        // or the insert fails.
        Log.e(lcMethode,">>>>> "+lcErrorMes);


        // Writing rows to error_log depends on the util.Setup_Activate_Log flag.
        if (util.Setup_Activate_Log) {
            lcSQLCmd = "INSERT INTO error_log (DateModi, Methode, ErrorMes) "+
                    "VALUES ("+util.C2C(util.DATETIME())+", "+util.C2C(lcMethode)+", "+util.C2C(lcErrorMes)+")";
            // SqlCmd reports its own failures only to logcat, so a failing insert here cannot call
            // Add_Log_Error again and loop.
            this.SqlCmd(lcSQLCmd);
        }

    } // Add_Log_Error

} // MySQL
