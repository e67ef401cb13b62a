#!/bin/sh
# Builds the game if needed and starts it in MicroEmulator's window (128x128 device, game.jad's properties);
# Ctrl+W closes the game (destroyApp, so it saves) and the emulator.
# Extra arguments go to java, e.g. ./run.sh -Duser.home=/tmp/fresh for a clean start.
set -e
cd "$(dirname "$0")"
JAR=target/bpgame.jar
EMU=target/emu/microemulator-2.0.4.jar
if [ ! -f $JAR ] || [ -n "$(find pom.xml src/main stubs -newer $JAR -print -quit)" ]; then
  mvn -q -B -DskipTests package
fi
if [ ! -f $EMU ]; then
  mvn -q -B dependency:copy -Dartifact=org.microemu:microemulator:2.0.4:jar -DoutputDirectory=target/emu
fi
exec java "$@" -cp $EMU:$JAR org.microemu.app.Main --quit --resizableDevice 128 128 --propertiesjad game.jad BPGameMIDlet
