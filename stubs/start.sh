#!/usr/bin/env bash
# The start: runs the app from its launcher under Robolectric, with its stand-ins.
#   bash stubs/start.sh [SUBSCRIBER PASSWORD]
# With no user it shows the splash, the configuration load and the sign-up screens; given a user and
# password that the stand-in server knows, it shows the call history with SIP and chat logging in.
# Screens are printed and drawn to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
exec mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
    -Duser.sub="${1:-}" -Duser.pass="${2:-}" ${BUILD_DIR:+-Dbuild.dir=$BUILD_DIR}
