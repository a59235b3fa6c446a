/*
 * Entry point that stops with a failure exit on a Java runtime older than 1.5, otherwise hands the
 * arguments to the installer runner and exits the JVM with the status code it returns.
 */
package blackboard.installer;

import blackboard.installer.validation.VersionValidator;

public class LaunchInstaller {
  public static void main(String[] args) {

    // check for the minimum of java version 1.5 and exit if we dont have it.
    performJavaCheck();

    int result = LaunchInstallerClass.runInstaller(args);
    System.exit(result);
  }

  protected static void performJavaCheck() {
    String javaVersion = System.getProperty("java.version");
    if (0 <= VersionValidator.compareVersions(javaVersion.replace('_', '.'), "1.5")) {
      return;
    }

    System.err.println();
    System.err.println("Error!");
    System.err.println();
    System.err.println("You need at least Java version 1.5 to run the installer.");
    System.err.println("However, you appear to be running version " + javaVersion + ".");
    System.err.println();
    System.err.println("Please run the installer with the requisite Java version.");
    System.err.println();
    System.err.println("Aborting...");
    System.err.println();
    // Exiting here means main never reaches runInstaller on an older runtime.
    System.exit(InstallParameters.EXIT_FAILURE);
  }
}
