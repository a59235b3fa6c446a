/*
 * Static helpers for the installer: reading a text file whole, splitting a SQL script into
 * statements and filling in @@-delimited template values, and reaching instance databases through
 * the DbInstaller chosen for the read-only installer properties. readSqlFromFile splits the file
 * first and only then substitutes properties into each statement.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MiscUtil
{

  public MiscUtil()
  {

  }

  /**
   * Ends each line with \n whatever its original line ending, including the last; an empty file
   * gives an empty string.
   */
  public static String readStringFromFile(File fInputFile) throws IOException
  {
    BufferedReader buffReader = new BufferedReader(new FileReader(fInputFile));
    StringWriter sWriter = null;
    try
    {
      sWriter = new StringWriter();
      String strLine = "";
      while (strLine != null)
      {
        strLine = buffReader.readLine();

        if (strLine != null)
        {
          sWriter.write(strLine);
          sWriter.write("\n");
        }
      }
      sWriter.flush();
    } finally
    {
      if (buffReader != null)
      {
        buffReader.close();
      }
    }
    return sWriter.toString();
  }

  public static List<String> readSqlFromFile(File fInputFile, Properties templateValues) throws IOException
  {
    List<String> sqlCommands = new ArrayList<String>();

    BufferedReader buffReader = new BufferedReader(new FileReader(fInputFile));
    StringWriter sWriter = null;
    try
    {
      sWriter = new StringWriter();
      String strLine = "";
      String strLineTrimmed = "";
      while (strLine != null)
      {
        strLine = buffReader.readLine();
        if (strLine != null)
        {
          strLineTrimmed = strLine.trim();
          // A line that is just / after trimming closes the current statement; whitespace-only
          // statements are dropped, so consecutive slashes add nothing.
          if (strLineTrimmed.equals("/"))
          {
            sWriter.flush();
            String sql = sWriter.toString();
            if (!sql.trim().equals(""))
            {
              sqlCommands.add(sql);
            }
            sWriter = new StringWriter();
          }
          else if (strLineTrimmed.startsWith("--"))
          {
            // Only whole lines starting with -- are skipped; a -- after code on the same line
            // stays in the statement.
            continue;
          }
          else
          {
            sWriter.write(strLine);
            sWriter.write("\n");
          }
        }
      }
      sWriter.flush();
    } finally
    {
      if (buffReader != null)
      {
        buffReader.close();
      }
    }

    // Text after the last / still counts as a statement, so a script need not end with a slash.
    String sql = sWriter.toString();
    if (!sql.trim().equals(""))
    {
      sqlCommands.add(sql);
    }

    // Loop through all the sql commands and parse out any .sql
    // template values
    if (fInputFile.getName().endsWith(".sql.template"))
    {
      // Only .sql.template files are substituted, and they need properties: the one-argument
      // overload passes null and so throws for them.
      if (templateValues == null)
      {
        throw new RuntimeException("Can not fill out template if no properties are provided.");
      }

      List<String> parsedSqlCommands = new ArrayList<String>();
      for (String sqlCommand : sqlCommands)
      {
        // Each piece between @@ markers is replaced if it is a property key and kept otherwise,
        // with all markers removed: with X=foo, select @@X@@ from t splits into select , X and
        // from t, giving select foo from t.
        String[] splitValues = sqlCommand.split("@@");

        StringBuffer newValue = new StringBuffer();
        for (int i = 0; i < splitValues.length; i++)
        {

          String tmp = templateValues.getProperty(splitValues[i], null);
          if (tmp != null)
          {
            newValue.append(tmp);
          }
          else
          {
            newValue.append(splitValues[i]);
          }
        }

        parsedSqlCommands.add(newValue.toString());
      }

      sqlCommands = parsedSqlCommands;
    }

    return sqlCommands;
  }

  public static List<String> readSqlFromFile(File fInputFile) throws IOException
  {
    return (readSqlFromFile(fInputFile, null));
  }

  /**
   * Gets the BB instance ids and their database passwords from the _admin database
   * bb_instance table.
   */
  public static Map<String, String> getBBInstances() throws Exception
  {
    // Builds a new installer from the read-only installer properties on each call.
    DbInstaller dbi = DbInstaller.getInstance(new DbInstallProperties(Installer.getReadOnlyProperties()));
    DbSchema adminSchema = dbi.getAdminDbSchema();

    String sql = "select bbuid,db_pass from bb_instance";
    Connection con = adminSchema.getConnection();
    PreparedStatement stmt = null;
    ResultSet rst = null;
    HashMap<String, String> map = new HashMap<String, String>();
    try
    {
      stmt = con.prepareStatement(sql);
      rst = stmt.executeQuery();
      while (rst.next())
      {
        String bbuid = rst.getString("bbuid");
        String dbPass = rst.getString("db_pass");
        // Keyed by bbuid; if two rows share a bbuid, the later one read wins.
        map.put(bbuid, dbPass);
      }
      return map;
    } finally
    {
      if (rst != null)
      {
        rst.close();
      }

      if (stmt != null)
      {
        stmt.close();
      }
    }
  }

  public static DbSchema getVIDbSchema(String dbName, String dbPass) throws Exception
  {
    // Delegates to whichever installer DbInstaller.getInstance returns; MSSqlInstaller logs in
    // with dbName as the login.
    DbInstaller dbi = DbInstaller.getInstance(new DbInstallProperties(Installer.getReadOnlyProperties()));
    return (dbi.getVIDbSchema(dbName, dbPass));

  }
}
