#!/bin/bash
# Stand-in for the service controller of the product being installed: the installer asks it to
# stop the services (services.stop) before it touches an existing installation.
case "$1" in
  services.stop)
    echo "services stopped"
    ;;
  *)
    echo "service controller: unknown target '$1'" >&2
    exit 1
    ;;
esac
exit 0
