#!/usr/bin/env bash
# Builds the plug-ins, lays out an Eclipse IDE workbench with them under target/eclipse, starts the
# RDS stand-in server (stubs/) on 127.0.0.1 and then either opens the workbench (bash run.sh) or
# runs the tests inside it (bash run.sh test). Without a DISPLAY it runs under Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-start}
root=$PWD/target
RDS_PORT=${RDS_PORT:-8500}
RDS_SSL_PORT=${RDS_SSL_PORT:-8543}
RDS_USER=${RDS_USER:-admin}
RDS_PASSWORD=${RDS_PASSWORD:-admin}

modules=002_core,001_rds,stubs,runtime
[ "$mode" = test ] && modules=$modules,tests
mvn -B -q package -pl "$modules" -am

# the Eclipse runtime: every OSGi bundle as plugins/<symbolic name>_<version>.jar
rm -rf "$root/eclipse" && mkdir -p "$root/eclipse/plugins" "$root/eclipse/configuration/.settings"
jars=(runtime/target/dependency/*.jar /usr/share/java/{batik-css,batik-util,batik-i18n,batik-gui-util,commons-jxpath}.jar
	002_core/target/com.adobe.rds.core-*.jar 001_rds/target/com.adobe.rds.dataview-*.jar)
[ "$mode" = test ] && jars+=(tests/target/com.adobe.rds.tests-*.jar)
python3 - "$root/eclipse" "${jars[@]}" <<'EOF'
import re, shutil, sys, zipfile
out, bundles = sys.argv[1], []
for jar in sys.argv[2:]:
    with zipfile.ZipFile(jar) as z:
        mf = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace").replace("\r\n", "\n").replace("\n ", "")
    head = dict((m.group(1), m.group(2).strip()) for m in re.finditer(r"^([\w-]+):(.*)$", mf, re.M))
    bsn = head.get("Bundle-SymbolicName", "").split(";")[0].strip()
    if not bsn or bsn == "osgi.annotation" or bsn.startswith("org.osgi.namespace."):
        continue
    shutil.copy(jar, "%s/plugins/%s_%s.jar" % (out, bsn, head.get("Bundle-Version", "0.0.0")))
    if bsn not in ("org.eclipse.osgi", "org.eclipse.equinox.launcher"):
        start = {"org.eclipse.equinox.common": "@2:start", "org.apache.felix.scr": "@2:start",
                 "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}
        bundles.append(bsn + start.get(bsn, ""))
with open(out + "/configuration/config.ini", "w") as f:
    f.write("osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n"
            % ",".join(bundles))
with open(out + "/configuration/.settings/org.eclipse.urischeme.prefs", "w") as f:
    f.write("skipAutoRegistration=true\n")
EOF

# the stand-in RDS server, over HTTP and over HTTPS with a key store made for it
keystore=$root/rds-standin.p12
[ -f "$keystore" ] || keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass changeit -alias rds \
	-keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 >/dev/null 2>&1
version=$(sed -n 's/.*ret.get(2).equals("\([^"]*\)").*/\1/p' 002_core/src/main/java/com/adobe/rds/core/eclipse/preferences/RDSServerEditor.java)
java -cp "stubs/target/classes:stubs/target/dependency/*" -Drds.port="$RDS_PORT" -Drds.sslPort="$RDS_SSL_PORT" \
	-Drds.user="$RDS_USER" -Drds.password="$RDS_PASSWORD" -Drds.version="$version" \
	-Drds.keystore="$keystore" -Dderby.stream.error.file="$root/derby.log" rdsstandin.RDSStandInServer > "$root/rds-standin.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for i in $(seq 50); do grep -q https "$root/rds-standin.log" && break; kill -0 $server || { cat "$root/rds-standin.log"; exit 1; }; sleep 0.2; done
echo "RDS stand-in server: host 127.0.0.1, port $RDS_PORT (HTTPS port $RDS_SSL_PORT), user $RDS_USER, password $RDS_PASSWORD"

workspace=$root/workspace
args=(${RDS_JAVA_OPTS:-} -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true -Djavax.net.ssl.trustStore="$keystore"
	-Djavax.net.ssl.trustStorePassword=changeit -Drds.port="$RDS_PORT" -Drds.sslPort="$RDS_SSL_PORT"
	-Drds.user="$RDS_USER" -Drds.password="$RDS_PASSWORD"
	-jar "$root"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar -configuration "$root/eclipse/configuration"
	-consoleLog -nosplash)
if [ "$mode" = test ]; then
	rm -rf "$root/test-workspace"
	workspace=$root/test-workspace
	args+=(-application com.adobe.rds.tests.app)
else
	args+=(-application org.eclipse.ui.ide.workbench)
fi
if [ -n "${DISPLAY:-}" ]; then
	java "${args[@]}" -data "$workspace"
else
	xvfb-run -a -s "-screen 0 1280x1024x24" java "${args[@]}" -data "$workspace"
fi
