#!/usr/bin/env bash
# Stand-in replacement server for the shop backend (not the real backend): makes its TLS keystore.
# Usage: keystore.sh OUT_FILE. One self-signed key (password "changeit") whose certificate names
# every https host in the app's code and in stubs/, plus localhost; it serves as the trust store too.
set -euo pipefail
out="${1:?usage: keystore.sh OUT_FILE}"
root="$(cd "$(dirname "$0")/../.." && pwd)"
hosts="$(grep -rhoE 'https?://[a-zA-Z0-9.-]+' --include='*.java' "$root/src/main/java" "$root/stubs" \
    | sed -E 's#^https?://##' | sort -u)"
san="dns:localhost"
for h in $hosts; do san="$san,dns:$h"; done
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -keystore "$out" -storepass changeit -keypass changeit -noprompt
