/*
 * Stand-in for the suite's licence library (not served): the licences read from a licence file.
 */
package blackboard.platform;

public interface LicenseManager
{
  boolean isLicensed(String component);

  License[] listLicenses();

  String getProductName();
}
