/*
 * Stand-in for the suite's licence library (not served). The real reader cannot be had, so this
 * one refuses every licence file, whatever it holds.
 */
package blackboard.platform;

import blackboard.base.InitializationException;

import java.io.File;

public class LicenseManagerFactory
{
  public static LicenseManager newInstance(File licenseFile, boolean validate)
      throws InitializationException
  {
    throw new InitializationException("licence refused: " + licenseFile);
  }
}
