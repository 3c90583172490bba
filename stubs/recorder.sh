#!/usr/bin/env bash
# Starts the stand-in KB-RPZ recorder (stubs/recorder/KbRpzRecorder.java) behind the
# pseudo-terminal /dev/ttyUSB0, through socat, so the program finds it as a serial port.
# Usage: stubs/recorder.sh [flash file, default stubs/sample-flash.txt] [link, default /dev/ttyUSB0]
here=$(cd "$(dirname "$0")" && pwd)
flash=${1:-$here/sample-flash.txt}
link=${2:-/dev/ttyUSB0}
exec socat PTY,link="$link",raw,echo=0 EXEC:"java $here/recorder/KbRpzRecorder.java $flash"
