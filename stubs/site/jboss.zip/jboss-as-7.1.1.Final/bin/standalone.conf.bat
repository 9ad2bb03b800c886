rem Stand-in installation of the installer's tests: JVM options of the standalone server.
set "JAVA_OPTS=-Xms64M -Xmx512M -XX:MaxPermSize=256M"
