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
# The emulated Bluetooth radio: BlueCove's RMI server joins the phones started on this machine.
if ! (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then
  java -cp $lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar com.intel.bluetooth.rmi.Server \
    > target/bluetooth-server.log 2>&1 &
  sleep 2
fi
mkdir -p "phones/$phone"
exec java -Duser.home="$PWD/phones/$phone" -Dbluecove.stack=emulator \
  -cp $lib/microemulator-2.0.4.jar:$lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar \
  org.microemu.app.Main target/interphace-1.0.0.jad
