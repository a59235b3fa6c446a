/*
 * Runs Oracle DDL as sys to create and drop one schema, made up of a user plus its NAME_data and
 * NAME_indx tablespaces. createDatabase makes the two tablespaces and then the user, skipping any
 * that already exist, and then issues its grants on every call. dropUserAndTablespaces removes the
 * user first and its tablespaces after. Each step is sent as one anonymous PL/SQL block that
 * checks the dictionary views before acting.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.impl.OracleSchema;

import java.sql.SQLException;

/**
 * Connection used for schema setup, since every statement here needs sys privileges.
 */
public class OracleMasterSchema extends OracleSchema {

    /**
     * Directory for the data tablespace's file; createDatabase joins it to the file name with a
     * slash.
     */
    String _dataFileDir;
 
    /**
     * Directory for the index tablespace's file, used the same way.
     */
    String _indxFileDir;

    
    public OracleMasterSchema(String dbHostName, String dbPort, String dbInstanceName,
                              String dbSysPassword,  String dataFileDir, String indxFileDir) 
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        
        // The user is always sys; only the password comes from the caller.
        super(dbHostName, dbPort, dbInstanceName, "sys", dbSysPassword);

        _dataFileDir = dataFileDir;
        _indxFileDir = indxFileDir;
    }

    
    /**
     * 
     * @param dbName
     * @param dbPassword
     * @throws SQLException
     */
    public void createDatabase(String dbName, String dbPassword) throws SQLException {

        // For dbName bb_x the statements below create tablespace bb_x_data with file
        // dataFileDir/bb_x_data_file1.dbf (50M, extending by 128K up to 2000M), then bb_x_indx
        // with file indxFileDir/bb_x_indx_file1.dbf (20M, extending by 64K up to 2000M). Each
        // existence test compares lowercased names, so a rerun skips what is already there.
        String sql = null;
        
        // create _data tablespace
        sql = new StringBuilder().append("  DECLARE     cnt INTEGER; ")
                                          .append("  BEGIN ")
                                          .append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='")
                                          .append(dbName.toLowerCase()).append("_data'; ")
                                          .append("  if (cnt=0) THEN ")
                                          .append("  EXECUTE IMMEDIATE 'CREATE TABLESPACE ").append(dbName).append("_data DATAFILE ''").append(_dataFileDir)
                                          .append("/").append(dbName).append("_data_file1.dbf'' SIZE 50M REUSE ")
                                          .append("      AUTOEXTEND ON NEXT 128K MAXSIZE 2000M ")
                                          .append("      EXTENT MANAGEMENT LOCAL UNIFORM SIZE 128K'; ")
                                          .append("  END IF; ")
                                          .append("  END; ")
                                          .toString();
        
        executeSQL(sql);
        
        // create _indx tablespace
        sql = new StringBuilder().append("  DECLARE     cnt INTEGER; ")
                                          .append("  BEGIN ")
                                          .append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='")
                                          .append(dbName.toLowerCase()).append("_indx'; ")
                                          .append("  if (cnt=0) THEN ")
                                          .append("  EXECUTE IMMEDIATE 'CREATE TABLESPACE ").append(dbName).append("_indx DATAFILE ''").append(_indxFileDir)
                                          .append("/").append(dbName).append("_indx_file1.dbf'' SIZE 20M REUSE ")
                                          .append("      AUTOEXTEND ON NEXT 64K MAXSIZE 2000M ")
                                          .append("      EXTENT MANAGEMENT LOCAL UNIFORM SIZE 64K'; ")
                                          .append("  END IF; ")
                                          .append("  END; ")
                                          .toString();
        
        // The user is created only after both tablespaces, because it names them as its default
        // and quota tablespaces.
        executeSQL(sql);
        
        // create database user
        sql = new StringBuilder().append("  DECLARE     cnt INTEGER; ")
                                          .append("  BEGIN ")
                                          .append("  select count(username) into cnt from dba_users where lower(username)='")
                                          .append(dbName.toLowerCase()).append("'; ")    
                                          .append("  if (cnt=0) THEN ")                                
                                          .append("   EXECUTE IMMEDIATE 'CREATE USER ").append(dbName).append(" IDENTIFIED BY \"").append(dbPassword.replace("'", "''")).append("\" ")
                                          .append("     DEFAULT TABLESPACE ").append(dbName).append("_data ")
                                          .append("     TEMPORARY TABLESPACE temp ")
                                          .append("     QUOTA UNLIMITED ON ").append(dbName).append("_data  ")
                                          .append("     QUOTA UNLIMITED ON ").append(dbName).append("_indx '; ")
                                          .append("  END IF; ")
                                          .append("  END; ")
                                          .toString();
        // An existing user is left as it is, keeping its old password. A new user gets the
        // password in double quotes, with single quotes doubled for the EXECUTE IMMEDIATE literal.
        executeSQL(sql);


        // Grant some privileges
        executeSQL("GRANT connect, resource TO " + dbName);
        // These grants are not guarded and run on every call, including for a user that already
        // existed.
        executeSQL("GRANT alter user TO " + dbName);
        executeSQL("GRANT select any table TO " + dbName);
        executeSQL("GRANT analyze any TO " + dbName);   
        executeSQL("GRANT drop any table TO " + dbName);   

        executeSQL("GRANT query rewrite TO " + dbName);   
        executeSQL("GRANT alter tablespace TO " + dbName);   
        executeSQL("GRANT create sequence TO " + dbName);   
        executeSQL("GRANT select any dictionary to " + dbName);

    }

    /**
     * Runs three blocks in order. The first revokes connect, ignoring any error, so the user
     * cannot log in again. The second kills each of the user's current sessions listed in
     * v$session. The third drops the user with CASCADE. Names are compared through upper(), so any
     * case of dbUserName matches.
     */
    protected void dropUser(String dbUserName) throws SQLException {
              
        StringBuffer sql = new StringBuffer();
        sql.append("DECLARE ");
        sql.append("   num_users INTEGER; ");
        sql.append("BEGIN ");
        sql.append("   SELECT count(username) INTO num_users FROM dba_users WHERE username=upper('"+dbUserName+"'); ");
        sql.append("   IF num_users >0 THEN ");
        sql.append("      BEGIN ");
        sql.append("         EXECUTE IMMEDIATE 'REVOKE connect FROM "+dbUserName+"'; ");
        sql.append("      EXCEPTION ");
        sql.append("        WHEN OTHERS THEN NULL; ");
        sql.append("      END; ");
        sql.append("   END IF; ");
        sql.append("END; ");
        executeSQL(sql.toString());
        
        sql = new StringBuffer();
        sql.append("DECLARE ");
        sql.append("  sql_stmnt VARCHAR2(500); ");
        sql.append("BEGIN ");
        // Killing these sessions lets the later DROP USER go ahead, since a user that is still
        // connected is not dropped.
        sql.append("   FOR s IN (SELECT sid, serial# FROM v$session WHERE username = upper('"+dbUserName+"')) "); 
        sql.append("   LOOP ");
        sql.append("      sql_stmnt := 'ALTER SYSTEM KILL SESSION '''||s.sid||','||s.serial#||''''; ");
        sql.append("      EXECUTE IMMEDIATE sql_stmnt; ");
        sql.append("   END LOOP; ");
        sql.append("END; ");
        executeSQL(sql.toString());
        
        sql = new StringBuffer();
        sql.append("DECLARE ");
        sql.append("   num_users INTEGER; ");
        sql.append("BEGIN ");
        sql.append("   SELECT count(username) INTO num_users FROM dba_users WHERE username=upper('"+dbUserName+"'); ");
        // Each failed drop is swallowed and the count read again, so the block ends only once the
        // user is gone from dba_users.
        sql.append("   WHILE num_users = 1 LOOP ");
        sql.append("      BEGIN ");
        sql.append("         EXECUTE IMMEDIATE 'DROP USER "+dbUserName+" CASCADE'; ");
        sql.append("      EXCEPTION ");
        sql.append("        WHEN OTHERS THEN NULL; ");
        sql.append("      END; ");
        sql.append("      SELECT count(username) INTO num_users FROM dba_users WHERE username=upper('"+dbUserName+"'); ");
        sql.append("   END LOOP; ");
        sql.append("END; ");
        executeSQL(sql.toString());        
    }
    
    /**
     * The name is uppercased first: bb_x becomes user BB_X with tablespaces BB_X_DATA and
     * BB_X_INDX, the names that createDatabase made for unquoted identifiers. The user is dropped
     * before its tablespaces.
     */
    protected void dropUserAndTablespaces(String dbUserName) throws SQLException 
    {
        dbUserName = dbUserName.toUpperCase();
        dropUser(dbUserName);
        dropTablespace(dbUserName + "_DATA");
        dropTablespace(dbUserName + "_INDX");
    }
    
    /**
     * Drops a tablespace only if it exists, taking its contents, data files and dependent
     * constraints with it; a missing tablespace does nothing.
     */
    private void dropTablespace(String tablespaceName) throws SQLException {
        String sql;     
        sql = new StringBuilder().append("  DECLARE     cnt INTEGER; ")
                                          .append("  BEGIN ")
                                          .append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='")
                                          .append(tablespaceName.toLowerCase()).append("'; ")    
                                          .append("  if (cnt>0) THEN ")                                
                                          .append("  EXECUTE IMMEDIATE 'DROP TABLESPACE ").append(tablespaceName).append(" INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS'; ")
                                          .append("  END IF; ")
                                          .append("  END; ")
                                          .toString();
        
        executeSQL(sql);
    }
}
