#!/bin/sh
# Stand-in of the standalone mode service script: the installer rewrites its JBOSS_HOME.
if [ -z "$JBOSS_HOME" ]; then
  JBOSS_HOME=/usr/share/jboss-as
fi
export JBOSS_HOME
echo "jboss-as standalone stand-in: $1 $JBOSS_HOME"
