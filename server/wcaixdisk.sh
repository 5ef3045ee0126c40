#!/bin/sh
# Disk space helper of exs.io.WCFile (admin "status"): writes "free total" in MB of the file
# system holding the server home to the file named by $1.
df -Pm "$(dirname "$0")" | awk 'NR==2 {print $4, $2}' > "$1"
