#!/usr/bin/env bash
# Starts the app under Robolectric (src/test/java/com/galnevik/sellanor/AppHost.java) against the API
# server stand-in, which must already run (README). Usage: build/run-app.sh [port] [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8443}; seconds=${2:-20}
mvn -B -ntp -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dapp.args="-Djavax.net.ssl.trustStore=$(pwd)/target/stub-server/truststore.jks -Dapp.opt=localhost:$port -Dapp.seconds=$seconds -Dapp.screenshot=$(pwd)/target/screen.png"
