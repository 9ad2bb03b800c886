#!/bin/sh
# Stand-in of the management CLI script: the installer rewrites which java it runs.
if [ "x$JAVA" = "x" ]; then
    if [ "x$JAVA_HOME" != "x" ]; then
        JAVA="$JAVA_HOME/bin/java"
    else
        JAVA="java"
    fi
fi
echo "jboss-cli stand-in would run: $JAVA"
