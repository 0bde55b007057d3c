#!/bin/bash
# Starts one phone running the game in MicroEmulator: ./play.sh [phone-name]
# Each phone keeps its RecordStore (and MicroEmulator's own settings) in phones/<phone-name>.
set -e
cd "$(dirname "$0")"
phone="${1:-phone1}"
if [ ! -f target/interphace-1.0.0.jad ] || [ ! -d target/lib ]; then
  mvn -q -DskipTests package dependency:copy-dependencies -DoutputDirectory=target/lib
fi
lib=target/lib
# The stand-ins of stubs/ that the phone itself needs: a silent audio device (this machine may have
# no sound card), and MicroEmulator's GameCanvas with a key's release sent to every canvas.
if [ ! -f target/stubs/META-INF/services/javax.sound.sampled.spi.MixerProvider ]; then
  javac -d target/stubs -cp $lib/microemulator-2.0.4.jar stubs/sound/*.java \
    stubs/lcdui/javax/microedition/lcdui/game/GameCanvas.java
  cp -r stubs/sound/META-INF target/stubs/
fi
# The emulated Bluetooth radio: BlueCove's RMI server joins the phones started on this machine.
if ! (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then
  # bluecove.emulator.properties gives every emulated device the phone major device class (0x200).
  java -Dbluecove.emulator.properties="$PWD/bluecove.emulator.properties" \
    -cp $lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar com.intel.bluetooth.rmi.Server \
    > target/bluetooth-server.log 2>&1 &
  sleep 2
fi
# The score service's stand-in (stubs/ScoreService.java); the game reaches it as its HTTP proxy.
if ! (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; then
  java stubs/ScoreService.java 8091 target/scores.txt > target/score-service.log 2>&1 &
  sleep 3
fi
mkdir -p "phones/$phone"
exec java -Duser.home="$PWD/phones/$phone" -Dbluecove.stack=emulator \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8091 \
  -cp target/stubs:$lib/microemulator-2.0.4.jar:$lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar \
  org.microemu.app.Main target/interphace-1.0.0.jad
