#!/bin/bash
# Stand-in for a desktop (machines with no screen, such as CI's): starts Xvfb on a free display,
# then Debian's trayer as the system-tray host, points Java's sound at stubs/asound.conf, runs the
# command given to it, stops what it started and exits with the command's status.
# Usage: stubs/desktop.sh COMMAND [ARGUMENTS...]
ici=$(cd "$(dirname "$0")" && pwd)
ecran=90
while [ -e /tmp/.X$ecran-lock ] || [ -e /tmp/.X11-unix/X$ecran ]; do ecran=$((ecran + 1)); done
export DISPLAY=:$ecran
export ALSA_CONFIG_PATH=$ici/asound.conf

Xvfb $DISPLAY -screen 0 1280x800x24 -nolisten tcp -noreset >/dev/null 2>&1 &
xvfb=$!
until xwininfo -root >/dev/null 2>&1; do sleep 0.1; done
trayer >/dev/null 2>&1 &
trayer=$!
# Java ne cherche la zone de notification qu'une fois, au démarrage
until xwininfo -name panel >/dev/null 2>&1; do sleep 0.1; done

"$@"
statut=$?
kill $trayer $xvfb 2>/dev/null
wait $xvfb 2>/dev/null
exit $statut
