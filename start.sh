#!/usr/bin/env bash
# Builds the game, starts the ad-server stand-in on localhost:8765 with the shipped answers, then
# the MicroEmulator window with the game and its JAD. Needs a display (DISPLAY=:99 under Xvfb).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
EMULATOR="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
java -cp target/classes adserver.AdServer 8765 stubs/adserver/answers &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -cp "$EMULATOR" org.microemu.app.Main --appclasspath target/game.jar unnamed.GameMidlet \
    --propertiesjad game.jad "$@"
