#!/usr/bin/env bash
# Builds the bundle, starts the IBM i stand-in with the user given as USER:PASSWORD, then Equinox with
# the bundle and the gogo console. Preferences (the stored connections) live in target/workspace.
set -e
cd "$(dirname "$0")/.."
[ $# -eq 1 ] || { echo "usage: bash launch/start.sh USER:PASSWORD"; exit 2; }
mvn -q -B -DskipTests package
java -cp target/test-classes:target/classes/lib/jt400.jar stubs.ibmi.IbmiStandIn --user "$1" &
trap 'kill $!' EXIT
until (: > /dev/tcp/127.0.0.1/449) 2>/dev/null; do sleep 0.2; done
mkdir -p target/launch && cp launch/config.ini target/launch/
java -Djavax.net.ssl.trustStore=target/ibmi-standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin \
	-jar target/bundles/org.eclipse.osgi.jar -configuration target/launch -data target/workspace -console
