/*
 * Compares two version strings by handing them unchanged to the database utility's comparison.
 */
package blackboard.installer.validation;

import blackboard.db.DbUtil;

public class VersionValidator
{
    public static int compareVersions(String version1, String version2)
    {
        return DbUtil.compareVersions(version1, version2);
    }
}
