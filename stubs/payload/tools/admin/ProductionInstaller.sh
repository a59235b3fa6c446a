#!/bin/bash
# Stand-in for the backend of the product being installed (a host program that is not rebuilt
# here). The installer runs it as `/bin/bash ProductionInstaller.sh <target>` with the settings in
# BB_* environment variables; it logs the target and the settings it was handed and exits 0.
dest="${BB_BASEDIR_RELATIVE:-$(cd "$(dirname "$0")/../.." && pwd)}"
mkdir -p "$dest/logs"
case "$1" in
  install|install.appserver|uninstall|uninstall.appserver|diff-language-pack)
    {
      echo "backend target: $1"
      echo "BB_BASEDIR_RELATIVE=$BB_BASEDIR_RELATIVE"
      echo "BB_JAVA_HOME=$BB_JAVA_HOME"
      echo "BB_LICENSEFILE_PATH=$BB_LICENSEFILE_PATH"
      echo "BB_INSTALLTYPE_FRESHINSTALL=$BB_INSTALLTYPE_FRESHINSTALL"
      echo "BB_BACKUP_DIR=$BB_BACKUP_DIR"
    } | tee -a "$dest/logs/backend.log"
    ;;
  *)
    echo "backend: unknown target '$1'" >&2
    exit 1
    ;;
esac
exit 0
