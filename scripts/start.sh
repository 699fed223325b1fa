#!/bin/bash
# Starts the xcc webapp in Tomcat 9.0.98 (org.apache.tomcat:tomcat:9.0.98:zip from Maven Central),
# deployed unpacked from webapp/target/xcent as context /xcent, listening on 127.0.0.1 only.
#
# usage: scripts/start.sh [port] [data folder]
#   port         HTTP port (env XCC_PORT, default 8080)
#   data folder  the webapp's data folder, -Dxc.path.top (env XCC_DATA, default ./data)
#   env XCC_TOMCAT_DIR  where Tomcat is unpacked and its instance kept (default target/tomcat)
#   env XCC_BACKGROUND=1  start in the background (catalina.sh start) instead of the foreground
# The webapp is built first when webapp/target/xcent is missing (mvn -B install -DskipTests).
# Then open http://127.0.0.1:<port>/xcent/
set -euo pipefail

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
TOMCAT_VERSION=9.0.98
PORT="${1:-${XCC_PORT:-8080}}"
DATA="${2:-${XCC_DATA:-./data}}"
TOMCAT_DIR="${XCC_TOMCAT_DIR:-$ROOT/target/tomcat}"
WEBAPP="$ROOT/webapp/target/xcent"

mkdir -p "$DATA" "$TOMCAT_DIR"
DATA="$(cd "$DATA" && pwd)"
TOMCAT_DIR="$(cd "$TOMCAT_DIR" && pwd)"

# 1. the webapp
if [ ! -f "$WEBAPP/WEB-INF/web.xml" ]; then
	echo "building the webapp ..."
	(cd "$ROOT" && mvn -B -q -Dstyle.color=never install -DskipTests)
fi

# 2. Tomcat from Maven Central
CATALINA_HOME="$TOMCAT_DIR/apache-tomcat-$TOMCAT_VERSION"
if [ ! -x "$CATALINA_HOME/bin/catalina.sh" ]; then
	echo "downloading Tomcat $TOMCAT_VERSION ..."
	(cd "$ROOT" && mvn -B -q -Dstyle.color=never -N org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
		-Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip -DoutputDirectory="$TOMCAT_DIR")
	(cd "$TOMCAT_DIR" && unzip -q -o "tomcat-$TOMCAT_VERSION.zip")
	chmod +x "$CATALINA_HOME"/bin/*.sh
fi

# 3. an instance (CATALINA_BASE) with only this webapp, HTTP on 127.0.0.1:$PORT, no shutdown port
CATALINA_BASE="$TOMCAT_DIR/base"
mkdir -p "$CATALINA_BASE"/{conf,logs,temp,work,webapps,conf/Catalina/localhost}
cp "$CATALINA_HOME"/conf/{web.xml,logging.properties,catalina.properties,catalina.policy,context.xml,tomcat-users.xml,jaspic-providers.xml} "$CATALINA_BASE/conf/"
cat > "$CATALINA_BASE/conf/server.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Server port="-1" shutdown="SHUTDOWN">
  <Listener className="org.apache.catalina.startup.VersionLoggerListener" />
  <Listener className="org.apache.catalina.core.JreMemoryLeakPreventionListener" />
  <Listener className="org.apache.catalina.mbeans.GlobalResourcesLifecycleListener" />
  <Listener className="org.apache.catalina.core.ThreadLocalLeakPreventionListener" />
  <Service name="Catalina">
    <Connector address="127.0.0.1" port="$PORT" protocol="HTTP/1.1" connectionTimeout="20000" />
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="false" />
    </Engine>
  </Service>
</Server>
XML
# the webapp, unpacked, as /xcent: deployed from the appBase, so that Tomcat reads the webapp's own
# META-INF/context.xml (privileged, class loader settings) as the job tests' embedded Tomcat does
rm -f "$CATALINA_BASE/conf/Catalina/localhost/xcent.xml"
ln -sfn "$WEBAPP" "$CATALINA_BASE/webapps/xcent"

# 4. start; the working folder must not contain a /bin segment (the log4j2 lookup cuts paths at /bin)
export CATALINA_HOME CATALINA_BASE
# background mode: stop with  kill $(cat "$CATALINA_BASE/tomcat.pid")
export CATALINA_PID="$CATALINA_BASE/tomcat.pid"
# java.math opened as well as what catalina.sh opens: DeviceProcess measures read results (BigDecimal) with RamUsageEstimator
export CATALINA_OPTS="${CATALINA_OPTS:-} -Dxc.path.top=$DATA --add-opens=java.base/java.math=ALL-UNNAMED"
cd "$CATALINA_BASE"
echo "xcc: http://127.0.0.1:$PORT/xcent/  (data folder $DATA, Tomcat $CATALINA_BASE)"
if [ "${XCC_BACKGROUND:-0}" = "1" ]; then
	exec "$CATALINA_HOME/bin/catalina.sh" start
else
	exec "$CATALINA_HOME/bin/catalina.sh" run
fi
