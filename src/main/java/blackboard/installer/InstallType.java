package blackboard.installer;

/**
 * This class is used to hold the type of installation beging
 * requested.
 */
public class InstallType {

  /**
   * The type of install.
   */
  private String _type = null;

  public InstallType() {
    // Needs Installer's properties to be loaded first. A type already stored in the properties
    // wins over the default chosen below.
    String type = Installer.getIfInstantiated("bbinstaller.installation.type");
    if (null == type) {
      String gotExisting =
        Installer.getIfInstantiated("bbinstaller.basedir.contains.app");

      type = "installer.installoption.full.install";
      // Only the exact string "true" selects the update/convert default; a missing or other value
      // gives a full install.
      if (null != gotExisting &&
          gotExisting.equals("true")) {

        type = "installer.installoption.update.convert";
      }
    }

    // Writing the type back to the properties makes the choice persist: the next no-argument
    // construction reads it on the line above.
    initialize(type);
  }

  /**
   * Specify the type of installation to enable or disable
   * certain features in the installer.
   *
   * @param type the installation type key
   */
  public InstallType(String type) {
    initialize(type);
  }

  /*
   * Called by the constructors.
   */
  protected void initialize(String type) {
    // Stored with setProperty rather than setUserSuppliedProperty, so the type is not kept among
    // the user-supplied values.
    _type = type;
    Installer.setProperty("bbinstaller.installation.type", _type);
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return _type;
  }

  /**
   * This method ensures that all classes check for report-only
   * installations properly.  This way, if this logic changes, the
   * change has to be made in only one place.
   *
   * @return <tt>true</tt> if this is a report-only installation
   */
  public boolean isReportOnly() {
    return _type.equals("installer.installoption.report");
  }

  /**
   * This method ensures that all classes check for uninstalls
   * properly.  This way, if this logic changes, the change has
   * to be made in only one place.
   *
   * @return <tt>true</tt> if this installation is an uninstall
   */
  public boolean isUninstall() {
    // The appserver uninstall key also counts as an uninstall, so isUninstall() is true for both
    // kinds.
    return _type.equals("installer.installoption.uninstall") ||
        _type.equals("installer.installoption.uninstall.app");
  }

  /**
   * This method ensures that all classes check for updates properly.
   * This way, if this logic changes, the change has to be made in
   * only one place.
   *
   * @return <tt>true</tt> if this installation is an update
   */
  public boolean isUpdate() {
    // The appserver update key is in this list and also in isAppserverOnly(), so callers that
    // check isUpdate() first treat it as an update.
    return _type.equals("installer.installoption.license") ||
        _type.equals("installer.installoption.reconfigure") ||
        _type.equals("installer.installoption.update.appserver") ||
        _type.equals("installer.installoption.update.convert");
  }

  /**
   * This method ensures that all classes check for appserver-only
   * installations properly.  This way, if this logic changes, the
   * change has to be made in only one place.
   *
   * @return <tt>true</tt> if this is an appserver-only installation
   */
  public boolean isAppserverInstall() {
    return _type.equals("installer.installoption.appserver");
  }

  public boolean isAppserverUpdate() {
    return _type.equals("installer.installoption.update.appserver");
  }

  /**
   * True for both an appserver install and an appserver update; used to choose the appserver
   * backend target and to skip extracting content.
   */
  public boolean isAppserverOnly() {
    return isAppserverInstall() || isAppserverUpdate();
  }

  public boolean isAppserverUninstall() {
    return _type.equals("installer.installoption.uninstall.app");
  }

  /**
   * This method ensures that all classes check for full installations
   * properly.  This way, if this logic changes, the change has to be
   *  made in only one place.
   *
   * @return <tt>true</tt> if this is a full installation
   */
  public boolean isFullInstall() {
    return _type.equals("installer.installoption.full.install");
  }
}
