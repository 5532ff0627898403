#!/bin/bash
# Starts the built game in MicroEmulator (240x320) under Xvfb, clicks its window, sends the keys
# (xdotool names: Up Down Left Right Return 0-9 F1 = left soft, F2 = right soft), saves a screenshot.
# Usage: tools/run-xvfb.sh shot.png [key | waitN ...]      (builds target/game-1.0.jar if it is missing)
set -e
OUT=$(realpath -m "${1:-shot.png}"); shift || true
cd "$(dirname "$0")/.."
if ! command -v Xvfb >/dev/null || ! command -v xdotool >/dev/null || ! command -v import >/dev/null \
      || [ ! -d /usr/share/fonts/truetype/wqy ]; then
   apt-get update && apt-get install -y xvfb xdotool imagemagick fonts-wqy-microhei
fi
[ -f target/game-1.0.jar ] || mvn -q -DskipTests package
ME=~/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
TMP=$(mktemp -d)
trap 'kill $APP $XVFB 2>/dev/null || true' EXIT
Xvfb -displayfd 3 -screen 0 1024x768x24 -nolisten tcp 3>"$TMP/display" >/dev/null 2>&1 & XVFB=$!
for i in $(seq 50); do [ -s "$TMP/display" ] && break; sleep 0.1; done
export DISPLAY=:$(cat "$TMP/display")
java -cp "$ME:target/game-1.0.jar" org.microemu.app.Main --resizableDevice 240 320 Midlet >"$TMP/midlet.out" 2>&1 & APP=$!
for i in $(seq 60); do xdotool search --name '^MicroEmulator$' >/dev/null 2>&1 && break; sleep 0.5; done
sleep 3
xdotool mousemove 40 352 click 1   # focus: click the status bar (no window manager)
sleep 0.5
for k in "$@"; do
   case "$k" in
      wait*) sleep "${k#wait}" ;;   # waitN: let N seconds of the game run
      *) xdotool keydown "$k"; sleep 0.15; xdotool keyup "$k"; sleep 0.4 ;;
   esac
done
sleep 1
import -window root -crop 240x370+0+0 "$OUT"
grep -E 'Exception|Error' "$TMP/midlet.out" | grep -v MidiUnavailable | head -5 || true
echo "screenshot: $OUT (log $TMP/midlet.out)"
