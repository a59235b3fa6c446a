/*
 * Stand-in for the i-net SQL Server data source (not served): the setters the installer calls,
 * handing the connection on to jTDS.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.SQLException;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

public class TdsDataSource
{
  private final JtdsDataSource _ds = new JtdsDataSource();

  public void setDatabaseName(String name)
  {
    _ds.setDatabaseName(name);
  }

  public void setServerName(String host)
  {
    _ds.setServerName(host);
  }

  public void setPortNumber(int port)
  {
    _ds.setPortNumber(port);
  }

  public void setInstanceName(String instance)
  {
    _ds.setInstance(instance);
  }

  public void setUser(String user)
  {
    _ds.setUser(user);
  }

  public void setPassword(String password)
  {
    _ds.setPassword(password);
  }

  /** "0" is an unencrypted connection; any other level asks for SSL. */
  public void setSecureLevel(String level)
  {
    _ds.setSsl("0".equals(level) ? "off" : "request");
  }

  public Connection getConnection() throws SQLException
  {
    return _ds.getConnection();
  }
}
