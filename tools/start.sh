#!/usr/bin/env bash
# Starts the app in its host, Robolectric, and prints the screen's texts; the PNG of the screen
# goes to target/screen.png (or start.png).
#   tools/start.sh                                  MainActivity
#   tools/start.sh ACTION [DATA-URI] [EXTRAS]        the activity the intent resolves to, e.g.
#   tools/start.sh android.intent.action.VIEW file:///tmp/a.puz
#   tools/start.sh org.gallalia.crosswords.intent.action.EDIT_SETTINGS
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -N
mvn -B -q install -pl android-libs -DskipTests
mvn -B -pl app test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dstart.action=${1:-}" "-Dstart.data=${2:-}" "-Dstart.extras=${3:-}" \
  "-Dstart.png=${START_PNG:-$PWD/target/screen.png}" \
  | sed -n '/^== /,/^== screen/p'
